/*
 * Checks whether the app of a component is on the device by asking the package manager for that
 * package.
 */
package com.velrizo.gshare.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class GShareUtils {

    /**
     * Whether the component's app is installed. Only the package is looked up, so a component
     * with an empty class name asks for the app alone.
     */
    public static boolean isInstalled(Context context, ComponentName componentName) {
        try {
            // Flags 0 asks for no extra package details; only success or failure counts.
            context.getPackageManager().getPackageInfo(componentName.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package raises NameNotFoundException, which this check turns into false.
            return false;
        }
    }
}
