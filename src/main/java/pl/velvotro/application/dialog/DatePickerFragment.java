/*
 * Builds a DatePickerDialog bounded by today minus the two ages and reports the picked date
 * straight to the given listener. The fields are set by newInstance, not through fragment
 * arguments.
 */
package pl.velvotro.application.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Date picker dialog for a birthday: only dates of people from minAge to maxAge years old can be
 * picked; it opens at the youngest allowed age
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
        Calendar youngest = Calendar.getInstance();
        // Today minus minAge years is the latest allowed birthday, so the picker opens on it and
        // cannot go past it.
        youngest.add(Calendar.YEAR, -minAge);
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.YEAR, -maxAge);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, youngest.get(Calendar.YEAR),
                youngest.get(Calendar.MONTH), youngest.get(Calendar.DAY_OF_MONTH));
        // Both limits keep the current time of day, since the Calendars come from getInstance and
        // only the year is changed.
        dialog.getDatePicker().setMaxDate(youngest.getTimeInMillis());
        dialog.getDatePicker().setMinDate(oldest.getTimeInMillis());
        return dialog;
    }
}
