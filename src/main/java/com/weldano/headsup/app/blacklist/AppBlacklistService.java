/*
 * Bound service that polls, about once a second, which app is in front and tells a listener
 * whether heads-up should be shown for it. Polling runs only while the user preference is on and,
 * from Lollipop, usage-stats access is granted; updateCheckingStatus re-checks both at bind time,
 * on preference changes and on app-op changes. Each cycle, CheckRunnable runs on the main handler,
 * reads the current package and starts a CheckTask. The task looks the package up in the blacklist
 * in the background, updates the shared visibility flags and posts the next cycle. onBind
 * registers the watchers and onUnbind removes them.
 */
package com.weldano.headsup.app.blacklist;

import android.app.AppOpsManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.weldano.headsup.preference.HeadsUpPrefsResolver;
import com.weldano.headsup.service.ServiceStatusManager;
import com.weldano.headsup.util.AppOpsHelper;

public class AppBlacklistService extends Service
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Delay before the first check and between the end of one check and the start of the next.
     */
    protected static final long CHECK_DELAY_MS = 1000; //1 sec
    private IBinder mBinder = new AppBlacklistServiceBinder();
    private OnHeadsUpVisibilityChangedListener mHeadsUpVisibilityChangedListener;
    private CurrentPackageHelper mCurrentPackageHelper;
    /**
     * Last state sent to the listener, so only changes are reported; both flags start true, so
     * heads-up counts as visible until a check says otherwise.
     */
    private boolean mWasVisible = true;
    private boolean mIsVisible = true;
    private Runnable mCheckRunnable;
    private CheckTask mCheckTask;
    /**
     * True from startChecking until stopChecking, so a second start cannot post a second polling
     * loop.
     */
    private boolean mActive;
    private Handler mMainHandler;

    /**
     * Typed as Object and cast where used; it is set only on Lollipop and later.
     */
    private Object mUsageStatsAppOpWatcher;
    private ServiceStatusManager mServiceStatusManager;

    @Override
    public void onCreate(){
        mCheckRunnable = new CheckRunnable();
        mMainHandler = new Handler();
        mCurrentPackageHelper = CurrentPackageHelper.getHelper(this);
        mServiceStatusManager = new ServiceStatusManager(this);
        mServiceStatusManager.setServiceRunning(ServiceStatusManager.ServiceType.APP_BLACKLIST_SERVICE, true);
    }

    @Override
    public void onDestroy(){
        // Clears the running flag that onCreate set, then ends the polling loop.
        mServiceStatusManager.setServiceRunning(ServiceStatusManager.ServiceType.APP_BLACKLIST_SERVICE, false);
        stopChecking();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Evaluated once at bind, so polling starts at once if it is already allowed; the
        // listeners registered below keep it current afterwards.
        updateCheckingStatus();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mUsageStatsAppOpWatcher = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    // Fires when an app op changes, for example when the user grants usage access,
                    // and re-evaluates whether to poll.
                    updateCheckingStatus();
                }
            };
            AppOpsHelper.startWatchingUsageStatsStatus(this, (AppOpsManager.OnOpChangedListener)mUsageStatsAppOpWatcher);
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The watcher exists only if onBind ran on Lollipop or later, hence the null check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mUsageStatsAppOpWatcher != null){
            AppOpsHelper.stopWatchingUsageStatsStatus(this, (AppOpsManager.OnOpChangedListener)mUsageStatsAppOpWatcher);
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        return super.onUnbind(intent);
    }


    public boolean isHeadsUpVisible(){
        // When the feature is off, this reports visible whatever the last check found.
        return !HeadsUpPrefsResolver.isNoHeadsUpServiceEnabled() || mIsVisible;
    }

    public void stopChecking(){
        if(mActive){
            mMainHandler.removeCallbacks(mCheckRunnable);
            // A task already running would post the next check; cancelled, it posts nothing.
            if (mCheckTask != null) mCheckTask.cancel(false);
            mActive = false;
        }
    }

    public void startChecking(){
        // The preference is checked again here, so direct callers cannot start polling while the
        // feature is off. A second call while active does nothing.
        if(!mActive && HeadsUpPrefsResolver.isNoHeadsUpServiceEnabled()){
            mActive = true;
            mMainHandler.postDelayed(mCheckRunnable, CHECK_DELAY_MS);
        }
    }

    public void setHeadsUpVisibilityChangedListener(OnHeadsUpVisibilityChangedListener l){
        mHeadsUpVisibilityChangedListener = l;
    }

    protected String getCurrentPackage() {
        return mCurrentPackageHelper.getCurrentPackage();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key changes whether polling may run.
        if(key.equals("headsup_no_headsup_service_enabled")){
            updateCheckingStatus();
        }
    }

    private void updateCheckingStatus(){
        //find out status from shared prefs and usage stats app stats
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // Before Lollipop no usage-stats grant is needed, so it counts as granted.
        boolean isGetUsageStatsActive = true;
        if(isLollipop){
            isGetUsageStatsActive = AppOpsHelper.isGetUsageStatsActive(this);
        }
        boolean isEnabledByUser = HeadsUpPrefsResolver.isNoHeadsUpServiceEnabled();
        boolean newStatus = isEnabledByUser && isGetUsageStatsActive;

        if(newStatus){
            startChecking();
        } else {
            stopChecking();
            // Drops the cached package so a stale one is not used when polling resumes.
            mCurrentPackageHelper.clear();
            // With no checks, a hidden state found earlier would hide heads-up for good.
            if (!mIsVisible) {
                mIsVisible = mWasVisible = true;
                if (mHeadsUpVisibilityChangedListener != null) mHeadsUpVisibilityChangedListener.onHeadsUpVisibilityChanged(true);
            }
        }
    }

    public class AppBlacklistServiceBinder extends Binder {
        public AppBlacklistService getService() {
            return AppBlacklistService.this;
        }
    }

    /**
     * Takes a package name and yields true if it is blacklisted, false if not, or null when no
     * package is known.
     */
    protected class CheckTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String currentPackage = params[0];
            // An empty name, as from the V21 helper before it has any stats, gives null:
            // visibility is left unchanged, but the loop goes on.
            if(TextUtils.isEmpty(currentPackage)){
                return null;
            }
            return HeadsUpPrefsResolver.isInNoHeadsUpInAppList(currentPackage);
        }

        @Override
        protected void onPostExecute(Boolean shouldBeHidden) {
            if(shouldBeHidden != null){
                // Example: the package is listed, so shouldBeHidden is true and mIsVisible becomes
                // false. If mWasVisible was true, the listener gets false once; later identical
                // results make no call.
                mIsVisible = !shouldBeHidden;
                if(mIsVisible != mWasVisible && mHeadsUpVisibilityChangedListener != null){
                    mHeadsUpVisibilityChangedListener.onHeadsUpVisibilityChanged(mIsVisible);
                }
                mWasVisible = mIsVisible;
            }
            // The next check is posted only after this one finishes, so tasks never overlap;
            // stopChecking cancels a running task, so it does not get here.
            mMainHandler.postDelayed(mCheckRunnable, CHECK_DELAY_MS);
        }
    }

    protected class CheckRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on the main thread: the package lookup happens here, and only the blacklist
            // lookup goes to the background.
            String currentPackage = getCurrentPackage();
            mCheckTask = new CheckTask();
            mCheckTask.execute(currentPackage);
        }
    }

    public interface OnHeadsUpVisibilityChangedListener {
        /**
         * Called on the main thread, from onPostExecute or updateCheckingStatus, and only when
         * visibility flips.
         */
        void onHeadsUpVisibilityChanged(boolean isVisible);
    }
}
