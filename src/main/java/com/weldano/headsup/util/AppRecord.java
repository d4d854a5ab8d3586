package com.weldano.headsup.util;

/**
 * One installed app in a list: its package and the label shown for it.
 */
public class AppRecord {
    /**
     * Both fields are public and mutable, and the comparator needs both to be non-null.
     */
    public String packageName;
    public String appName;

    public AppRecord(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }
}
