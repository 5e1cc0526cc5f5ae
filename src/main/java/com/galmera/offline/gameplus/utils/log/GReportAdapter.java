/*
 * Sends every log message at or above its threshold to GReport as a "logReport" event, using the
 * tag as the event label and putting the message under a "data" parameter. The stored context is
 * passed on each GReport call.
 */
package com.galmera.offline.gameplus.utils.log;

import android.content.Context;

import com.greport.GReport;

import java.util.HashMap;
import java.util.Map;

public class GReportAdapter implements LogAdapter {

    private Context context;
    private int level;

    public GReportAdapter(Context context, int level) {
        this.context = context;
        this.level = level;
    }

    @Override
    public void log(int level, String tag, String message) {
        // The same inclusive threshold as the console adapter applies, and null messages are never
        // reported.
        if (null == message || level < this.level) {
            return;
        }

        Map<String, String> greport_params = new HashMap<>();
        greport_params.put("data", message);
        GReport.onEvent(context, "logReport", tag, greport_params);
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

}
