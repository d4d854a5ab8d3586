package com.weldano.headsup.util;

import java.util.Locale;

/**
 * A time of day in hours and minutes, with no date. For example, 7:05 is before 22:00 and after
 * 0:30; equal times are neither before nor after each other.
 */
public class SimpleTime {
    private final int mHour;
    private final int mMinute;

    public SimpleTime(int hour, int minute) {
        // Values are not range checked, so 25:00 is kept and compares as 1500 minutes.
        mHour = hour;
        mMinute = minute;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    private int inMinutes() {
        return mHour * 60 + mMinute;
    }

    public boolean before(SimpleTime other) {
        return inMinutes() < other.inMinutes();
    }

    public boolean after(SimpleTime other) {
        return inMinutes() > other.inMinutes();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleTime)) return false;
        SimpleTime other = (SimpleTime) o;
        return mHour == other.mHour && mMinute == other.mMinute;
    }

    @Override
    public int hashCode() {
        // Equal times have equal minute totals, so this agrees with equals.
        return inMinutes();
    }

    /**
     * "07:05" in 24 hours, "7:05 AM" otherwise; midnight is 12 AM and noon 12 PM.
     */
    public String asFormattedString(boolean is24Hours) {
        if (is24Hours) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%02d:%02d", mHour, mMinute);
        }
        // The hour % 12 step maps 13 to 1 and 23 to 11, while 0 and 12 both become 12.
        int hour = mHour % 12 == 0 ? 12 : mHour % 12;
        return String.format(Locale.US, "%d:%02d %s", hour, mMinute, mHour < 12 ? "AM" : "PM");
    }
}
