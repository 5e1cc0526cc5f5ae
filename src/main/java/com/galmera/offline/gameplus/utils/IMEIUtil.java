/*
 * Reads Settings.Secure.ANDROID_ID through the context's content resolver; no telephony identifier
 * is read.
 */
package com.galmera.offline.gameplus.utils;

import android.content.Context;
import android.provider.Settings;

public class IMEIUtil {

    /**
     * The device id that requests carry: the ANDROID_ID, or "" when the device has none.
     */
    public static String getDeviceIdAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null setting becomes empty text, so callers can concatenate the result without a null
        // check.
        return id == null ? "" : id;
    }
}
