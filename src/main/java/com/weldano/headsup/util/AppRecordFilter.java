package com.weldano.headsup.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Filters the enabled installed apps by a query matched against label and package, ignoring case.
 * The app list is read anew on every query, on the filter's worker thread, so the filter needs no
 * list of its own; an empty query keeps every app.
 */
public class AppRecordFilter extends Filter {
    private static final String TAG = "HeadsUpAppRecordFilter";

    private final Context mContext;
    private final AppRecordFilterReceiver mReceiver;

    public AppRecordFilter(Context context, AppRecordFilterReceiver receiver) {
        mContext = context;
        mReceiver = receiver;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // The query and the texts are lowered with the same locale so they match, and an empty
        // query is contained in every label.
        String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
        List<AppRecord> appRecords = new ArrayList<>();

        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages) {
            // A package can vanish between the listing and this lookup; such apps are skipped.
            try {
                if (pm.getApplicationInfo(info.packageName, 0).enabled) {
                    String title = info.applicationInfo.loadLabel(pm).toString();
                    if (title.toLowerCase(Locale.getDefault()).contains(query)
                            || info.packageName.toLowerCase(Locale.getDefault()).contains(query)) {
                        appRecords.add(new AppRecord(info.packageName, title));
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Missing package, let's proceed");
            }
        }
        // Sorting happens here, on the worker thread, so the receiver gets a ready list.
        Collections.sort(appRecords, new AppRecordComparator());

        FilterResults results = new FilterResults();
        results.values = appRecords;
        results.count = appRecords.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // This runs on the main thread, and values is always the list built above, possibly empty.
        mReceiver.onAppRecordsFiltered((List<AppRecord>) results.values);
    }
}
