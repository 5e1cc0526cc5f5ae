/*
 * Stand-in for the analytics library's GReport: it does not send events anywhere, it logs each
 * event (android.util.Log) so that a run shows what was reported.
 */
package com.greport;

import android.content.Context;

import java.util.Map;

public class GReport {
    public static void onEvent(Context context, String event, String label, Map<String, String> params) {
        android.util.Log.i("GReport", event + " [" + label + "] " + params);
    }
}
