package com.weldano.headsup.util;

import java.util.List;

/**
 * Receives the records that an AppRecordFilter kept, on the main thread.
 */
public interface AppRecordFilterReceiver {
    /**
     * The list is sorted by label and may be empty.
     */
    void onAppRecordsFiltered(List<AppRecord> records);
}
