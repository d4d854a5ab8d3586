/*
 * Watches the app's default shared preferences and turns changes to known keys into one of four
 * callbacks on the listener; every other key is ignored. startListening and stopListening may each
 * be called repeatedly. mIsListening lets only the first call after a state change register or
 * unregister, so the listener is never added twice or removed when absent.
 */
package com.weldano.headsup.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context mContext;
    private OnPreferenceUpdateListener mUpdateListener;
    private boolean mIsListening = false;

    public SettingsUpdater(Context context, OnPreferenceUpdateListener updateListener) {
        mContext = context;
        mUpdateListener = updateListener;
    }

    public void startListening() {
        if (!mIsListening) {
            mIsListening = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // SharedPreferences holds registered listeners only weakly, so the owner must keep a
            // strong reference to this object while it is listening.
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
        // The five filtering keys fall through to one callback, since any of them can change which
        // notifications pass or how they are flagged on the lockscreen.
        switch (key) {
            case "headsup_lockscreen_master":
                if (mUpdateListener != null) mUpdateListener.onShowOnLockscreenPreferenceUpdated();
                break;
            case "headsup_show_ongoing":
                if (mUpdateListener != null) mUpdateListener.onIgnoreOngoingPreferenceUpdated();
                break;
            case "headsup_filtering_mode":
            case "headsup_blacklist":
            case "headsup_whitelist":
            case "headsup_blacklist_lockscreen":
            case "headsup_whitelist_lockscreen":
                if (mUpdateListener != null) mUpdateListener.onFilteringRulesUpdated();
                break;
            case "headsup_max_notifications":
                if (mUpdateListener != null) mUpdateListener.onNotificationCountPreferenceUpdated();
                break;
        }
    }

    /**
     * This interface allows NotificationServiceCore to React to various preference changes
     */
    public interface OnPreferenceUpdateListener {
        void onShowOnLockscreenPreferenceUpdated();
        void onIgnoreOngoingPreferenceUpdated();
        void onNotificationCountPreferenceUpdated();
        void onFilteringRulesUpdated();
    }
}
