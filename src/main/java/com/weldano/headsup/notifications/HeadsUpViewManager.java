/*
 * Keeps one flag for whether a heads-up view is added to the WindowManager, and guards add, update
 * and remove on it. A second attach, an update before attaching, or a repeated detach each return
 * false without touching the window manager. The passed view is not checked against the one
 * actually attached.
 */
package com.weldano.headsup.notifications;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

class HeadsUpViewManager {
    private WindowManager mWindowManager;
    private boolean mAttached = false;

    HeadsUpViewManager(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    boolean attachView(View v, WindowManager.LayoutParams params) {
        if (mAttached) {
            return false;
        } else {
            mAttached = true;
            mWindowManager.addView(v, params);
            return true;
        }
    }

    boolean updateView(View v, WindowManager.LayoutParams params) {
        if (!mAttached) {
            return false;
        } else {
            mWindowManager.updateViewLayout(v, params);
            return true;
        }
    }

    boolean detachView(View v) {
        if (mAttached) {
            mAttached = false;
            mWindowManager.removeView(v);
            return true;
        } else {
            return false;
        }
    }

    protected boolean isAttached() {
        return mAttached;
    }
}
