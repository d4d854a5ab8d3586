/*
 * Shares one BroadcastReceiver among any number of listeners. getInstance makes the single
 * instance on the application context, and listeners are kept in a list. startListening and
 * stopListening register and unregister the receiver at most once each, however often they are
 * called. Each broadcast is mapped by its action to one listener method and delivered to every
 * listener in the order they were added.
 */
package com.weldano.headsup.keyguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * One per process: turns the screen on, screen off and user present broadcasts into listener
 * calls. The broadcasts are only heard between startListening and stopListening.
 */
public class KeyguardEventNotifier {
    /**
     * Created lazily by the first getInstance call.
     */
    private static KeyguardEventNotifier sInstance;

    private final Context mContext;
    private final List<KeyguardEventListener> mListeners = new ArrayList<>();
    /**
     * Guards against double registration and against unregistering a receiver that is not
     * registered, which throws IllegalArgumentException.
     */
    private boolean mIsListening = false;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A copy, so a listener may add or remove listeners while being told
            for (KeyguardEventListener listener : new ArrayList<>(mListeners)) {
                // The action is checked for each listener; any other action calls no one.
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    listener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    listener.onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    listener.onScreenUnlocked();
                }
            }
        }
    };

    private KeyguardEventNotifier(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances. Only the first
     * caller's context is used, and later ones are ignored.
     */
    public static synchronized KeyguardEventNotifier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KeyguardEventNotifier(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * No duplicate check, so a listener added twice is called twice per event.
     */
    public void addOnKeyguardEventListener(KeyguardEventListener listener) {
        mListeners.add(listener);
    }

    /**
     * There is no way to remove a single listener, and clearing does not stop listening.
     */
    public void removeAllKeyguardEventListeners() {
        mListeners.clear();
    }

    public void startListening() {
        if (!mIsListening) {
            mIsListening = true;
            IntentFilter filter = new IntentFilter();
            // Screen on and off broadcasts reach only receivers registered at runtime, not ones
            // declared in the manifest.
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Registered on the application context, so the receiver stays registered until
            // stopListening.
            mContext.registerReceiver(mScreenReceiver, filter);
        }
    }

    public void stopListening() {
        if (mIsListening) {
            mIsListening = false;
            mContext.unregisterReceiver(mScreenReceiver);
        }
    }
}
