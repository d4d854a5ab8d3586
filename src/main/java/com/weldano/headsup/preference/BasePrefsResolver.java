/*
 * Static read helpers over the app's default SharedPreferences, reached through the global
 * application context. Each getter returns the stored value, or the given default when the key is
 * absent.
 */
package com.weldano.headsup.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldano.headsup.GlobalApplication;

import java.util.Set;

/**
 * Class to make the pref resolution easier
 *
 */
abstract class BasePrefsResolver {

    /**
     * Filled on first use and then shared by every getter in this class.
     */
    private static SharedPreferences sPrefsCache;

    private static void checkPrefsCache(Context context) {
        if (sPrefsCache == null) {
            sPrefsCache = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Reading a key that was stored with another type throws ClassCastException instead of
     * returning the default.
     */
    static int getInt(String key, int defaultValue) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.getInt(key, defaultValue);
    }

    static boolean getBoolean(String key, boolean defaultValue) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.getBoolean(key, defaultValue);
    }

    protected static float getFloat(String key, float defaultValue) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.getFloat(key, defaultValue);
    }

    protected static String getString(String key, String defaultValue) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.getString(key, defaultValue);
    }

    static long getLong(String key, long defaultValue) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.getLong(key, defaultValue);
    }

    /**
     * The returned set must not be modified; writers build a new set instead.
     */
    static Set<String> getStringSet(String key, Set<String> defaultValue) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.getStringSet(key, defaultValue);
    }
}
