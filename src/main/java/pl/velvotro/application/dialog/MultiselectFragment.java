/*
 * Shows the labels with check boxes, starting from the given positions, and keeps the checked
 * array in step with each tap. OK turns the array into ascending positions for the listener, while
 * Cancel only closes the dialog.
 */
package pl.velvotro.application.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

import pl.velvotro.application.R;
import pl.velvotro.application.models.LanguagePages;

/**
 * List of options with check boxes; OK hands the positions checked then to the listener
 */
public class MultiselectFragment extends DialogFragment {
    private String[] labels;
    private boolean[] checked;
    private OnSetListener listener;

    public interface OnSetListener {
        void onSet(Integer[] positions);
    }

    /**
     * @param checkedPositions positions (as text) of the options checked at first
     */
    public static MultiselectFragment newInstance(String[] labels, String[] checkedPositions, OnSetListener listener) {
        MultiselectFragment fragment = new MultiselectFragment();
        fragment.labels = labels;
        // checked is sized to labels so indexes match; a position that is not a number throws
        // NumberFormatException, one outside the labels throws ArrayIndexOutOfBoundsException, and
        // duplicates do no harm.
        fragment.checked = new boolean[labels.length];
        for (String position : checkedPositions) {
            fragment.checked[Integer.parseInt(position)] = true;
        }
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LanguagePages l = LanguagePages.getInstance();
        return new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The array is updated on every tap because OK reads this array, not the
                        // dialog's own list state.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(l.get("btn_ok", getString(R.string.ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Integer> positions = new ArrayList<>();
                        // Example: labels A, B, C with B and C checked give positions [1, 2].
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                positions.add(i);
                            }
                        }
                        listener.onSet(positions.toArray(new Integer[positions.size()]));
                    }
                })
                .setNegativeButton(l.get("action_cancel", getString(R.string.action_cancel)), null)
                .create();
    }
}
