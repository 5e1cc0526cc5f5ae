/*
 * Sends an HTTP POST of postStr and signStr through HttpConnecter.post on the calling thread and
 * keeps the reply in a field. It then queues the classification on the main looper. The
 * classification follows the GET rules: JSON is detected by its braces, normalized by
 * JsonUtils.bindDataToModel, judged by code and nextAction, and timed through
 * HttpUtil.reportTimeCost. Http.answered is checked on the main thread when each queued callback
 * runs, not when the network call ends.
 */
package com.galmera.offline.gameplus.utils.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galmera.offline.gameplus.utils.JsonUtils;
import com.galmera.offline.gameplus.utils.StringUtils;
import com.galmera.offline.gameplus.utils.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The http post request
 */
public class GLPostRequest implements Runnable {
    private static final String TAG = "GLPostRequest";
    private Map<String, String> headers;
    private String uri;

    private String postStr = "";//json/xml
    private String signStr = "";
    public final static String POST = "post";
    private String method = POST;

    private Context context = null;
    /**
     * The reply is kept in a field so the queued runnable can read it after run has returned; each
     * run overwrites it.
     */
    private Map<String, String> response = null;

    /**
     * @param context the android context
     * @param uri     the api uri
     */
    public GLPostRequest(Context context, String uri, String datacontent, String signcontent) {
        this.context = context;
        // This constructor starts with an empty header map, while the other uses the caller's map
        // as it is.
        this.headers = new HashMap<>();
        this.uri = uri;
        this.method = POST;
        this.postStr = datacontent;
        this.signStr = signcontent;
    }


    public GLPostRequest(Context context, Map<String, String> headers,
                         String uri, String datacontent, String signcontent) {
        this.context = context;
        this.headers = headers;
        this.uri = uri;
        this.method = POST;
        this.postStr = datacontent;
        this.signStr = signcontent;
    }


    protected void onSuccess(int code, Map<?, ?> body) {
    }

    protected void onFailure(Map<?, ?> body) {
    }

    /**
     * The request runs on the calling thread. Every callback is posted to the main looper, so it
     * fires on the UI thread after run returns. As in GET and PUT, a null response calls
     * onFailure.
     */
    @Override
    public void run() {
        // The start time is final so the queued runnable can capture it for the timing reports it
        // sends later.
        final long startTime = System.currentTimeMillis();
        try {
            response = HttpConnecter.post(headers, uri, postStr, signStr);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is timed at once on the calling thread; only the failure callback is
            // queued.
            HttpUtil.reportTimeCost(context, uri, "", startTime, "", -1);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (Http.answered(GLPostRequest.this)) {
                        return;
                    }
                    onFailure(null);
                }
            });

            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This check runs on the main thread when the posted task runs.
                if (Http.answered(GLPostRequest.this)) {
                    return;
                }
                if (response == null) {
                    HttpUtil.reportTimeCost(context, uri, "", startTime, "", -2);
                    onFailure(null);
                } else {
                    int code = 0;

                    String data = response.get("data");
                    String statusCode = response.get("statusCode");
                    if (data != null) {
                        // POST has no non-JSON mode, so any body that is not wrapped in braces
                        // fails with a null body and no timing report.
                        if (data.startsWith("{") && data.endsWith("}")) {
                            Map<?, ?> outdata = JsonUtils.bindDataToModel(data);
                            if (outdata == null) {
                                HttpUtil.reportTimeCost(context, uri, "", startTime, statusCode, -4);
                                onFailure(outdata);
                            } else {
                                String codeStr = ((String) outdata.get("code"));
                                String nextAction = (String) outdata.get("nextAction");
                                HttpUtil.reportTimeCost(context, uri, codeStr, startTime, statusCode, 0);
                                // A code other than "0" fails unless nextAction holds a value
                                // other than "0", as in GET.
                                if(!("0".equals(codeStr))){
                                    if("0".equals(nextAction) || StringUtils.isNull(nextAction))//no next action
                                    {
                                        onFailure(outdata);
                                        return;
                                    }
                                }
                                if (!StringUtils.isNull(codeStr)) {
                                    // A code that is not numeric but passes the nextAction rule
                                    // makes parseInt throw NumberFormatException inside the posted
                                    // runnable on the main thread.
                                    code = Integer.parseInt(codeStr);
                                }
                                onSuccess(code, outdata);
                            }
                        } else {
                            Log.warn(TAG, "response data is not json format.");
                            onFailure(null);
                        }
                    } else {
                        HttpUtil.reportTimeCost(context, uri, "", startTime, "", -3);
                        onFailure(null);
                    }
                }
            }
        });
    }
}
