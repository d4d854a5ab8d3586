/*
 * Blocks all touch handling on the pager and, at construction, swaps ViewPager's private scroller
 * for one that multiplies every smooth-scroll duration by a factor held in mScroller. The factor
 * starts at 1 and changes only through setScrollDurationFactor, which has no effect if the swap
 * failed.
 */
package com.weldano.headsup.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that ignores swipes: pages change only through setCurrentItem. Its smooth scroll
 * can be stretched with setScrollDurationFactor, which swaps in a scroller of its own.
 */
public class NonSwipeableViewPager extends ViewPager {
    private static final String TAG = "HeadsUpViewPager";

    /**
     * Null when reflection failed; otherwise the scroller ViewPager now scrolls with.
     */
    private ScaledDurationScroller mScroller;

    public NonSwipeableViewPager(Context context) {
        super(context);
        initScroller();
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    private void initScroller() {
        // ViewPager keeps its scroller and interpolator private, so both are reached by reflection
        try {
            // Static field, hence get(null) below; the pager's own curve is reused so only the
            // timing changes.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            mScroller = new ScaledDurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, mScroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A failure before the swap leaves mScroller null and the default timing in place.
            Log.e(TAG, "Can't replace the scroller, the scroll duration stays as it is", e);
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        if (mScroller != null) {
            mScroller.mScrollFactor = scrollFactor;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting keeps touches going to the page's own children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private static class ScaledDurationScroller extends Scroller {
        private double mScrollFactor = 1;

        ScaledDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // 600 ms with a factor of 2.5 becomes 1500 ms; the cast truncates, so 333 × 0.3 gives
            // 99.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
