package pl.velvotro.application.dialog;

import android.content.DialogInterface;

/**
 * One option of a Dialog: its text and what a tap does
 */
public abstract class DialogOption {
    private String text;

    public abstract void onClick(DialogInterface dialog, int itemId);

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
