/*
 * Reports whether the lock screen is currently showing, using the system KeyguardManager looked up
 * once at construction.
 */
package com.weldano.headsup.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardHelper {
    private final KeyguardManager mKeyguardManager;

    public KeyguardHelper(Context context) {
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public boolean isKeyguardActive() {
        return mKeyguardManager.isKeyguardLocked();
    }
}
