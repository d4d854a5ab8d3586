/*
 * Wraps a TimePickerDialog in a DialogFragment. Its starting hour, minute and 24-hour mode come
 * from newInstance's arguments, or from saved state when it is recreated. The setters can change
 * them before the dialog is built. The listener passed to setOnTimeSetListener receives the chosen
 * time.
 */
package com.weldano.headsup.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TimePickerDialogFragment extends DialogFragment {
    public static final String TAG = TimePickerDialogFragment.class.getName();

    public boolean mIs24HoursView;
    public TimePickerDialog.OnTimeSetListener mTimeSetListener;
    public int mHour;
    public int mMinute;

    /**
     * These keys must match the ones onCreate and onSaveInstanceState read and write.
     */
    public static TimePickerDialogFragment newInstance(int hour, int minute, boolean is24hoursView){
        TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_24_hours_view", is24hoursView);
        bundle.putInt("hour", hour);
        bundle.putInt("minute", minute);
        timePickerDialogFragment.setArguments(bundle);
        return timePickerDialogFragment;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener l){
        mTimeSetListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        // Saved state wins over the arguments, so values changed through the setters survive
        // recreation.
        if(savedInstanceState != null){
            bundle = savedInstanceState;
        } else {
            bundle = getArguments();
        }
        // A missing key reads as false or 0.
        mIs24HoursView = bundle.getBoolean("is_24_hours_view");
        mHour = bundle.getInt("hour");
        mMinute = bundle.getInt("minute");
    }

    /**
     * Has an effect only if called before onCreateDialog builds the dialog.
     */
    public void setHour(int hour){
        mHour = hour;
    }

    public void setMinute(int minute){
        mMinute = minute;
    }

    public void setIs24Hours(boolean is24Hours){
        mIs24HoursView = is24Hours;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_24_hours_view", mIs24HoursView);
        outState.putInt("hour", mHour);
        outState.putInt("minute", mMinute);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a null listener, the chosen time is not reported to anyone.
        return new TimePickerDialog(
            getActivity(),
            mTimeSetListener,
            mHour,
            mMinute,
            mIs24HoursView
        );
    }
}
