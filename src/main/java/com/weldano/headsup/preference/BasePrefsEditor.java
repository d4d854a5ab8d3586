/*
 * Static write helpers over the app's default SharedPreferences, resolved from the global
 * application context. Each put opens an editor, writes one key, commits and returns commit's
 * success flag.
 */
package com.weldano.headsup.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldano.headsup.GlobalApplication;

import java.util.Set;

/**
 * Class to make the pref editing easier
 *
 */
abstract class BasePrefsEditor {

    /**
     * Filled on first use and then shared by every put in this class. It is separate from the
     * resolver's own cache.
     */
    private static SharedPreferences sPrefsCache;

    /**
     * Only the first call uses the context; later calls keep the stored instance.
     */
    private static void checkPrefsCache(Context context) {
        if (sPrefsCache == null) {
            sPrefsCache = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    static boolean putInt(String key, int value) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        // commit() writes synchronously and returns false when the write fails, unlike apply().
        return sPrefsCache.edit().putInt(key, value).commit();
    }

    static boolean putBoolean(String key, boolean value) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.edit().putBoolean(key, value).commit();
    }

    protected static boolean putFloat(String key, float value) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.edit().putFloat(key, value).commit();
    }

    protected static boolean putString(String key, String value) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.edit().putString(key, value).commit();
    }

    static boolean putLong(String key, long value) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.edit().putLong(key, value).commit();
    }

    /**
     * Callers pass a freshly built set, never one read back from the preferences.
     */
    static boolean putStringSet(String key, Set<String> values) {
        Context context = GlobalApplication.getGlobalContext();
        checkPrefsCache(context);
        return sPrefsCache.edit().putStringSet(key, values).commit();
    }
}
