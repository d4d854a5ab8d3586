/*
 * Carries dismiss requests inside the app as local broadcasts. The static methods build intents
 * with the two actions and their extras, and an instance registers one receiver with
 * LocalBroadcastManager between startListening and stopListening. The receiver sends each action
 * to its listener with the extras unpacked. Either listener may be null, and then that action is
 * ignored.
 */
package com.weldano.headsup.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class NotificationDismissListener {

    /**
     * Both actions share the class's fully qualified name as a prefix, which keeps them apart from
     * other actions.
     */
    private static final String ACTION_BASE = "com.weldano.headsup.notifications." +
            "NotificationDismissListener.";

    public static final String ACTION_DISMISS_HEADS_UP = ACTION_BASE + "DISMISS_HEADS_UP";
    public static final String ACTION_DISMISS_NOTIFICATION = ACTION_BASE + "DISMISS_NOTIFICATION";

    private final BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The registered filter admits only the two actions below, so action is always one of
            // these cases.
            switch (action) {
                case ACTION_DISMISS_HEADS_UP:
                    if (mHeadsUpDismissEventListener != null) {
                        String headsUpTag = intent.getStringExtra("heads_up_tag");
                        mHeadsUpDismissEventListener.onHeadsUpDismissed(headsUpTag);
                    }
                    break;
                case ACTION_DISMISS_NOTIFICATION:
                    if (mNotificationDismissEventListener != null) {
                        String packageName = intent.getStringExtra("package_name");
                        String tag = intent.getStringExtra("tag");
                        // The id falls back to 0 when the intent has no "id" extra.
                        int id = intent.getIntExtra("id", 0);
                        String key = intent.getStringExtra("key");
                        String headsUpTag = intent.getStringExtra("heads_up_tag");
                        mNotificationDismissEventListener.onNotificationDismissed(packageName, tag,
                                id, key, headsUpTag);
                    }
                    break;
            }
        }
    };

    /**
     * The extra keys here must match the ones read in onReceive, or the listener gets null values
     * or a zero id.
     */
    public static Intent getIntentForNotificationDismiss(String packageName, String tag, int id,
                                                         String key, String headsUpTag) {
        Intent result = new Intent(ACTION_DISMISS_NOTIFICATION);
        result.putExtra("package_name", packageName);
        result.putExtra("tag", tag);
        result.putExtra("id", id);
        result.putExtra("key", key);
        result.putExtra("heads_up_tag", headsUpTag);
        return result;
    }

    public static Intent getIntentForHeadsUpDismiss(String headsUpTag) {
        Intent result = new Intent(ACTION_DISMISS_HEADS_UP);
        result.putExtra("heads_up_tag", headsUpTag);
        return result;
    }

    private final Context mContext;
    private final OnHeadsUpDismissEventListener mHeadsUpDismissEventListener;
    private final OnNotificationDismissEventListener mNotificationDismissEventListener;
    /**
     * Built once per instance in the constructor and reused for each registration.
     */
    private final IntentFilter DISMISS_BROADCAST_FILTER;

    public NotificationDismissListener(Context context,
                                       OnHeadsUpDismissEventListener headsUpDismissEventListener,
                                       OnNotificationDismissEventListener
                                               notificationDismissEventListener) {
        mContext = context;
        mHeadsUpDismissEventListener = headsUpDismissEventListener;
        mNotificationDismissEventListener = notificationDismissEventListener;

        DISMISS_BROADCAST_FILTER = new IntentFilter();
        DISMISS_BROADCAST_FILTER.addAction(ACTION_DISMISS_HEADS_UP);
        DISMISS_BROADCAST_FILTER.addAction(ACTION_DISMISS_NOTIFICATION);
    }

    public void startListening() {
        // Registers with the app-local broadcast bus, so only intents sent through
        // LocalBroadcastManager in this process reach the receiver.
        LocalBroadcastManager
                .getInstance(mContext).registerReceiver(mDismissReceiver, DISMISS_BROADCAST_FILTER);
    }

    public void stopListening() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDismissReceiver);
    }

    public interface OnHeadsUpDismissEventListener {
        void onHeadsUpDismissed(String headsUpTag);
    }

    public interface OnNotificationDismissEventListener {
        void onNotificationDismissed(String packageName, String tag, int id,
                                     String key, String headsUpTag);
    }
}
