/*
 * Read side of the heads-up settings. Each getter reads the key that HeadsUpPrefsEditor writes and
 * supplies a default when the key is unset. The filtering mode defaults to blacklist, the
 * lockscreen master switch to on, and quiet hours to 22:00 through 7:00. The list getters share
 * one empty set as their default.
 */
package com.weldano.headsup.preference;

import com.weldano.headsup.util.SimpleTime;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for retrieving HeadsUp preferences
 *
 */
public class HeadsUpPrefsResolver extends BasePrefsResolver {

    /**
     * Returned to callers whenever a list key is unset, so callers must not add to it; the editor
     * copies before changing.
     */
    private static final Set<String> EMPTY_SET = new HashSet<String>();

    /**
     * Values accepted by saveAppFilteringMode; 2 is the default mode.
     */
    public static final int MODE_IGNORE = 0;
    public static final int MODE_WHITELIST = 1;
    public static final int MODE_BLACKLIST = 2;

    /**
     * Values read by getDismissDirection, where left is the default.
     */
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public static boolean shouldOpenOnDoubleTap() {
        return getBoolean("headsup_open_on_double_tap", false);
    }

    public static Set<String> getNotificationsWhitelist() {
        return getStringSet("headsup_whitelist", EMPTY_SET);
    }

    public static Set<String> getNotificationsLockscreenWhitelist() {
        return getStringSet("headsup_whitelist_lockscreen", EMPTY_SET);
    }

    public static Set<String> getNotificationsBlacklist() {
        return getStringSet("headsup_blacklist", EMPTY_SET);
    }

    public static Set<String> getNotificationsLockscreenBlacklist() {
        return getStringSet("headsup_blacklist_lockscreen", EMPTY_SET);
    }

    public static boolean shouldShowOngoing() {
        return getBoolean("headsup_show_ongoing", false);
    }

    public static int getOffset() {
        return getInt("headsup_y_offset", 70);
    }

    public static int getDefaultAlpha() {
        return getInt("headsup_default_alpha", 100);
    }

    /**
     * Reads the same key as getNotificationsWhitelist and tests membership; a missing key yields
     * false.
     */
    public static boolean isInWhitelist(String pkg) {
        return getStringSet("headsup_whitelist", EMPTY_SET).contains(pkg);
    }

    public static boolean isInLockscreenWhitelist(String pkg) {
        return getStringSet("headsup_whitelist_lockscreen", EMPTY_SET).contains(pkg);
    }

    public static boolean isInBlacklist(String pkg) {
        return getStringSet("headsup_blacklist", EMPTY_SET).contains(pkg);
    }

    public static boolean isInLockscreenBlacklist(String pkg) {
        return getStringSet("headsup_blacklist_lockscreen", EMPTY_SET).contains(pkg);
    }

    public static int getAppFilteringMode() {
        // Returns MODE_BLACKLIST (2) until a mode has been saved.
        return getInt("headsup_filtering_mode", MODE_BLACKLIST);
    }

    public static boolean isLockscreenHeadsUpEnabled() {
        return getBoolean("headsup_lockscreen_master", true);
    }

    public static boolean shouldUseSmallView() {
        return getBoolean("headsup_use_small_view", false);
    }

    public static Set<String> getNoHeadsUpAppsList() {
        return getStringSet("headsup_no_headsup_apps_list", EMPTY_SET);
    }

    public static boolean isInNoHeadsUpInAppList(String appPackage) {
        return getNoHeadsUpAppsList().contains(appPackage);
    }

    public static int getMaxNotifications() {
        return getInt("headsup_max_notifications", 1);
    }

    public static boolean isNoHeadsUpServiceEnabled() {
        return getBoolean("headsup_no_headsup_service_enabled", false);
    }

    public static int getDismissDirection() {
        return getInt("headsup_dismiss_direction", DIRECTION_LEFT);
    }

    public static SimpleTime getStartQuietHoursTime() {
        // Hour and minute come from separate keys, each with its own default, so an unset start
        // time gives 22:00.
        int hours = getInt("headsup_quiet_hours_start_hour", 22);
        int minutes = getInt("headsup_quiet_hours_start_minute", 0);
        return new SimpleTime(hours, minutes);
    }

    public static SimpleTime getEndQuietHoursTime() {
        // An unset end time gives 07:00.
        int hours = getInt("headsup_quiet_hours_end_hour", 7);
        int minutes = getInt("headsup_quiet_hours_end_minute", 0);
        return new SimpleTime(hours, minutes);
    }

    public static boolean isQuietHoursEnabled() {
        return getBoolean("headsup_enable_quiet_hours", false);
    }

    public static boolean isAutoDismissEnabled() {
        return getBoolean("headsup_auto_dismiss_heads_up", false);
    }

    public static long getAutoDismissTime() {
        // 10 * 1000 = 10000 when unset.
        return getLong("headsup_auto_dismiss_heads_up_time", 10 * 1000);
    }
}
