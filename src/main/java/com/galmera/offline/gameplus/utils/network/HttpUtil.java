/*
 * Reports the timing of each request as one debug log line.
 */
package com.galmera.offline.gameplus.utils.network;

import android.content.Context;

import com.galmera.offline.gameplus.utils.log.Log;

public class HttpUtil {
    private static final String TAG = "HttpUtil";

    /**
     * Logs how long a request took. result is 0 when a body came back, or the request
     * classes' negative codes: -1 exception, -2 no response, -3 no data, -4 unparsable JSON.
     */
    public static void reportTimeCost(Context context, String url, String code, long startTime, String statusCode, int result) {
        // cost runs from startTime to now, so startTime must be a System.currentTimeMillis reading
        // taken before the request; a start of 1000 and a now of 1250 log cost=250ms.
        Log.debug(TAG, "url=" + url + ", code=" + code + ", statusCode=" + statusCode + ", result=" + result
                + ", cost=" + (System.currentTimeMillis() - startTime) + "ms");
    }
}
