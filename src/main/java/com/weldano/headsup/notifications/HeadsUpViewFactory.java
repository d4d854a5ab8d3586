/*
 * Builds the floating heads-up window for a notification. It inflates the notification's
 * RemoteViews into a NotificationContainer, wraps that container in a LinearLayout, and supplies
 * window layout params whose vertical position comes from the offset preference. Every inflated
 * view whose OnClickListener the extractor finds gets that listener removed and a
 * GestureDetector-backed touch listener attached instead. Taps on those views still call the
 * original listener, while scrolls, long presses and touch end reach the one GestureListener
 * shared with the container. That listener drags and fades the container, animates it back or off
 * screen, and sends local broadcasts that dismiss either the notification or only the heads-up.
 */
package com.weldano.headsup.notifications;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RemoteViews;

import com.weldano.headsup.R;
import com.weldano.headsup.preference.HeadsUpPrefsEditor;
import com.weldano.headsup.preference.HeadsUpPrefsResolver;
import com.weldano.headsup.util.OnClickListenerExtractor;
import com.weldano.headsup.util.OnGestureListener2;
import com.weldano.headsup.util.ScreenUtils;
import com.weldano.headsup.util.ViewHierarchyHelper;

import java.util.List;

public class HeadsUpViewFactory {

    // Shared parameters used in WindowManager, see concrete usage in constructor
    private final WindowManager.LayoutParams WINDOW_PARAMS;
    /**
     * Horizontal margin in dp, converted once to MARGIN_PX in the constructor.
     */
    private static final float MARGIN_DP = 16f;
    /**
     * Used both as the container's left and right margin and as the absolute x the container snaps
     * back to in onTouchEnd, so the two stay consistent.
     */
    private final int MARGIN_PX;

    private Context mContext;
    // Hides actual logic
    private BackgroundHelper mBackgroundHelper;
    private OnClickListenerExtractor mOnClickListenerExtractor;

    HeadsUpViewFactory(Context context) {
        try {
            // The extractor's constructor can throw ClassNotFoundException or
            // NoSuchFieldException, and these are rethrown unchecked, so the factory cannot be
            // built without a working extractor.
            mOnClickListenerExtractor = new OnClickListenerExtractor();
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            throw new RuntimeException(e);
        }

        MARGIN_PX = ScreenUtils.dipToPixels(context, MARGIN_DP);

        mContext = context;
        mBackgroundHelper = new BackgroundHelper(context);

        // Maps the offset preference to a fraction of screen height, centred on 50: a value of 30
        // gives -((30 - 50) / 100) = 0.2, so y = 384 on a 1920 px tall screen, and a value of 50
        // gives 0. The float cast keeps the division from truncating to 0.
        float offset = -((float)(HeadsUpPrefsResolver.getOffset() - 50) / 100);
        int verticalOffset = (int) (offset * ScreenUtils.getHeightPx(mContext));
        
        // Full width and wrapped height at x 0 and the computed y, as a TYPE_SYSTEM_ERROR overlay.
        // FLAG_NOT_FOCUSABLE keeps key input going to the window underneath.
        WINDOW_PARAMS = new WindowManager.LayoutParams
                (
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0,
                verticalOffset,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
                );

        // The platform toast animation style is used when the window appears and disappears.
        WINDOW_PARAMS.windowAnimations = android.R.style.Animation_Toast;
    }

    /**
     * Method reapplies heads up view to current given notification
     * @param model NotificationModel of heads up notification
     * @param parent container view for heads up
     */
    public void reapplyHeadsUpView(NotificationModel model, View parent) {
        RemoteViews notificationView;
        // Same choice as in getHeadsUpView: the small content view when the preference asks for
        // it, otherwise the big view if present, otherwise the content view. Both places must stay
        // in sync so reapply targets the layout that was inflated.
        if (HeadsUpPrefsResolver.shouldUseSmallView()) {
            notificationView = model.getContentView();
        } else if (model.getBigContentView() != null) {
            notificationView = model.getBigContentView();
        } else {
            notificationView = model.getContentView();
        }

        // reapply writes the RemoteViews actions onto the views already inside parent instead of
        // inflating new ones. The background is then set again for the updated hierarchy.
        notificationView.reapply(mContext, parent);
        mBackgroundHelper.applyNotificationBackground(parent, model);
    }

    float getAlpha() {
        // The preference is a percentage, so 80 becomes 0.8f. The float literal avoids integer
        // division.
        return HeadsUpPrefsResolver.getDefaultAlpha() / 100F;
    }

    public View getHeadsUpView(NotificationModel model) {
        // Create background holder
        LinearLayout root = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 4 dp top margin separates the heads-up from the top of the window.
        layoutParams.setMargins(0, ScreenUtils.dipToPixels(mContext, 4f), 0, 0);
        root.setLayoutParams(layoutParams);
        root.requestLayout();

        // Create this view's custom subcontainer
        // for proper handling of overlay view over notification's background
        final NotificationContainer container = new NotificationContainer(mContext);
        container.setHeadsUpTag(model.getHeadsUpTag());

        // One listener instance serves the container and every GestureDelegator created in the
        // loop below. A swipe that starts on a clickable child therefore moves and dismisses the
        // whole container.
        GestureListener gestureListener = new GestureListener(container, model);
        // Choose which view to show
        RemoteViews notificationView;
        if (HeadsUpPrefsResolver.shouldUseSmallView()) {
            notificationView = model.getContentView();
        } else if (model.getBigContentView() != null) {
            notificationView = model.getBigContentView();
        } else {
            notificationView = model.getContentView();
        }

        // Inflate the remote views into the container
        View view = notificationView.apply(mContext, container);

        // Tricky part!
        List<View> allViews = ViewHierarchyHelper.flattenViewsHierarchy(view);
        // Walks every view of the inflated hierarchy, not only direct children, looking for click
        // listeners set by the RemoteViews.
        for (View v : allViews) {
            // Searches for view.OnClickListener
            View.OnClickListener l = mOnClickListenerExtractor.getOnClickListener(v);
            // The native listener is cleared so the view's own click handling cannot fire outside
            // the gesture logic. The GestureDelegator calls it on a single tap instead, and
            // forwards every other gesture to gestureListener.
            if (l != null) {
                // Looks like our view has it
                // disable it
                v.setOnClickListener(null);
                // and apply custom touch listener which delegates gestures
                GestureDelegator gestureDelegator = new GestureDelegator(v, l, gestureListener);
                GestureTouchListener gestureTouchListener =
                        new GestureTouchListener(mContext, gestureDelegator);
                v.setOnTouchListener(gestureTouchListener);
            }
        }

        // Records which layout resource the container holds.
        container.setBackingLayoutId(notificationView.getLayoutId());

        // Compose everything in linear layouts
        container.addView(view);
        container.setOnGestureListener(gestureListener);
        // Copy layout params to preserve original layout behavior
        ViewGroup.LayoutParams params = view.getLayoutParams();
        root.addView(container);
        // This constructor copies only width and height from the inflated view's params. The left
        // and right margins are then replaced by MARGIN_PX.
        ViewGroup.MarginLayoutParams containerParams = new LinearLayout.LayoutParams(params);
        containerParams.leftMargin = MARGIN_PX;
        containerParams.rightMargin = MARGIN_PX;
        container.setLayoutParams(containerParams);
        // Set configured alpha for notification view
        container.setAlpha(getAlpha());

        // Set suitable background
        mBackgroundHelper.applyNotificationBackground(container, model);
        // Called last, after content, layout params, alpha and background have been set on the
        // container.
        container.attachOverlay();

        return root;
    }

    public WindowManager.LayoutParams getHeadsUpViewLayoutParams() {
        // y is recomputed on every call, so a changed offset preference applies the next time the
        // window is laid out. The same shared WINDOW_PARAMS object is mutated and returned each
        // time.
        float offset = -((float)(HeadsUpPrefsResolver.getOffset() - 50) / 100);
        WINDOW_PARAMS.y = (int) (offset * ScreenUtils.getHeightPx(mContext));
        return WINDOW_PARAMS;
    }

    /**
     * Per-heads-up gesture state. The notification data needed for click and dismiss is copied
     * from the model when the listener is created.
     */
    private class GestureListener implements OnGestureListener2 {
        /**
         * Drag distance in pixels at which the content alpha reaches zero. For example, a 350 px
         * drag halves it.
         */
        private static final float ALPHA_DISTANCE = 700F;

        private float mDownX;
        /**
         * Target x of the dismiss animation. It is set only once a drag passes a quarter of the
         * screen width, as ±WIDTH.
         */
        private float mAnimateDismissTo = 0;
        /**
         * Updated on every scroll step from the sign of the drag, and compared with
         * DISMISS_DIRECTION when the animation ends.
         */
        private int mDirection = HeadsUpPrefsResolver.DIRECTION_LEFT;

        private final TimeInterpolator DECELERATE = new DecelerateInterpolator();
        private final Animator.AnimatorListener ANIM_LISTENER = new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator animator) {}
            @Override public void onAnimationRepeat(Animator animator) {}
            @Override public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // Take care of this model
                if (mDirection == DISMISS_DIRECTION && !mOngoing) {
                    // The notification itself is removed only for a swipe in the configured
                    // dismiss direction on a non-ongoing notification. Any other swipe just hides
                    // the heads-up and leaves the notification in place.
                    removeNotification(mPkg, mTag, mId, mKey, mHeadsUpTag);
                } else {
                    // Just hide heads up itself
                    removeHeadsUp(mHeadsUpTag);
                }
            }
        };

        private final NotificationContainer mView;
        private final int DISMISS_DIRECTION;

        // Notification related values
        private final PendingIntent mIntent;
        private final PendingIntent mRemoveIntent;
        private final String mPkg;
        private final int mId;
        private final String mKey;
        private final String mTag;
        private final boolean mDismissOnClick;
        private final boolean mOngoing;
        private final String mHeadsUpTag;


        /**
         * Screen width is read when the listener is created, not on each gesture.
         */
        private final int WIDTH = ScreenUtils.getWidthPx(mContext);

        GestureListener(NotificationContainer view, NotificationModel model) {
            mView = view;
            mIntent = model.getClickIntent();
            mRemoveIntent = model.getRemoveIntent();
            mPkg = model.getPackageName();
            mId = model.getId();
            mKey = model.getKey();
            mTag = model.getTag();
            mDismissOnClick = model.isDismissOnClick();
            mOngoing = model.isOngoing();
            mHeadsUpTag = model.getHeadsUpTag();

            // Read once here, so a changed dismiss-direction preference affects only heads-ups
            // built afterwards.
            DISMISS_DIRECTION = HeadsUpPrefsResolver.getDismissDirection();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Raw coordinates are screen based, so they do not shift as the view is translated.
            // Both this listener and GestureDelegator record the down position through this
            // method.
            mDownX = e.getRawX();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling velocity is ignored. Dismissal depends only on drag distance when the touch
            // ends.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Clear pressed state before showing the popup menu
            mView.setPressed(false);

            // Popup Menu
            PopupMenu popup = new PopupMenu(mContext, mView);
            // In the ignore mode the menu variant without the ignore action is shown.
            int appFilterMode = HeadsUpPrefsResolver.getAppFilteringMode();
            // In ignore filtering mode the menu without the "don't show" action is inflated.
            popup.inflate
            (
            appFilterMode != HeadsUpPrefsResolver.MODE_IGNORE
            ? R.menu.notification_menu
            : R.menu.notification_menu_without_not_show
            );

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_ignore:
                            // Stop showing heads up for this package
                            switch (HeadsUpPrefsResolver.getAppFilteringMode()) {
                                case HeadsUpPrefsResolver.MODE_WHITELIST:
                                    HeadsUpPrefsEditor.removeFromWhitelist(mPkg);
                                    break;
                                case HeadsUpPrefsResolver.MODE_BLACKLIST:
                                    HeadsUpPrefsEditor.addToBlacklist(mPkg);
                                    break;
                            }
                            return true;

                        case R.id.action_info:
                            // Opens the app's details screen and then hides only the heads-up,
                            // leaving the notification.
                            startApplicationDetailsActivity(mPkg);
                            removeHeadsUp(mHeadsUpTag);
                            return true;

                        default:
                            return false;
                    }
                }
            });
            popup.show();
        }

        private void startApplicationDetailsActivity(String pkg) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", pkg, null));
            // resolveActivity pins the intent to the activity that handles the details-settings
            // action on this device.
            intent.setComponent(intent.resolveActivity(mContext.getPackageManager()));
            // NEW_TASK lets startActivity run from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mView.isPressed()) {
                mView.setPressed(false);
            }

            // totalTranslation is measured from the gesture's first event and drives position and
            // direction. currentTranslation is measured from the last onDown and drives the fade.
            float totalTranslation = e2.getRawX() - e1.getRawX();
            float currentTranslation = e2.getRawX() - mDownX;
            float absTotalTranslation = Math.abs(currentTranslation);

            // A drag of exactly 0 counts as leftward.
            mDirection = totalTranslation > 0 ? HeadsUpPrefsResolver.DIRECTION_RIGHT : HeadsUpPrefsResolver.DIRECTION_LEFT;

            // With WIDTH 1080 the threshold is 270 (integer division). A 300 px drag to the right
            // targets x 1080 for dismissal. Dragging back to 200 px restores return-to-origin,
            // though mAnimateDismissTo keeps 1080.
            if (Math.abs(totalTranslation) > WIDTH / 4) {
                mView.setShouldReturnToOriginalPosition(false);
                mAnimateDismissTo = Math.signum(totalTranslation) * WIDTH;
            } else {
                mView.setShouldReturnToOriginalPosition(true);
            }

            mView.setTranslationX(totalTranslation);

            // Worked example with a configured alpha of 0.8: a 350 px drag gives a modifier of
            // 0.5, so the content alpha and overlay alpha are both 0.4. From 700 px the modifier
            // clamps to 0, giving content alpha 0 and overlay alpha 0.8.
            float alphaModifier = Math.max(1f - absTotalTranslation / ALPHA_DISTANCE, 0f);
            // The colour overlay only shows when releasing would actually remove the notification:
            // it must not be ongoing and the swipe must be in the dismiss direction.
            mView.setEnableColorOverlay(!mOngoing && mDirection == DISMISS_DIRECTION);
            mView.setAlpha(alphaModifier * getAlpha());
            mView.setColorOverlayAlpha(getAlpha() * (1 - alphaModifier));

            // Returning false leaves the scroll unconsumed for GestureDetector; the drag has
            // already been applied above.
            return false;
        }

        @Override public void onShowPress(MotionEvent e) {
            // "Hold" the view
            mView.setPressed(true);
        }

        @Override
        public void onTouchEnd() {
            /**
             * Either return to original position
             * Or animate removing
             */
            mView.setPressed(false);

            // x() animates to an absolute position, so the container returns to its left margin
            // rather than to translation 0. The alpha goes back to the configured value and the
            // overlay fades out.
            if (mView.shouldReturnToOriginalPosition()) {
                mView
                        .animate()
                        .x(MARGIN_PX)
                        .setInterpolator(DECELERATE)
                        .alpha(getAlpha())
                        .withStartAction(new Runnable() {
                            @Override public void run() {
                                // Hide color overlay
                                mView.getColorOverlay().animate()
                                        .alpha(0F)
                                        .setInterpolator(DECELERATE)
                                        .start();
                            }
                        })
                        .start();
            } else {
                // The container slides to ±WIDTH while fading out. ANIM_LISTENER decides at the
                // end whether to remove the notification or only the heads-up.
                mView
                        .animate()
                        .x(mAnimateDismissTo)
                        .setInterpolator(DECELERATE)
                        .alpha(0F)
                        .setListener(ANIM_LISTENER)
                        .withStartAction(new Runnable() {
                            @Override public void run() {
                                // Show color overlay if swiped in dismiss direction
                                if (mDirection == DISMISS_DIRECTION) {
                                    mView.getColorOverlay().animate()
                                            .alpha(1F)
                                            .setInterpolator(DECELERATE)
                                            .start();
                                }
                            }
                        })
                        .start();
            }
        }

        private void removeNotification(String pkg, String tag, int id, String key,
                                        String headsUpTag) {
            Intent intent = NotificationDismissListener
                    .getIntentForNotificationDismiss(pkg, tag, id, key, headsUpTag);
            // The app's own delete intent is sent first, if it has one, and a cancelled intent is
            // ignored. The local dismissal broadcast is sent in either case.
            try {
                if (mRemoveIntent != null) {
                    mRemoveIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // Remove this heads up
        private void removeHeadsUp(String headsUpTag) {
            // Only the floating window is dismissed through this broadcast; the notification
            // stays.
            Intent intent = NotificationDismissListener.getIntentForHeadsUpDismiss(headsUpTag);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        private void onNotificationClicked() {
            // Send click intent
            if (mIntent != null) {
                // Ongoing notifications are never removed on click. Others are removed only when
                // the model says dismiss-on-click; otherwise the heads-up alone is hidden.
                if (mOngoing) {
                    // If ongoing - we will just remove floating message
                    removeHeadsUp(mHeadsUpTag);
                } else {
                    if (mDismissOnClick) {
                        // the ordinary notification - simple click behavior
                        removeNotification(mPkg, mTag, mId, mKey, mHeadsUpTag);
                    } else {
                        // If we can't just remove, we remove floating heads up window
                        removeHeadsUp(mHeadsUpTag);
                    }
                }

                // finally launch pending intent
                try {
                    // The click intent is sent after the dismissal broadcast. A cancelled intent
                    // is only logged.
                    mIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e("HeadsUp", "Failed to send click intent for notification from: "
                            + mPkg + " with id: " + mId);
                }
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The double-tap preference decides which gesture opens the notification: when it is
            // on, a double tap clicks and a single tap does nothing, and the reverse when it is
            // off.
            if (!HeadsUpPrefsResolver.shouldOpenOnDoubleTap()) {
                return true;
            } else {
                onNotificationClicked();
                return false;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (HeadsUpPrefsResolver.shouldOpenOnDoubleTap()) {
                return true;
            } else {
                onNotificationClicked();
                return false;
            }
        }
    }

    /**
     * Wraps a view's native {@link android.view.View.OnClickListener}:
     * single taps call the click listener, other gestures are forwarded to the delegate.
     * {@link android.view.View#setPressed(boolean)} is triggered too
     * so users can see what they press on
     */
    private static class GestureDelegator implements OnGestureListener2 {
        private final View.OnClickListener mListener;
        private final OnGestureListener2 mDelegate;
        private final View mView;

        GestureDelegator(View v,
                         View.OnClickListener l,
                         OnGestureListener2 delegate) {
            mDelegate = delegate;
            mListener = l;
            mView = v;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // The pressed state is shown on the clickable child. onDown is still forwarded so the
            // shared listener records the down position for drag fading.
            mView.setPressed(true);
            return mDelegate.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mDelegate.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mDelegate.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling is not a press, clear the pressed state
            mView.setPressed(false);
            return mDelegate.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {} // Can be ignored

        /**
         * Calls the view's own click listener whatever the double-tap preference. The tap is not
         * forwarded, so tapping a clickable child does not run the heads-up click logic.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mListener.onClick(mView);
            return true;
        }

        @Override
        public void onTouchEnd() {
            // Forwarded so that a swipe ending over a clickable child still snaps back or
            // dismisses the container.
            mDelegate.onTouchEnd();
            // Clear the pressed state when the touch ends
            mView.setPressed(false);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps on a clickable child are neither handled nor forwarded.
            return false;
        }
    }

    private static class GestureTouchListener implements View.OnTouchListener {
        private final GestureDetector mDetector;
        private final OnGestureListener2 mListener;

        GestureTouchListener(Context context, OnGestureListener2 l) {
            mDetector = new GestureDetector(context, l);
            mListener = l;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // GestureDetector has no callback for touch end, so report up and cancel here
            if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // The touch-end callback runs before the detector sees the up or cancel event, so
                // any tap callback from that event arrives after the release animation has
                // started.
                mListener.onTouchEnd();
            }

            return mDetector.onTouchEvent(motionEvent);
        }
    }
}
