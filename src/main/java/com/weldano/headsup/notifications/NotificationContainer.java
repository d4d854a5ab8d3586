/*
 * A FrameLayout that carries one heads-up's tag and backing layout id, sends its touches through a
 * GestureDetector to an OnGestureListener2, and holds a tinted overlay whose visibility and alpha
 * the caller controls. Until setOnGestureListener is called, touches get plain FrameLayout
 * handling. The overlay starts fully transparent and becomes a child only through attachOverlay,
 * which must come after the content views are added.
 */
package com.weldano.headsup.notifications;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.weldano.headsup.util.OnGestureListener2;

/**
 * Holds one heads-up's content. Its touches go to an OnGestureListener2, double taps included,
 * and a colour overlay above the content shows how near a swipe is to dismissing it.
 */
public class NotificationContainer extends FrameLayout {
    /**
     * Opaque colour; how see-through the overlay is comes only from the view alpha.
     */
    private static final int OVERLAY_COLOR = Color.rgb(0xE5, 0x39, 0x35);

    private String mHeadsUpTag;
    private int mBackingLayoutId;
    /**
     * Defaults to true. It is only stored and returned here; callers make the decision.
     */
    private boolean mShouldReturnToOriginalPosition = true;
    private final View mColorOverlay;
    private OnGestureListener2 mGestureListener;
    /**
     * Null until setOnGestureListener is called.
     */
    private GestureDetector mGestureDetector;

    public NotificationContainer(Context context) {
        super(context);
        mColorOverlay = new View(context);
        mColorOverlay.setBackgroundColor(OVERLAY_COLOR);
        mColorOverlay.setAlpha(0f);
    }

    public void setHeadsUpTag(String headsUpTag) {
        mHeadsUpTag = headsUpTag;
    }

    public String getHeadsUpTag() {
        return mHeadsUpTag;
    }

    public void setBackingLayoutId(int backingLayoutId) {
        mBackingLayoutId = backingLayoutId;
    }

    public int getBackingLayoutId() {
        return mBackingLayoutId;
    }

    /**
     * Each call builds a new detector, which replaces any earlier listener.
     */
    public void setOnGestureListener(final OnGestureListener2 listener) {
        mGestureListener = listener;
        mGestureDetector = new GestureDetector(getContext(), listener);
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Returning false means only double taps are forwarded from this listener; single
                // taps still reach the main listener through onSingleTapUp.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Events inside a double tap are not consumed here.
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener set, the FrameLayout default applies.
        if (mGestureDetector == null) {
            return super.onTouchEvent(event);
        }
        // GestureDetector has no callback for touch end, so report up and cancel here
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Runs before the detector sees the event, and on every up or cancel, including after
            // a double tap or a fling.
            mGestureListener.onTouchEnd();
        }
        // If this returns false for the down event, the rest of that gesture is not delivered to
        // this view.
        return mGestureDetector.onTouchEvent(event);
    }

    public void setShouldReturnToOriginalPosition(boolean shouldReturn) {
        mShouldReturnToOriginalPosition = shouldReturn;
    }

    public boolean shouldReturnToOriginalPosition() {
        return mShouldReturnToOriginalPosition;
    }

    /**
     * Puts the overlay above everything added so far, so it is called after the content.
     */
    public void attachOverlay() {
        // Removing first lets repeated calls move the overlay to the top instead of adding it
        // twice; removing a view that is not a child does nothing.
        removeView(mColorOverlay);
        // Match-parent size so the overlay covers the whole container.
        addView(mColorOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getColorOverlay() {
        return mColorOverlay;
    }

    public void setEnableColorOverlay(boolean enable) {
        // INVISIBLE keeps the overlay's place in the layout and leaves its alpha as it is.
        mColorOverlay.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void setColorOverlayAlpha(float alpha) {
        // 0 is clear and 1 is full colour; for example, 0.5 tints the content halfway.
        mColorOverlay.setAlpha(alpha);
    }
}
