/*
 * Static helpers around AppOpsManager for this package's GET_USAGE_STATS op: a one-off check
 * whether the op is allowed, and starting and stopping a listener that is told when its mode
 * changes. Stopping needs the same listener object that was passed when watching started.
 */
package com.weldano.headsup.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Reads and watches this app's usage access (the GET_USAGE_STATS app-op), which exists from
 * Lollipop on.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppOpsHelper {

    public static boolean isGetUsageStatsActive(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing SecurityException when the uid and
        // package do not match.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        // Only MODE_ALLOWED counts; MODE_DEFAULT, which defers to the permission, is treated as
        // not allowed.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void startWatchingUsageStatsStatus(Context context, AppOpsManager.OnOpChangedListener listener) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName(), listener);
    }

    public static void stopWatchingUsageStatsStatus(Context context, AppOpsManager.OnOpChangedListener listener) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        appOps.stopWatchingMode(listener);
    }
}
