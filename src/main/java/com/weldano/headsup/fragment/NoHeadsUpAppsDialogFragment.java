/*
 * Dialog that lists the installed, enabled apps, ordered by AppRecordComparator, in a
 * fast-scrolling list driven by NoHeadsUpAppsListAdapter. The records are built once in onCreate,
 * before onCreateDialog attaches the adapter to the inflated list. The OK button only dismisses
 * the dialog; this class stores nothing itself.
 */
package com.weldano.headsup.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.weldano.headsup.R;
import com.weldano.headsup.preference.NoHeadsUpAppsListAdapter;
import com.weldano.headsup.util.AppRecord;
import com.weldano.headsup.util.AppRecordComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoHeadsUpAppsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = NoHeadsUpAppsDialogFragment.class.getName();
    private NoHeadsUpAppsListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the list queries every installed package on the calling thread.
        mAdapter = new NoHeadsUpAppsListAdapter(getActivity(), createAppRecords());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.preference_disable_heads_up_in_apps);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, this);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.filtering_screen, null, false);
        v.setVisibility(View.VISIBLE);
        ListView filteringList = (ListView)v.findViewById(R.id.filtering_list);
        filteringList.setAdapter(mAdapter);
        // Fast scroll helps because the list holds one row per enabled app.
        filteringList.setFastScrollEnabled(true);

        alertDialogBuilder.setView(v);
        return alertDialogBuilder.create();
    }

    protected List<AppRecord> createAppRecords(){
        List<AppRecord> appRecords = new ArrayList<>();
        PackageManager pm = getActivity().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages) {
            try {
                // Looks each package up again to read its enabled flag. If the package was removed
                // since the list was taken, this throws, and the package is skipped.
                ApplicationInfo ai = pm.getApplicationInfo(info.packageName, 0);
                // Disabled apps are left out of the list.
                if (ai.enabled) {
                    String title = info.applicationInfo.loadLabel(pm).toString();
                    AppRecord appRecord = new AppRecord(info.packageName, title);
                    appRecords.add(appRecord);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Missing package, let's proceed");
            }
        }
        Collections.sort(appRecords, new AppRecordComparator());
        return appRecords;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button is the only one set on the dialog.
        if(which == DialogInterface.BUTTON_POSITIVE){
            dismiss();
        }
    }
}
