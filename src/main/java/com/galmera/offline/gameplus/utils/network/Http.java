/*
 * Shared HTTP state and helpers: timeouts that HttpConnecter reads for each connection it opens, a
 * registry that ties in-flight requests to the obj that started them so that obj's requests can be
 * cancelled, and form-body encoding. The registry expects track before a request runs and answered
 * when it returns; cancel may come at any time in between.
 */
package com.galmera.offline.gameplus.utils.network;

import com.galmera.offline.gameplus.utils.EncoderUtil;
import com.galmera.offline.gameplus.utils.log.Log;

import java.util.HashMap;
import java.util.Map;

public class Http {
    private static final String TAG = "Http";

    /** Timeouts in milliseconds of each connection that HttpConnecter opens */
    static int connectTimeout = 15000;
    static int readTimeout = 15000;

    /**
     * Applies only to connections opened after the call.
     */
    public static void setTimeout(int connecttimeout, int readtimeout) {
        connectTimeout = connecttimeout;
        readTimeout = readtimeout;
    }

    /** The obj of each request that has not answered yet, or CANCELLED once its obj is cancelled */
    private static final Map<Object, Object> pending = new HashMap<>();
    private static final Object CANCELLED = new Object();

    /** Tags a request with the obj that started it; a null obj tags nothing. */
    public static synchronized void track(Object obj, Object request) {
        if (obj != null) {
            // The map is keyed by request, so tracking the same request twice keeps only the later
            // obj.
            pending.put(request, obj);
        }
    }

    /** Forgets the request as it answers; true if it was cancelled and must give no callback. */
    public static synchronized boolean answered(Object request) {
        // A request that was never tracked, or was already answered, gives false, because remove
        // then returns null.
        return pending.remove(request) == CANCELLED;
    }

    /** Marks every not-yet-answered request of obj cancelled. */
    public static synchronized void cancel(Object obj) {
        Log.debug(TAG, "cancel " + obj);
        // Cancelling only marks entries; the requests keep running and learn at answered that
        // their callback must be dropped.
        for (Map.Entry<Object, Object> entry : pending.entrySet()) {
            if (entry.getValue().equals(obj)) {
                entry.setValue(CANCELLED);
            }
        }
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
            // Keys are not encoded and a null value is sent as empty text, so {a="x y", b=null}
            // gives a=x+y&b=.
            sb.append(entry.getKey()).append("=").append(EncoderUtil.encode(entry.getValue() == null ? "" : entry.getValue()));
        }
        return sb.toString();
    }
}
