/*
 * An immutable snapshot of a posted StatusBarNotification, holding what the heads-up code needs:
 * identity, intents, views, flags, colour and a secure flag. The heads-up tag built in the
 * constructor is the key used elsewhere to match models to views. The copy constructor keeps every
 * field but sets the secure flag anew, and clone uses it with the same flag. RemoteViews and
 * PendingIntent references are shared with the source, not duplicated.
 */
package com.weldano.headsup.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

class NotificationModel implements Cloneable {

    @Override
    public NotificationModel clone() {
        // Uses the copy constructor, not super.clone, so the result shares the source's intents
        // and views.
        return new NotificationModel(this, isSecure());
    }

    private final String mKey;
    private final int mColor;
    private final boolean mIsDismissOnClick;
    private final String mPackage;
    private final int mId;
    private final String mTag;
    private final boolean mIsOngoing;
    private final PendingIntent mAppIntent;
    private final PendingIntent mRemoveIntent;
    private final RemoteViews mContentView;
    private final RemoteViews mBigContentView;
    private final String mHeadsUpTag;
    private final boolean mIsSecure;

    /**
     * Copies all fields from another model but takes the secure flag from the caller.
     */
    NotificationModel(NotificationModel model, boolean isSecure) {
        mKey = model.getKey();
        mPackage = model.getPackageName();
        mAppIntent = model.getClickIntent();
        mRemoveIntent = model.getRemoveIntent();
        mId = model.getId();
        mTag = model.getTag();
        mIsOngoing = model.isOngoing();
        mIsDismissOnClick = model.isDismissOnClick();
        mContentView = model.getContentView();
        mBigContentView = model.getBigContentView();
        mHeadsUpTag = model.getHeadsUpTag();
        mIsSecure = isSecure;
        mColor = model.getColor();
    }

    NotificationModel(StatusBarNotification n) {
        // A model built this way is never secure.
        this(n, false);
    }

    @SuppressLint("NewApi")
    NotificationModel(StatusBarNotification n, boolean isSecure) {
        mPackage = n.getPackageName();
        mAppIntent = n.getNotification().contentIntent;
        mRemoveIntent = n.getNotification().deleteIntent;
        mIsOngoing = n.isOngoing();
        int notificationFlags = n.getNotification().flags;
        // True only when FLAG_AUTO_CANCEL is set in the notification's flag bits.
        mIsDismissOnClick = (notificationFlags & Notification.FLAG_AUTO_CANCEL) ==
                Notification.FLAG_AUTO_CANCEL;
        mId = n.getId();
        mTag = n.getTag();

        // Key and colour need Lollipop; below it the key is null and the colour is transparent.
        mKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? n.getKey() : null;
        mColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                n.getNotification().color : Color.TRANSPARENT;
        mBigContentView = n.getNotification().bigContentView;
        mContentView = n.getNotification().contentView;

        // The notification tag, when there is one, is part of this key, as it is of the
        // notification's identity: the same id with different tags gives two heads-ups.
        mHeadsUpTag = n.getPackageName() + "/" + n.getId() + (n.getTag() == null ? "" : "/" + n.getTag());

        mIsSecure = isSecure;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isSecure() {
        return mIsSecure;
    }

    public String getHeadsUpTag() {
        return mHeadsUpTag;
    }

    public RemoteViews getContentView() {
        return mContentView;
    }

    public RemoteViews getBigContentView() {
        return mBigContentView;
    }

    public PendingIntent getClickIntent() {
        return mAppIntent;
    }

    public PendingIntent getRemoveIntent() {
        return mRemoveIntent;
    }

    public int getId() {
        return mId;
    }

    public String getTag() {
        return mTag;
    }

    public boolean isOngoing() {
        return mIsOngoing;
    }

    public boolean isDismissOnClick() {
        return mIsDismissOnClick;
    }

    public String getPackageName() {
        return mPackage;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * False when the notification has no big content view.
     */
    public boolean hasBigView() {
        return mBigContentView != null;
    }
}
