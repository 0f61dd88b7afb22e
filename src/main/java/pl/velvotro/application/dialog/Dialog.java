/*
 * Holds DialogOption objects in insertion order and shows their texts in an AlertDialog. A tapped
 * position leads back to the option at the same index.
 */
package pl.velvotro.application.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * A titled list of options; a tap runs the option's onClick
 */
public class Dialog {
    private Context context;
    private String title;
    private ArrayList<DialogOption> options = new ArrayList<>();

    public Dialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addOption(DialogOption option) {
        options.add(option);
    }

    public void show() {
        // Texts are gathered when show runs, so options added afterwards appear only in a later
        // show.
        String[] texts = new String[options.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = options.get(i).getText();
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a valid index into options because the texts array was built in
                        // the same order.
                        options.get(which).onClick(dialog, which);
                    }
                })
                .show();
    }
}
