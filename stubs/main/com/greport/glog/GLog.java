/*
 * Stand-in for the analytics library's GLog: it does not send events anywhere, it logs each event
 * (android.util.Log, tag "GLog") with its params as JSON, so that a run shows what was reported.
 */
package com.greport.glog;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

public class GLog {
    public static void onEvent(Context context, String event, Map<String, Object> params) {
        android.util.Log.i("GLog", event + " " + new JSONObject(params));
    }
}
