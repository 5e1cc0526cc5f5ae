/*
 * Builds paths under the app's cache directory without touching the file system, so the returned
 * File may not exist yet.
 */
package com.galmera.offline.gameplus.utils;

import android.content.Context;

import java.io.File;

public class CacheDirectoryUtils {

    /**
     * The path named name in the app's cache directory. Nothing is created there.
     */
    public static File getCacheDirectory(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }
}
