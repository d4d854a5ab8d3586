/*
 * Holds the service-side heads-up state. Notifications posted by the owning Service must pass the
 * ongoing, app-filter and quiet-hours checks; they are then stored in a bounded Notifications
 * container and pushed to the bound view service together with the keyguard state. Preference,
 * keyguard, dismiss and app-visibility callbacks all follow the same pattern: change the stored
 * list, then push it again. The owner must call onCreate before onBind, because onBind and
 * onUnbind use objects built in onCreate. Bound services arrive asynchronously, so every push is
 * skipped while mViewService is null.
 */
package com.weldano.headsup.notifications;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.weldano.headsup.app.blacklist.AppBlacklistService;
import com.weldano.headsup.keyguard.KeyguardEventListener;
import com.weldano.headsup.keyguard.KeyguardEventNotifier;
import com.weldano.headsup.keyguard.KeyguardHelper;
import com.weldano.headsup.preference.HeadsUpPrefsResolver;
import com.weldano.headsup.service.ServiceStatusManager;
import com.weldano.headsup.util.SimpleTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationServiceCore implements SettingsUpdater.OnPreferenceUpdateListener,
        NotificationDismissListener.OnHeadsUpDismissEventListener,
        NotificationDismissListener.OnNotificationDismissEventListener,
        KeyguardEventListener,
        AppBlacklistService.OnHeadsUpVisibilityChangedListener{

    private Service mService;
    /**
     * mNotifications holds what passed the filters. Nothing in this class pushes into
     * mEmptyNotifications, which is shown instead whenever the app-visibility service reports
     * heads-up as hidden, so the real list stays intact.
     */
    private Notifications mNotifications, mEmptyNotifications;
    private ServiceStatusManager mServiceStatusManager;
    private SettingsUpdater mSettingsUpdater;
    private KeyguardHelper mKeyguardHelper;
    private NotificationDismissListener mDismissListener;
    /**
     * When this is set, heads-up dismissal is handed to it instead of removing the entry here; see
     * onHeadsUpDismissed.
     */
    private NotificationDismissListener.OnHeadsUpDismissEventListener mHeadsUpDismissEventListener;
    private NotificationDismissListener.OnNotificationDismissEventListener mNotificationDismissEventListener;
    private NotificationViewService mViewService;
    private Handler mMainHandler;
    private HeadsUpViewServiceConnection mServiceConnection;
    private AppBlacklistService mAppBlacklistService;
    private AppBlacklistServiceConnection mAppBlacklistServiceConnection;
    /**
     * Holds one pending auto-dismiss timer per heads-up tag, so a repost of the same tag can
     * cancel and restart its timer. Each entry removes itself when its timer fires.
     */
    private Map<String, AutoDismissRunnable> mDismissRunnables = new HashMap<String, AutoDismissRunnable>();

    public NotificationServiceCore(Service notificationService) {
        mService = notificationService;
        // The no-argument Handler binds to the looper of the thread that constructs this object,
        // so auto-dismiss timers run on that thread.
        mMainHandler = new Handler();
    }

    public void setHeadsUpDismissEventListener(NotificationDismissListener.OnHeadsUpDismissEventListener listener) {
        mHeadsUpDismissEventListener = listener;
    }

    public void setNotificationDismissEventListener(NotificationDismissListener.OnNotificationDismissEventListener listener) {
        mNotificationDismissEventListener = listener;
    }

    /**
     * Builds the collaborators and sends both bind requests. The connection callbacks fill
     * mViewService and mAppBlacklistService later, not during this call.
     */
    public void onCreate() {
        mServiceStatusManager = new ServiceStatusManager(mService);
        mKeyguardHelper = new KeyguardHelper(mService);
        mNotifications = new Notifications(HeadsUpPrefsResolver.getMaxNotifications());
        mEmptyNotifications = new Notifications(HeadsUpPrefsResolver.getMaxNotifications());
        mSettingsUpdater = new SettingsUpdater(mService, this);
        // This object receives both heads-up and notification dismiss events and decides whether
        // to forward them.
        mDismissListener = new NotificationDismissListener(mService, this, this);
        KeyguardEventNotifier.getInstance(mService).addOnKeyguardEventListener(this);
        bindViewService();
        bindAppBlacklistService();
    }

    public void onDestroy() {
        unbindViewService();
        unbindAppBlacklistService();
        // Pending auto-dismiss timers would fire after teardown.
        mMainHandler.removeCallbacksAndMessages(null);
        KeyguardEventNotifier.getInstance(mService).removeAllKeyguardEventListeners();
    }

    public void bindViewService() {
        // The connection is created once and reused, because unbindService needs the same instance
        // that was bound.
        if (mServiceConnection == null) mServiceConnection = new HeadsUpViewServiceConnection();
        mService.bindService(new Intent(mService, HeadsUpViewService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindViewService() {
        mService.unbindService(mServiceConnection);
    }

    public void bindAppBlacklistService() {
        if (mAppBlacklistServiceConnection == null) mAppBlacklistServiceConnection = new AppBlacklistServiceConnection();
        mService.bindService(new Intent(mService, AppBlacklistService.class), mAppBlacklistServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindAppBlacklistService() {
        mService.unbindService(mAppBlacklistServiceConnection);
    }

    /**
     * Starts the three event sources and marks the notification service as running; onUnbind
     * reverses each step in the same order.
     */
    public void onBind() {
        mSettingsUpdater.startListening();
        mDismissListener.startListening();
        KeyguardEventNotifier.getInstance(mService).startListening();
        mServiceStatusManager.setServiceRunning(ServiceStatusManager.ServiceType.NOTIFICATION_SERVICE, true);
    }

    public void onUnbind() {
        mSettingsUpdater.stopListening();
        mDismissListener.stopListening();
        KeyguardEventNotifier.getInstance(mService).stopListening();
        mServiceStatusManager.setServiceRunning(ServiceStatusManager.ServiceType.NOTIFICATION_SERVICE, false);
    }

    public void onNotificationPosted(NotificationModel notification) {
        // The filters run before the timer is set, so a rejected notification gets no auto-dismiss
        // timer and is never stored.
        if (filterNotificationOngoing(notification)) return;
        if (filterNotificationSourceList(notification)) return;
        if (filterQuietHours()) return;
        if (HeadsUpPrefsResolver.isAutoDismissEnabled()) {
            long DELAY = HeadsUpPrefsResolver.getAutoDismissTime();
            String headsUpTag = notification.getHeadsUpTag();
            // Remove the old runnable associated with the same heads up tag
            AutoDismissRunnable previousRunnable = mDismissRunnables.get(headsUpTag);
            // Without this cancel, the older timer would fire early and dismiss the reposted
            // heads-up before its new full delay had passed.
            if (previousRunnable != null) mMainHandler.removeCallbacks(previousRunnable);
            // Create a new auto dismiss runnable for the new heads up
            AutoDismissRunnable runnable = new AutoDismissRunnable(headsUpTag);
            mDismissRunnables.put(headsUpTag, runnable);
            mMainHandler.postDelayed(runnable, DELAY);
        }
        // Replaces an entry with the same tag in place; otherwise it appends and may evict the
        // oldest entry.
        mNotifications.pushNotification(notification);
        if (mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
    }

    /**
     * Returns true while the current wall-clock hour and minute fall inside the quiet-hours
     * window. Equal start and end times mean there is no window at all.
     */
    private boolean filterQuietHours() {
        boolean isDndNow = false;
        if(HeadsUpPrefsResolver.isQuietHoursEnabled()) {
            SimpleTime startDnDTime = HeadsUpPrefsResolver.getStartQuietHoursTime();
            SimpleTime endDnDTime = HeadsUpPrefsResolver.getEndQuietHoursTime();
            if (startDnDTime.equals(endDnDTime)) return isDndNow;

            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);

            SimpleTime now = new SimpleTime(currentHour, currentMinute);
            boolean afterStart = now.after(startDnDTime);
            boolean beforeEnd = now.before(endDnDTime);
            // A start earlier than the end is a same-day window, so both tests must hold.
            // Otherwise the window crosses midnight and either test is enough. For example, with
            // start 22:00 and end 07:00, it is quiet at 23:30 through afterStart and at 06:00
            // through beforeEnd, but not at 12:00.
            if(startDnDTime.before(endDnDTime)) {
                isDndNow = afterStart && beforeEnd;
            } else {
                isDndNow = afterStart || beforeEnd;
            }
        }
        return isDndNow;
    }

    public void onNotificationRemoved(NotificationModel notification) {
        // Only pushes when something was actually removed, which avoids redrawing for
        // notifications that were filtered out; the removal itself happens even while unbound.
        if (mNotifications.removeNotification(notification) && mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
    }

    protected boolean isKeyguardActive() {
        return mKeyguardHelper.isKeyguardActive();
    }

    /**
     * The whitelist mode shows only whitelisted packages and the blacklist mode hides blacklisted
     * ones; any other mode lets everything through.
     */
    protected boolean filterNotificationSourceList(NotificationModel notification) {
        boolean shouldNotShowNotification = false;
        int appFilteringMode = HeadsUpPrefsResolver.getAppFilteringMode();
        switch (appFilteringMode) {
            case HeadsUpPrefsResolver.MODE_WHITELIST:
                shouldNotShowNotification = !HeadsUpPrefsResolver.isInWhitelist(notification.getPackageName());
                break;
            case HeadsUpPrefsResolver.MODE_BLACKLIST:
                shouldNotShowNotification = HeadsUpPrefsResolver.isInBlacklist(notification.getPackageName());
                break;
        }
        return shouldNotShowNotification;
    }

    /**
     * Static, so it reads only preferences; true means the package's content should be hidden on
     * the keyguard. In whitelist mode a package is secure unless it is in the lockscreen
     * whitelist. In blacklist mode it is secure only if it is in the lockscreen blacklist. Any
     * other mode gives false.
     */
    public static boolean isPackageNotificationsSecure(String packageName) {
        //Under no case we should show the contents of the notification if the preference is set to
        //not show heads-up on the keyguard
        if (!HeadsUpPrefsResolver.isLockscreenHeadsUpEnabled()) return true;
        boolean secure = false;
        int appFilteringMode = HeadsUpPrefsResolver.getAppFilteringMode();
        switch (appFilteringMode) {
            case HeadsUpPrefsResolver.MODE_WHITELIST:
                secure = !HeadsUpPrefsResolver.isInLockscreenWhitelist(packageName);
                break;
            case HeadsUpPrefsResolver.MODE_BLACKLIST:
                secure = HeadsUpPrefsResolver.isInLockscreenBlacklist(packageName);
                break;
        }
        return secure;
    }

    protected boolean filterNotificationOngoing(NotificationModel notification) {
        //as long as the preference is false, it will ignore ongoing notifications
        return !HeadsUpPrefsResolver.shouldShowOngoing() && notification.isOngoing();
    }

    private void repopulateNotifications() {
        //Re-filter the kept notifications with the current preferences and refresh their secure flag.
        List<NotificationModel> notificationModelList = new ArrayList<NotificationModel>(mNotifications.getNotifications());
        mNotifications.clear();
        for (NotificationModel notificationModel : notificationModelList) {
            if (!filterNotificationOngoing(notificationModel) && !filterNotificationSourceList(notificationModel)) {
                boolean secure = isPackageNotificationsSecure(notificationModel.getPackageName());
                // Each kept entry becomes a new model carrying the recomputed secure flag. Order
                // is preserved and the count can only shrink, so no eviction happens.
                NotificationModel newModel = new NotificationModel(notificationModel, secure);
                mNotifications.pushNotification(newModel);
            }
        }
    }

    /**
     * Chooses what the view may show. When the app-visibility service is bound and reports
     * heads-up as hidden, the empty container is returned; while that service is unbound, the real
     * list is returned.
     */
    private Notifications getNotifications() {
        if (mAppBlacklistService != null) return mAppBlacklistService.isHeadsUpVisible()? mNotifications:mEmptyNotifications;
        return mNotifications;
    }

    @Override
    public void onShowOnLockscreenPreferenceUpdated() {
        // Each of these three preference changes can alter which stored entries pass the filters
        // or what their secure flag is, so all of them re-filter before pushing.
        repopulateNotifications();
        if (mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
    }

    @Override
    public void onFilteringRulesUpdated() {
        repopulateNotifications();
        if (mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
    }

    @Override
    public void onIgnoreOngoingPreferenceUpdated() {
        repopulateNotifications();
        if (mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
    }

    @Override
    public void onNotificationCountPreferenceUpdated() {
        int newCapacity = HeadsUpPrefsResolver.getMaxNotifications();
        boolean setCapacity;
        // Both containers track the same capacity. Only a shrink drops entries, so the view is
        // refreshed only in that case.
        mEmptyNotifications.setCapacity(newCapacity);
        setCapacity = mNotifications.setCapacity(newCapacity);
        if (setCapacity && mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
    }

    @Override
    public void onScreenOn() {
        // Visibility checks run only while the screen is on; onScreenOff stops them.
        if (mAppBlacklistService != null) mAppBlacklistService.startChecking();
    }

    @Override
    public void onScreenOff() {
        // Refreshes the view with the current keyguard state as the screen goes off, before the
        // visibility checks stop.
        if (mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
        if (mAppBlacklistService != null) mAppBlacklistService.stopChecking();
    }

    @Override
    public void onScreenUnlocked() {
        if (mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
    }

    @Override
    public void onHeadsUpDismissed(String headsUpTag) {
        // When a delegate is set, removal is left to it; otherwise the tag is removed here and the
        // view is refreshed. Auto-dismiss timers also arrive through this method.
        if (mHeadsUpDismissEventListener != null) {
            mHeadsUpDismissEventListener.onHeadsUpDismissed(headsUpTag);
        } else {
            mNotifications.removeNotification(headsUpTag);
            if (mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
        }
    }

    @Override
    public void onNotificationDismissed(String pkgName, String tag, int id, String key, String headsUpTag) {
        // The event is only forwarded. With no listener set it is dropped and the stored list is
        // left unchanged.
        if (mNotificationDismissEventListener != null) {
            mNotificationDismissEventListener.onNotificationDismissed(pkgName, tag, id, key, headsUpTag);
        }
    }

    @Override
    public void onHeadsUpVisibilityChanged(boolean visible) {
        // getNotifications reads the visibility again, so this push switches the view between the
        // real list and the empty one.
        if (mViewService != null) mViewService.pushNotifications(getNotifications(), isKeyguardActive());
    }

    private class AutoDismissRunnable implements Runnable {

        private final String mHeadsUpTag;

        AutoDismissRunnable(String headsUpTag) {
            mHeadsUpTag = headsUpTag;
        }

        @Override
        public void run() {
            // Removed before dismissing so the map holds only timers that are still pending.
            mDismissRunnables.remove(mHeadsUpTag);
            onHeadsUpDismissed(mHeadsUpTag);
        }
    }

    private class HeadsUpViewServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the view service to run in this process and to return this binder
            // class.
            HeadsUpViewService.HeadsUpViewServiceBinder binder = (HeadsUpViewService.HeadsUpViewServiceBinder) iBinder;
            mViewService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Pushes stop until the service reconnects.
            mViewService = null;
        }
    }

    private class AppBlacklistServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppBlacklistService.AppBlacklistServiceBinder binder = (AppBlacklistService.AppBlacklistServiceBinder) iBinder;
            mAppBlacklistService = binder.getService();
            // Registered on every connect, so visibility changes reach onHeadsUpVisibilityChanged
            // after a reconnect too.
            mAppBlacklistService.setHeadsUpVisibilityChangedListener(NotificationServiceCore.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mAppBlacklistService = null;
        }
    }
}
