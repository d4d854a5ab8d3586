/*
 * Typed setters for the heads-up settings, one preference key each. These keys must match the ones
 * HeadsUpPrefsResolver reads. The list helpers read the current set through the resolver, copy it
 * into a new HashSet, change the copy and store it. Most of them return false without writing when
 * the package is already in the wanted state.
 */
package com.weldano.headsup.preference;

import com.weldano.headsup.util.SimpleTime;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for saving HeadsUp preferences
 *
 */
public class HeadsUpPrefsEditor extends BasePrefsEditor {

    public static boolean saveShouldOpenOnDoubleTap(boolean shouldOpen) {
        return putBoolean("headsup_open_on_double_tap", shouldOpen);
    }

    public static boolean saveShouldShowOngoing(boolean showOngoing) {
        return putBoolean("headsup_show_ongoing", showOngoing);
    }

    /**
     * Stored as given; the resolver falls back to 70 when the key is unset.
     */
    public static boolean saveOffset(int offset) {
        return putInt("headsup_y_offset", offset);
    }

    public static boolean saveDefaultAlpha(int alpha) {
        return putInt("headsup_default_alpha", alpha);
    }

    /**
     * Returns false without writing if the package is already listed; otherwise it returns the
     * commit result.
     */
    public static boolean addToWhitelist(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNotificationsWhitelist();
        boolean shouldSave = true;
        if (set.contains(pkg)) {
            shouldSave = false;
        } else {
            // Copying is required because the set read from preferences must not be modified in
            // place.
            Set<String> newSet = new HashSet<String>();
            newSet.addAll(set);
            newSet.add(pkg);
            shouldSave = putStringSet("headsup_whitelist", newSet);
        }
        return shouldSave;
    }

    /**
     * Returns false without writing if the package is not listed; otherwise it returns the commit
     * result.
     */
    public static boolean removeFromWhitelist(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNotificationsWhitelist();
        boolean shouldSave = true;
        if (!set.contains(pkg)) {
            shouldSave = false;
        } else {
            Set<String> newSet = new HashSet<String>();
            newSet.addAll(set);
            newSet.remove(pkg);
            shouldSave = putStringSet("headsup_whitelist", newSet);
        }
        return shouldSave;
    }

    /**
     * Same add pattern as the whitelist, on the lockscreen whitelist key.
     */
    public static boolean addToLockscreenWhitelist(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNotificationsLockscreenWhitelist();
        boolean shouldSave = true;
        if (set.contains(pkg)) {
            shouldSave = false;
        } else {
            Set<String> newSet = new HashSet<String>();
            newSet.addAll(set);
            newSet.add(pkg);
            shouldSave = putStringSet("headsup_whitelist_lockscreen", newSet);
        }
        return shouldSave;
    }

    public static boolean removeFromLockscreenWhitelist(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNotificationsLockscreenWhitelist();
        boolean shouldSave = true;
        if (!set.contains(pkg)) {
            shouldSave = false;
        } else {
            Set<String> newSet = new HashSet<String>();
            newSet.addAll(set);
            newSet.remove(pkg);
            shouldSave = putStringSet("headsup_whitelist_lockscreen", newSet);
        }
        return shouldSave;
    }

    /**
     * Same add pattern, on the blacklist key that the blacklist checkbox drives.
     */
    public static boolean addToBlacklist(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNotificationsBlacklist();
        boolean shouldSave = true;
        if (set.contains(pkg)) {
            shouldSave = false;
        } else {
            Set<String> newSet = new HashSet<String>();
            newSet.addAll(set);
            newSet.add(pkg);
            shouldSave = putStringSet("headsup_blacklist", newSet);
        }
        return shouldSave;
    }

    public static boolean removeFromBlacklist(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNotificationsBlacklist();
        boolean shouldSave = true;
        if (!set.contains(pkg)) {
            shouldSave = false;
        } else {
            Set<String> newSet = new HashSet<String>();
            newSet.addAll(set);
            newSet.remove(pkg);
            shouldSave = putStringSet("headsup_blacklist", newSet);
        }
        return shouldSave;
    }

    /**
     * Same add pattern, on the lockscreen blacklist key.
     */
    public static boolean addToLockscreenBlacklist(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNotificationsLockscreenBlacklist();
        boolean shouldSave = true;
        if (set.contains(pkg)) {
            shouldSave = false;
        } else {
            Set<String> newSet = new HashSet<String>();
            newSet.addAll(set);
            newSet.add(pkg);
            shouldSave = putStringSet("headsup_blacklist_lockscreen", newSet);
        }
        return shouldSave;
    }

    /**
     * Unlike the other list helpers, it always writes, even when the package is already present,
     * and returns the commit result.
     */
    public static boolean addToNoHeadsUpAppsList(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNoHeadsUpAppsList();
        boolean shouldSave = true;
        Set<String> newSet = new HashSet<String>();
        newSet.addAll(set);
        newSet.add(pkg);
        shouldSave = putStringSet("headsup_no_headsup_apps_list", newSet);
        return shouldSave;
    }

    /**
     * Always writes, even when the package is absent, and returns the commit result.
     */
    public static boolean removeFromNoHeadsUpAppsList(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNoHeadsUpAppsList();
        boolean shouldSave = true;
        Set<String> newSet = new HashSet<String>();
        newSet.addAll(set);
        newSet.remove(pkg);
        shouldSave = putStringSet("headsup_no_headsup_apps_list", newSet);
        return shouldSave;
    }

    /**
     * Same remove pattern, on the lockscreen blacklist key.
     */
    public static boolean removeFromLockscreenBlacklist(String pkg) {
        Set<String> set = HeadsUpPrefsResolver.getNotificationsLockscreenBlacklist();
        boolean shouldSave = true;
        if (!set.contains(pkg)) {
            shouldSave = false;
        } else {
            Set<String> newSet = new HashSet<String>();
            newSet.addAll(set);
            newSet.remove(pkg);
            shouldSave = putStringSet("headsup_blacklist_lockscreen", newSet);
        }
        return shouldSave;
    }

    /**
     * Only the mode constants of HeadsUpPrefsResolver are stored; any other value throws before
     * anything is written.
     */
    public static boolean saveAppFilteringMode(int mode) {
        switch (mode) {
        case HeadsUpPrefsResolver.MODE_IGNORE:
            // fall-through
        case HeadsUpPrefsResolver.MODE_WHITELIST:
            // fall-through
        case HeadsUpPrefsResolver.MODE_BLACKLIST:
            return putInt("headsup_filtering_mode", mode);
        }
        throw new RuntimeException("Invalid app filtering mode");
    }

    public static boolean saveLockscreenHeadsUpEnabled(boolean enable) {
        // Read back by the resolver as the master lockscreen switch, which defaults to on.
        return putBoolean("headsup_lockscreen_master", enable);
    }

    public static boolean saveShouldUseSmallView(boolean useSmallView) {
        return putBoolean("headsup_use_small_view", useSmallView);
    }

    /**
     * Stored as given; the resolver's default is 1.
     */
    public static boolean saveMaxNotifications(int maximumNotifications) {
        return putInt("headsup_max_notifications", maximumNotifications);
    }

    public static boolean saveNoHeadsUpServiceEnabled(boolean enable) {
        return putBoolean("headsup_no_headsup_service_enabled", enable);
    }

    /**
     * Stored as given; the resolver reads it against DIRECTION_LEFT (0) and DIRECTION_RIGHT (1).
     */
    public static boolean saveDismissDirection(int direction) {
        return putInt("headsup_dismiss_direction", direction);
    }

    /**
     * Minute and hour are two separate commits. The non-short-circuit &= still runs the hour write
     * after a failed minute write, and the result is true only if both succeed.
     */
    public static boolean saveStartQuietHoursTime(SimpleTime startTime) {
        boolean success;
        success = putInt("headsup_quiet_hours_start_minute", startTime.getMinute());
        success &= putInt("headsup_quiet_hours_start_hour", startTime.getHour());
        return success;
    }

    /**
     * Same two-commit pattern as the start time, on the end-time keys.
     */
    public static boolean saveEndQuietHoursTime(SimpleTime endTime) {
        boolean success;
        success = putInt("headsup_quiet_hours_end_minute", endTime.getMinute());
        success &= putInt("headsup_quiet_hours_end_hour", endTime.getHour());
        return success;
    }

    public static boolean saveQuietHoursEnabled(boolean enableQuietHours) {
        return putBoolean("headsup_enable_quiet_hours", enableQuietHours);
    }

    public static boolean saveEnableAutoDismiss(boolean enableAutoDismiss) {
        return putBoolean("headsup_auto_dismiss_heads_up", enableAutoDismiss);
    }

    public static boolean saveAutoDismissTime(long dismissTime) {
        // Stored as given; the resolver's default is 10 * 1000 = 10000.
        return putLong("headsup_auto_dismiss_heads_up_time", dismissTime);
    }
}
