/*
 * Shows a padded, non-cancelable dialog with a string resource as its message. The resource id
 * travels in the fragment arguments.
 */
package pl.velvotro.application.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

/**
 * A dialog that shows a waiting message (a string resource) while an operation runs.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(int stringRes) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle so that a recreated fragment still finds its message.
        args.putInt("message", stringRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView message = new TextView(getActivity());
        // 24dp in pixels; at density 2 the padding is 48.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText(getArguments().getInt("message"));

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(message);
        // Neither the back key nor an outside touch dismisses it, so the caller must dismiss it
        // when the work ends.
        dialog.setCancelable(false);
        return dialog;
    }
}
