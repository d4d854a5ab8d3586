package com.weldano.headsup.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A gesture listener that also hears double taps and the end of every touch (up or cancel), which
 * GestureDetector alone does not report.
 */
public interface OnGestureListener2 extends GestureDetector.OnGestureListener {
    boolean onDoubleTap(MotionEvent e);

    /**
     * NotificationContainer calls this before the detector handles the up or cancel.
     */
    void onTouchEnd();
}
