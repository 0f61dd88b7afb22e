/*
 * Keeps one shared navigation stack of screen names, each with the Bundle it was opened with,
 * using the insertion order of a LinkedHashMap whose last entry is the current screen. add pushes
 * a screen, cutting the stack back when the name is already present. The back methods pop the last
 * entry and ask Base to start the entry below it. back(Activity) instead offers to exit when only
 * one entry remains, using texts from LanguagePages with app resources as fallback.
 */
package pl.velvotro.application.models;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.velvotro.application.Base;
import pl.velvotro.application.R;

public class History {

    private static History sInstance;

    /**
     * Keys are the screen names passed to Base.startActivity, and insertion order is stack order;
     * a name can appear only once.
     */
    public LinkedHashMap<String, Bundle> history = new LinkedHashMap<>();

    public static synchronized History getInstance() {
        if (sInstance == null) {
            sInstance = new History();
        }
        return sInstance;
    }

    public void back() {
        int size = history.size();

        if (size != 1) {
            // LinkedHashMap has no indexed access, so the key array reaches the last two entries
            // by position; e.g. keys A,B,C (size 3) removes C and restarts B.
            String[] keys = history.keySet().toArray(new String[]{});

            history.remove(keys[size - 1]);

            Base.getInstance().startActivity(keys[size - 2], history.get(keys[size - 2]));
        }
    }

    public void back(Bundle data) {
        int size = history.size();

        if (size != 1) {
            String[] keys = history.keySet().toArray(new String[]{});

            history.remove(keys[size - 1]);

            // The passed data is used only for this start; the entry below keeps its stored Bundle
            // in the map.
            Base.getInstance().startActivity(keys[size - 2], data);
        }
    }

    public void back(final Activity activity) {
        Log.d("back activity", "back activity class name = " + activity.toString());
        int size = history.size();

        // With a single entry there is nothing to go back to, so the user is asked whether to
        // leave the app.
        if (size == 1) {
            onExitDialog(activity);
        } else {
            String[] keys = history.keySet().toArray(new String[]{});

            history.remove(keys[size - 1]);

            Base.getInstance().startActivity(keys[size - 2], history.get(keys[size - 2]));
        }
    }

    public void removeLastActivityFromHistory() {
        int size = history.size();

        if (size != 1) {
            String[] keys = history.keySet().toArray(new String[]{});

            history.remove(keys[size - 1]);
        }
    }

    public String getPreviousActivityName() {
        int size = history.size();
        if (size > 1) {
            // Gives the second-to-last key, or an empty string when fewer than two entries exist.
            return new ArrayList<>(history.keySet()).get(size - 2);
        }
        return "";
    }

    public void add(String name, Bundle data) {
        // Example: with A,B,C stored, add(B, d) copies only A, then puts B, leaving A,B with the
        // new Bundle d.
        if (history.containsKey(name)) {
            // Drop the existing entry and everything that came after it
            LinkedHashMap<String, Bundle> h = new LinkedHashMap<>();

            for (Map.Entry entry : history.entrySet()) {
                if (entry.getKey().equals(name)) {
                    break;
                }
                h.put((String) entry.getKey(), (Bundle) entry.getValue());
            }

            history = h;
        }

        history.put(name, data);
    }

    public void clear() {
        history.clear();
    }

    private void onExitDialog(final Activity activity) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setMessage(LanguagePages.getInstance().get("text_confirm_exit", activity.getString(R.string.text_confirm_exit)));

        String btnOk = LanguagePages.getInstance().get("btn_ok", activity.getString(R.string.ok));
        String btnCancel = LanguagePages.getInstance().get("action_cancel", activity.getString(R.string.action_cancel));

        ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finishAndRemoveTask needs API 21; older devices use finishAffinity, which closes
                // this activity and those below it in the task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finishAffinity();
                }
            }
        });
        ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        ad.show();
    }

}
