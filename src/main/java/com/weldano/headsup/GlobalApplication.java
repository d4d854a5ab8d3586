/*
 * Keeps a static handle to the application context, set in onCreate, so code without its own
 * Context can reach it. On the first start it also seeds the default shared preferences with an
 * empty lock-screen blacklist and the build's version code.
 */
package com.weldano.headsup;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;

public class GlobalApplication extends Application {
    public static final String TAG = "HeadsUp";
    private static Context sGlobalContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sGlobalContext = this;
        ensureSharedPreferencesValidity();
    }

    public static Context getGlobalContext() {
        return sGlobalContext;
    }

    private void ensureSharedPreferencesValidity(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // getInt returns 0 only when no version was ever stored, which marks the first start; any
        // stored value skips the seeding.
        int currentVersion = prefs.getInt("headsup_version", 0);
        if(currentVersion == 0){
            //0 - default value, first application start
            prefs.edit().putStringSet("headsup_blacklist_lockscreen", new HashSet<String>()).commit();
            // Written after the blacklist, so every later start reads a non-zero version and
            // leaves the saved set alone.
            prefs.edit().putInt("headsup_version", BuildConfig.VERSION_CODE).commit();
        }
    }
}
