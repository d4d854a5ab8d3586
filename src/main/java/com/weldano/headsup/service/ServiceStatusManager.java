package com.weldano.headsup.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Services record here whether they run, so the activity can read it. The state is kept in a
 * preferences file of its own, apart from the settings the services listen to.
 */
public class ServiceStatusManager {

    public enum ServiceType {
        NOTIFICATION_SERVICE,
        APP_BLACKLIST_SERVICE
    }

    private final SharedPreferences mPrefs;

    public ServiceStatusManager(Context context) {
        mPrefs = context.getSharedPreferences("headsup_service_status", Context.MODE_PRIVATE);
    }

    public void setServiceRunning(ServiceType type, boolean running) {
        // commit writes synchronously, so the state is on disk before this returns. The enum name
        // is the key, so renaming a constant loses its stored state.
        mPrefs.edit().putBoolean(type.name(), running).commit();
    }

    public boolean isServiceRunning(ServiceType type) {
        // A service never recorded reads as not running.
        return mPrefs.getBoolean(type.name(), false);
    }
}
