/*
 * Shows a date-picker dialog whose starting date comes from the fragment arguments, and passes the
 * chosen date to a target fragment along with a caller-supplied id. newInstance stores the id and
 * the starting date in the argument bundle and registers the callback as the target fragment.
 * onCreateDialog reads the date back through the getters. onDateSet casts the target back to
 * DatePickerCallback and forwards the id with the picked date, so all state lives in the arguments
 * and the target rather than in fields.
 */
package com.zennolix.memotto.app.ui.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public static DatePickerFragment newInstance(DatePickerCallback targetFragment, int dataId, int year, int month, int day) {
        // A non-null callback must also be a Fragment, because it is kept through
        // setTargetFragment rather than in a field of this class.
        if (targetFragment != null && !(targetFragment instanceof Fragment)) {
            throw new RuntimeException("targetFragment is not Fragment");
        }
        Bundle args = new Bundle();
        args.putInt("dataId", dataId);
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        DatePickerFragment pickerFragment = new DatePickerFragment();
        pickerFragment.setArguments(args);
        pickerFragment.setTargetFragment((Fragment) targetFragment, 0);
        return pickerFragment;
    }

    /**
     * Returns -1 when no id was stored; the date getters below fall back to 0 instead.
     */
    public int getDataId() {
        return getArguments().getInt("dataId", -1);
    }

    public int getDay() {
        return getArguments().getInt("day", 0);
    }

    public int getMonth() {
        return getArguments().getInt("month", 0);
    }

    public int getYear() {
        return getArguments().getInt("year", 0);
    }

    public interface DatePickerCallback {
        void onDatePicked(int dataId, DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the date passed in the arguments as the initial date in the picker
        final int year = getYear();
        // The month is passed to DatePickerDialog unchanged, so callers must use the dialog's
        // 0-based month, where 0 is January.
        final int month = getMonth();
        final int day = getDay();

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The target set in newInstance is cast back to the callback, and the stored dataId is
        // passed through unchanged with the picked date.
        DatePickerCallback callback = (DatePickerCallback) getTargetFragment();
        int dataId = getDataId();
        callback.onDatePicked(dataId, view, year, monthOfYear, dayOfMonth);
    }
}
