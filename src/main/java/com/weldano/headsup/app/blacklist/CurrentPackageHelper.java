/*
 * Finds the package of the app in front, choosing an implementation by API level: usage stats from
 * Lollipop on, the running-task list before it. Callers get a helper from getHelper and call clear
 * to drop any cached result.
 */
package com.weldano.headsup.app.blacklist;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class CurrentPackageHelper {

    public abstract String getCurrentPackage();
    public abstract void clear();

    public static CurrentPackageHelper getHelper(Context context){
        // KITKAT_WATCH is API 20, so this picks V21 for API 21 (Lollipop) and later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ? new CurrentPackageHelperV21(context) : new CurrentPackageHelperV18(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static class CurrentPackageHelperV21 extends CurrentPackageHelper {
        /**
         * Same value as Context.USAGE_STATS_SERVICE.
         */
        private static final String USAGE_STATS_SERVICE = "usagestats";
        private UsageStatsManager mUsageStatsManager;
        /**
         * Returned when the query window holds no stats; it stays empty until the first hit or
         * after clear.
         */
        private String mLastPackage = "";

        protected CurrentPackageHelperV21(Context context) {
            mUsageStatsManager = (UsageStatsManager)context.getSystemService(USAGE_STATS_SERVICE);
        }

        @Override
        public String getCurrentPackage() {
            final long end = System.currentTimeMillis();
            // Only apps used in the last 10 seconds are seen; if none were, the cached package is
            // returned.
            final long start = end - 10000; //10sec

            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, start, end
            );
            String packageName;
            if (stats != null && stats.size() > 0) {
                // Keyed by last-used time, so lastKey gives the most recently used app. Entries
                // with equal times overwrite each other, and the later one in the list wins.
                SortedMap<Long, UsageStats> runningTasks = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    runningTasks.put(usageStats.getLastTimeUsed(), usageStats);
                }
                packageName = runningTasks.get(runningTasks.lastKey()).getPackageName();
                mLastPackage = packageName;
            } else {
                packageName = mLastPackage;
            }
            return packageName;
        }

        @Override
        public void clear() {
            mLastPackage = "";
        }
    }
    protected static class CurrentPackageHelperV18 extends CurrentPackageHelper {
        private final ActivityManager mActivityManager;

        protected CurrentPackageHelperV18(Context context) {
            mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        @Override
        public String getCurrentPackage() {
            // getRunningTasks(1) asks for only the top task; its base activity's package is taken
            // as the current app.
            return mActivityManager.getRunningTasks(1).get(0).baseActivity.getPackageName();
        }

        @Override
        public void clear() {
        }
    }
}
