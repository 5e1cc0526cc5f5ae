/*
 * Reads channel values from the application's manifest meta-data. The channel getters use the
 * context that init stores, so init must run before them; getApkVersionCode takes its own context
 * instead.
 */
package com.galmera.offline.gameplus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestUtil {
    private static Context context;

    /**
     * Keeps the app's context for the channel calls.
     */
    public static void init(Context ctx) {
        // Only the application context is kept, so an Activity passed in is not held for the life
        // of the process.
        context = ctx.getApplicationContext();
    }

    /**
     * The manifest's meta-data value under key as text, or "" when there is none.
     */
    private static String getMetaData(String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Values are read with get and toString, so a numeric entry such as 1001 comes back as
            // "1001"; a missing bundle or key gives "".
            Object value = appInfo.metaData == null ? null : appInfo.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getApplicationSuperChannel() {
        return getMetaData("SUPER_CHANNEL");
    }

    /**
     * The sub channel: the APPLICATION_CHANNEL entry that the share library reads too.
     */
    public static String getApplicationChannel() {
        return getMetaData("APPLICATION_CHANNEL");
    }

    /**
     * The app's versionCode as text, or "" when the package can't be read.
     */
    public static String getApkVersionCode(Context context) {
        try {
            // A package with versionCode 12 gives "12".
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
