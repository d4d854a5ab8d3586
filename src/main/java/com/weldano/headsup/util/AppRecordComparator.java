package com.weldano.headsup.util;

import java.util.Comparator;

/**
 * Orders app records by label, ignoring case; apps with the same label are ordered by package.
 */
public class AppRecordComparator implements Comparator<AppRecord> {

    @Override
    public int compare(AppRecord lhs, AppRecord rhs) {
        int result = lhs.appName.compareToIgnoreCase(rhs.appName);
        if (result == 0) {
            // Package names are unique, so distinct apps never compare equal and sorting is
            // repeatable.
            result = lhs.packageName.compareTo(rhs.packageName);
        }
        return result;
    }
}
