/*
 * Uses the same registration pattern as SettingsUpdater, but for the view's position and opacity
 * keys, each mapped to its own callback on the listener; other keys are ignored. Repeated start or
 * stop calls have no effect, because mIsListening gates registration.
 */
package com.weldano.headsup.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ViewSettingsUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context mContext;
    private OnViewPreferenceUpdateListener mUpdateListener;
    private boolean mIsListening = false;

    public ViewSettingsUpdater(Context context, OnViewPreferenceUpdateListener updateListener) {
        mContext = context;
        mUpdateListener = updateListener;
    }

    public void startListening() {
        if (!mIsListening) {
            mIsListening = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // SharedPreferences holds this listener only weakly, so the owner must keep this
            // object referenced while it is listening.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void stopListening() {
        if (mIsListening) {
            mIsListening = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null listener is allowed; matching changes are then read and dropped.
        switch (key) {
            case "headsup_y_offset":
                if (mUpdateListener != null) mUpdateListener.onPositionPreferenceUpdated();
                break;
            case "headsup_default_alpha":
                if (mUpdateListener != null) mUpdateListener.onOpacityPreferenceUpdated();
                break;
        }
    }

    /**
     * This interface allows listeners to react to heads-up view preference changes
     */
    public interface OnViewPreferenceUpdateListener {
        void onPositionPreferenceUpdated();
        void onOpacityPreferenceUpdated();
    }
}
