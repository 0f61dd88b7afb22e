package pl.velvotro.application.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Birth date picker: the dates it offers make an age between minAge and maxAge years (0 = no bound)
 */
public class DatePickerFragment extends DialogFragment {
    private int minAge;
    private int maxAge;
    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(int minAge, int maxAge, DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.minAge = minAge;
        fragment.maxAge = maxAge;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar latest = Calendar.getInstance();
        latest.add(Calendar.YEAR, -minAge);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener,
                latest.get(Calendar.YEAR), latest.get(Calendar.MONTH), latest.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(latest.getTimeInMillis());
        if (maxAge > 0) {
            Calendar earliest = Calendar.getInstance();
            earliest.add(Calendar.YEAR, -maxAge);
            dialog.getDatePicker().setMinDate(earliest.getTimeInMillis());
        }
        return dialog;
    }
}
