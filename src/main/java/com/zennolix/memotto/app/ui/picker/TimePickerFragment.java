/*
 * Shows a time-of-day picker dialog and reports the chosen time to a target fragment. newInstance
 * stores the record id and starting hour and minute in the fragment arguments, and onCreateDialog
 * and onTimeSet read them back from there. The target fragment must implement TimeSetListener,
 * which receives the id unchanged so the caller can tell which record the time belongs to.
 */
package com.zennolix.memotto.app.ui.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public static TimePickerFragment newInstance(TimeSetListener targetFragment, int dataId, int hour, int min) {
        // The listener is later read back with getTargetFragment(), so it must be a Fragment; any
        // other non-null implementation is rejected at creation.
        if(targetFragment!=null && !(targetFragment instanceof Fragment)){
            throw new RuntimeException("targetFragment is not Fragment");
        }

        Bundle args=new Bundle();
        args.putInt("dataId", dataId );
        args.putInt("hour", hour );
        args.putInt("minute", min );
        TimePickerFragment f=new TimePickerFragment();
        f.setArguments(args);
        f.setTargetFragment((Fragment)targetFragment, 0);
        return(f);
    }

    public int getDataId() {
        // Returns -1 when no id was stored.
        return getArguments().getInt("dataId", -1);
    }

    public int getHour() {return getArguments().getInt("hour", 0);}
    public int getMinute() {return getArguments().getInt("minute", 0);}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour = getHour();
        int min = getMinute();
        // The clock style follows the device's 12/24-hour setting.
        return new TimePickerDialog(getActivity(), this, hour, min, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet (TimePicker view, int hourOfDay, int minute){
        ((TimeSetListener) getTargetFragment()).onTimeChosen(getDataId(), view, hourOfDay, minute);
    }

    public interface TimeSetListener {
        public void onTimeChosen(int dataId, TimePicker view, int hourOfDay, int minute);
    }
}
