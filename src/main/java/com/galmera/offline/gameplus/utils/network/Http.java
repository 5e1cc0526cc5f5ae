package com.galmera.offline.gameplus.utils.network;

import com.galmera.offline.gameplus.utils.EncoderUtil;
import com.galmera.offline.gameplus.utils.log.Log;

import java.util.Map;

public class Http {
    private static final String TAG = "Http";

    /** Timeouts in milliseconds of each connection that HttpConnecter opens */
    static int connectTimeout = 15000;
    static int readTimeout = 15000;

    public static void setTimeout(int connecttimeout, int readtimeout) {
        connectTimeout = connecttimeout;
        readTimeout = readtimeout;
    }

    /**
     * Requests are not tagged with the object that started them, so there is none to find and
     * stop: the call is only logged, and the requests run on.
     */
    public static void cancel(Object obj) {
        Log.debug(TAG, "cancel: no request is tagged with " + obj);
    }

    /**
     * "key=value&..." in the map's order, each value URL-encoded.
     */
    public static String getHttpPostStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(EncoderUtil.encode(entry.getValue() == null ? "" : entry.getValue()));
        }
        return sb.toString();
    }
}
