/*
 * Receives posted and removed notifications from the system as a NotificationListenerService,
 * wraps each in a NotificationModel and hands it to NotificationServiceCore, which also gets the
 * lifecycle calls. The service is itself the dismiss listener given to the core, and it cancels
 * the system notification when a dismiss request arrives.
 */
package com.weldano.headsup.notifications;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationService extends NotificationListenerService
        implements NotificationDismissListener.OnNotificationDismissEventListener {

    private NotificationServiceCore mNotificationServiceCore;

    @Override
    public void onCreate() {
        mNotificationServiceCore = new NotificationServiceCore(this);
        // The listener is set before the core's onCreate runs.
        mNotificationServiceCore.setNotificationDismissEventListener(this);
        mNotificationServiceCore.onCreate();
    }

    @Override
    public void onDestroy() {
        mNotificationServiceCore.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        mNotificationServiceCore.onBind();
        // super.onBind returns the binder the system needs to deliver notifications to this
        // listener.
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mNotificationServiceCore.onUnbind();
        return super.onUnbind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification n) {
        // The secure lookup runs per package on each post; removal builds the model without it, so
        // its secure flag is false.
        boolean isSecure = NotificationServiceCore.isPackageNotificationsSecure(n.getPackageName());
        NotificationModel model = new NotificationModel(n, isSecure);
        mNotificationServiceCore.onNotificationPosted(model);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification n) {
        NotificationModel m = new NotificationModel(n);
        mNotificationServiceCore.onNotificationRemoved(m);
    }

    @Override
    public void onNotificationDismissed(String packageName, String tag,
                                        int id, String key, String headsUpTag) {
        // From Lollipop on, the notification is cancelled by key, which the model fills only
        // there; older versions use package, tag and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(key);
        } else {
            cancelNotification(packageName, tag, id);
        }
    }
}
