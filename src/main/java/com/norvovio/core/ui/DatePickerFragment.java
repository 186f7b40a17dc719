/*
 * Shows a date-picker dialog set up from arguments: a title resource, a dialog id, an initial date
 * and an optional latest date, both in epoch milliseconds. It reports the picked date or a cancel,
 * tagged with the dialog id, to the hosting activity, but only when that activity implements
 * DatePickerCallbacks. Saved state uses the same keys as the arguments, so onCreateDialog can read
 * from either source the same way.
 */
package com.norvovio.core.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int titleResId;
    private int dialogId;
    private long selectedDate;
    private long maxDate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After a recreation the saved values win over the arguments; each field keeps its current
        // value when its key is missing.
        if (savedInstanceState != null) {
            titleResId = savedInstanceState.getInt("titleKey", titleResId);
            dialogId = savedInstanceState.getInt("dialogIdKey", dialogId);
            selectedDate = savedInstanceState.getLong("dateKey", selectedDate);
            maxDate = savedInstanceState.getLong("maxDateKey", maxDate);
        } else {
            Bundle arguments = getArguments();
            if (arguments != null) {
                titleResId = arguments.getInt("titleKey");
                dialogId = arguments.getInt("dialogIdKey");
                selectedDate = arguments.getLong("dateKey", selectedDate);
                // The -1 default and the "> 0" check below mean that no max date is applied unless
                // a positive time is given.
                maxDate = arguments.getLong("maxDateKey", -1);
            }
        }

        // If no date was given, selectedDate is 0 and the picker opens on the epoch date in the
        // default time zone.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(selectedDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // A resource id of 0 means no title, so the dialog keeps its default title.
        if (titleResId > 0) {
            dialog.setTitle(titleResId);
        }

        if (maxDate > 0) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }

        dialog.setOnKeyListener(new ActivityKeyForwarder(getActivity(), isCancelable()));

        return dialog;
    }


    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);

        FragmentActivity activity = getActivity();
        // Activities that do not implement the callbacks simply get no notice.
        if (activity instanceof DatePickerCallbacks) {
            ((DatePickerCallbacks)activity).onCancel(dialogId);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle saveState) {

        super.onSaveInstanceState(saveState);
        saveState.putInt("titleKey", titleResId);
        saveState.putInt("dialogIdKey", dialogId);

        // Saves the day currently shown by the picker rather than the initial one, so a rotation
        // keeps what the user has dialled in; this assumes the dialog exists and is a
        // DatePickerDialog.
        DatePicker picker = ((DatePickerDialog) getDialog()).getDatePicker();
        Calendar c = Calendar.getInstance();
        c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        selectedDate = c.getTimeInMillis();
        saveState.putLong("dateKey", selectedDate);

        saveState.putLong("maxDateKey", maxDate);
    }

    // Passes the chosen date to the hosting activity
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        Calendar c = Calendar.getInstance();
        // Calendar.set changes only year, month (zero-based) and day, so the returned Date keeps
        // the current time of day.
        c.set(year, monthOfYear, dayOfMonth);
        
        FragmentActivity activity = getActivity();
        if (activity instanceof DatePickerCallbacks) {
            ((DatePickerCallbacks)activity).onDateSet(dialogId, c.getTime());
        }
    }


    public interface DatePickerCallbacks {

        void onDateSet(int dialogId, Date date);
        void onCancel(int dialogId);
    }
}
