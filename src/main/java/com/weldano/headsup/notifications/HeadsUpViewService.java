/*
 * Keeps one vertical LinearLayout of heads-up views on screen and brings it in line with each
 * batch of notifications pushed to it. pushNotifications posts the work to the handler made in the
 * constructor. There it drops views whose tag is not in the batch, then for each model hides,
 * updates in place, rebuilds or adds a view, and finally attaches or detaches the container by its
 * child count. Each child of the container is a LinearLayout whose first child is a
 * NotificationContainer holding the heads-up tag, and the removal, update and opacity code all
 * depend on that shape. Preference changes come through ViewSettingsUpdater, which listens only
 * between onBind and onUnbind.
 */
package com.weldano.headsup.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.weldano.headsup.preference.HeadsUpPrefsResolver;

import java.util.ArrayList;
import java.util.List;

public class HeadsUpViewService extends Service implements NotificationViewService,
        ViewSettingsUpdater.OnViewPreferenceUpdateListener {

    /**
     * Hands the service instance itself to a client bound in the same process, so it can call
     * pushNotifications directly.
     */
    class HeadsUpViewServiceBinder extends Binder {
        public HeadsUpViewService getService() {
            return HeadsUpViewService.this;
        }
    }

    private HeadsUpViewManager mViewManager;
    private HeadsUpViewFactory mViewFactory;
    private LinearLayout mNotificationsContainer;
    private ViewSettingsUpdater mSettingsUpdater;
    private Notifications mCurrentNotifications;
    private Handler mHandler;

    private IBinder mBinder = new HeadsUpViewServiceBinder();

    public HeadsUpViewService() {
        // A Handler made without a Looper uses the constructing thread's looper, so every batch of
        // view changes runs on that thread.
        mHandler = new Handler();
    }

    @Override
    public void onPositionPreferenceUpdated() {
        // Repositions the whole container by giving the manager fresh layout params from the
        // factory.
        mViewManager.updateView(mNotificationsContainer, mViewFactory.getHeadsUpViewLayoutParams());
    }

    @Override
    public void onOpacityPreferenceUpdated() {
        int childCount = mNotificationsContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // The alpha goes on the inner view of each wrapper, not on the wrapper LinearLayout.
            View v = ((ViewGroup)mNotificationsContainer.getChildAt(i)).getChildAt(0);
            v.setAlpha(mViewFactory.getAlpha());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Preference listening is tied to binding and stops again in onUnbind.
        mSettingsUpdater.startListening();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mSettingsUpdater.stopListening();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        mViewManager = new HeadsUpViewManager(this);
        mViewFactory = new HeadsUpViewFactory(this);
        mSettingsUpdater = new ViewSettingsUpdater(this, this);
        initNotificationsContainer();
    }

    private void initNotificationsContainer() {
        mNotificationsContainer = new LinearLayout(this);
        mNotificationsContainer.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void onDestroy() {
        // Takes the container off screen when the service goes away, whether or not it is
        // attached.
        mViewManager.detachView(mNotificationsContainer);
    }

    @Override
    public void pushNotifications(final Notifications notifications, final boolean hideSecure) {
        mHandler.post(new Runnable() {
            public void run() {
                // Must be set before removeOldNotifications, which reads the batch from this
                // field.
                mCurrentNotifications = notifications;
                removeOldNotifications();

                List<NotificationModel> notificationList = notifications.getNotifications();

                for (NotificationModel m : notificationList) {
                    if (hideSecure && m.isSecure()) {
                        // A secure model is hidden by removing any view with its tag; if none
                        // exists, nothing changes.
                        removeNotificationView(m);
                    } else {
                        // Updating is tried first, and a view is added only when no view has the
                        // tag, so one tag never gets two views.
                        boolean updated = tryUpdatingNotification(m);

                        if (!updated) {
                            addNotificationView(m);
                        }
                    }
                }

                // Once the batch is applied, an empty container is detached and a non-empty one is
                // attached with the current layout params.
                ensureNotificationContainerState();
            }
        });
    }

    protected void ensureNotificationContainerState() {
        if (mNotificationsContainer.getChildCount() == 0) {
            mViewManager.detachView(mNotificationsContainer);
        } else {
            mViewManager.attachView(mNotificationsContainer,
                    mViewFactory.getHeadsUpViewLayoutParams());
        }
    }

    protected void removeOldNotifications() {
        List<NotificationModel> notificationModels = mCurrentNotifications.getNotifications();
        List<View> toBeRemoved = new ArrayList<View>(
                HeadsUpPrefsResolver.getMaxNotifications());

        int childCount = mNotificationsContainer.getChildCount();

        for (int i = 0; i < childCount; i++) {
            LinearLayout child = (LinearLayout)mNotificationsContainer.getChildAt(i);
            NotificationContainer notificationContainer = (NotificationContainer)child.getChildAt(0);
            String headsUpTag = notificationContainer.getHeadsUpTag();
            // A view is removed unless some model in the current batch has its tag; with views a
            // and b and a batch of a and c, only b goes.
            boolean shouldRemoveView = true;

            for (NotificationModel model : notificationModels) {
                if (model.getHeadsUpTag().equals(headsUpTag)) {
                    shouldRemoveView = false;
                }
            }

            if (shouldRemoveView) {
                toBeRemoved.add(child);
            }
        }

        // Removal is delayed until after the scan because removing inside the loop would shift
        // later children while childCount stays fixed.
        for (View v : toBeRemoved) {
            mNotificationsContainer.removeView(v);
        }
    }

    protected boolean tryUpdatingNotification(NotificationModel model) {
        // Returns true when a view with the model's tag existed and was either reapplied or
        // rebuilt, and false when none matched.
        boolean result = true;

        int childCount = mNotificationsContainer.getChildCount();

        boolean needToUpdateByRecreating = false;
        int recreationIndex = -1;

        for (int i = 0; i < childCount; i++) {
            LinearLayout child = (LinearLayout) mNotificationsContainer.getChildAt(i);
            NotificationContainer notificationContainer = (NotificationContainer) child.getChildAt(0);
            String headsUpTag = notificationContainer.getHeadsUpTag();

            if (!model.getHeadsUpTag().equals(headsUpTag)) continue;

            RemoteViews contentView;

            // The small view is used when the preference asks for it; otherwise the big view is
            // used if there is one, else the small view.
            if (HeadsUpPrefsResolver.shouldUseSmallView()) {
                contentView = model.getContentView();
            } else if (model.getBigContentView() != null) {
                contentView = model.getBigContentView();
            } else {
                contentView = model.getContentView();
            }

            // A matching layout id means the existing view can take the new content in place and
            // keep its position.
            if (contentView.getLayoutId() == notificationContainer.getBackingLayoutId()) {
                mViewFactory.reapplyHeadsUpView(model, notificationContainer);
                return result;
            }

            recreationIndex = i;
            needToUpdateByRecreating = true;
            break;
        }

        if (needToUpdateByRecreating) {
            // A view with a different layout is rebuilt, and addView with no index appends it, so
            // it moves to the bottom of the stack.
            mNotificationsContainer.removeViewAt(recreationIndex);
            View notificationView = mViewFactory.getHeadsUpView(model);
            mNotificationsContainer.addView(notificationView);
        } else {
            result = false;
        }

        return result;
    }

    protected void addNotificationView(NotificationModel m) {
        View v = mViewFactory.getHeadsUpView(m);
        mNotificationsContainer.addView(v);
    }

    protected void removeNotificationView(NotificationModel m) {
        // Removes the first view whose tag matches. The break is required because removeViewAt
        // shifts later children while childCount is stale.
        int childCount = mNotificationsContainer.getChildCount();

        for (int i = 0; i < childCount; i++) {
            LinearLayout child = (LinearLayout) mNotificationsContainer.getChildAt(i);
            NotificationContainer notificationContainer = (NotificationContainer) child.getChildAt(0);
            String headsUpTag = notificationContainer.getHeadsUpTag();

            if (headsUpTag.equals(m.getHeadsUpTag())) {
                mNotificationsContainer.removeViewAt(i);
                break;
            }
        }
    }
}
