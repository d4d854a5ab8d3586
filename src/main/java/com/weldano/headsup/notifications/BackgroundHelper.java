package com.weldano.headsup.notifications;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;

import com.weldano.headsup.R;

/**
 * Chooses the background drawable for an inflated notification view by looking for platform
 * template ids inside it and checking the target SDK of the app that posted it.
 */
public class BackgroundHelper {
    /**
     * Platform view ids are looked up by name in the constructor. Only the ids for the running API
     * level get resolved and the rest stay -1, so each helper below must only run on its own API
     * branch.
     */
    private int STATUS_BAR_LATEST_EVENT_CONTENT_ID = -1;
    private int MEDIA_ACTIONS_ID = -1;
    private int NOTIFICATION_TEMPLATE_BASE = -1;
    private Context mContext;

    public BackgroundHelper(Context context) {
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            STATUS_BAR_LATEST_EVENT_CONTENT_ID = Resources.getSystem()
                    .getIdentifier("status_bar_latest_event_content", "id", "android");
            MEDIA_ACTIONS_ID = Resources.getSystem()
                    .getIdentifier("media_actions", "id", "android");
        } else {
            NOTIFICATION_TEMPLATE_BASE = Resources.getSystem()
                    .getIdentifier("notification_template_base", "id", "android");
        }
    }

    /**
     * Helper method to get the target sdk version for a certain package
     * @param packageName package to check
     * @return target sdk version, or -1 if the package is not found
     */
    private int getTargetSdkVersion(String packageName) {
        int targetSdkVersion = -1;
        try {
            // Flags 0 is enough because only targetSdkVersion is read. A package that isn't
            // installed leaves the -1.
            targetSdkVersion = mContext.getPackageManager().getApplicationInfo(packageName, 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return targetSdkVersion;
    }

    public void applyNotificationBackground(View v, NotificationModel model) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyNotificationBackgroundLollipop(v, model);
        } else {
            applyNotificationBackgroundPreLollipop(v, model);
        }
    }

    /**
     * Applies a background only to custom remoteViews, i.e. views which don't contain
     * the platform's notification template base view.
     *
     * Notifications from apps targeting SDK < 9 get the legacy background
     * (@drawable/notification_legacy_bg), everything else gets the default one
     * (@drawable/notification_bg).
     * @param v view to apply background on, could be content view or big content view
     * @param model NotificationModel of this heads up message
     */
    private void applyNotificationBackgroundPreLollipop(View v, NotificationModel model) {
        boolean custom = isCustomRemoteViews(v);
        if (custom) {
            boolean legacy = isLegacyNotification(model);
            if (legacy) {
                v.setBackgroundResource(R.drawable.notification_legacy_bg);
            } else {
                v.setBackgroundResource(R.drawable.notification_bg);
            }
        }
    }

    private boolean isLegacyNotification(NotificationModel model) {
        String packageName = model.getPackageName();
        int targetSdk = getTargetSdkVersion(packageName);
        // The > 0 check keeps the -1 of an unknown package from counting as legacy, since -1 is
        // also below GINGERBREAD.
        return targetSdk > 0 && targetSdk < Build.VERSION_CODES.GINGERBREAD;
    }

    private boolean isCustomRemoteViews(View v) {
        // If the platform template base is absent, the app supplied its own layout.
        return v.findViewById(NOTIFICATION_TEMPLATE_BASE) == null;
    }

    /**
     * Similar to {@code applyNotificationBackgroundPreLollipop}, with special handling
     * of media notifications
     * @param v view to apply background on, could be content view or big content view
     * @param model NotificationModel of this heads up message
     */
    private void applyNotificationBackgroundLollipop(View v, NotificationModel model) {
        boolean media = isLollipopMediaNotification(v, model);
        if (media) {
            v.setBackgroundResource(R.drawable.notification_media_bg);
            // In media case use the notification's color, if available
            if (model.getColor() != 0) {
                // SRC_ATOP tints the drawable's pixels and keeps its alpha shape. A color of 0 is
                // taken as "no color" and leaves the drawable untinted.
                v.getBackground().setColorFilter(model.getColor(), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            boolean legacy = isLollipopLegacyNotification(model);
            boolean custom = isLollipopCustomRemoteViews(v);
            // The legacy background needs both conditions. A platform-templated layout always gets
            // the default background, whatever the target SDK.
            if (legacy && custom) {
                v.setBackgroundResource(R.drawable.notification_legacy_bg);
            } else {
                v.setBackgroundResource(R.drawable.notification_bg);
            }
        }
    }

    private boolean isLollipopLegacyNotification(NotificationModel model) {
        String packageName = model.getPackageName();
        int targetSdk = getTargetSdkVersion(packageName);
        // An unknown package (-1) fails the lower bound, so it gets the default background.
        return targetSdk >= Build.VERSION_CODES.GINGERBREAD
                && targetSdk < Build.VERSION_CODES.LOLLIPOP;
    }

    private boolean isLollipopCustomRemoteViews(View v) {
        return v.findViewById(STATUS_BAR_LATEST_EVENT_CONTENT_ID) == null;
    }

    private boolean isLollipopMediaNotification(View v, NotificationModel model) {
        // Both checks must pass. A media actions row in the view is not enough when the model
        // reports no big view.
        return model.hasBigView() && v.findViewById(MEDIA_ACTIONS_ID) != null;
    }
}
