/*
 * Callbacks that KeyguardEventNotifier makes for screen on, screen off and unlock broadcasts.
 */
package com.weldano.headsup.keyguard;

public interface KeyguardEventListener {
    void onScreenOn();

    void onScreenOff();

    void onScreenUnlocked();
}
