/*
 * Runs an HTTP PUT through HttpConnecter, uploading a file or an empty body, then sends the
 * outcome to onSuccess or onFailure on the calling thread with timing reported through
 * HttpUtil.reportTimeCost. When isjsondata is true, the body must be JSON wrapped in braces and is
 * judged by its code and nextAction as in GET. Otherwise the body is wrapped with the HTTP status,
 * and success depends on a "putflag" entry. Http.answered(this) is checked before each callback.
 */
package com.galmera.offline.gameplus.utils.network;

import android.content.Context;

import com.galmera.offline.gameplus.utils.JsonUtils;
import com.galmera.offline.gameplus.utils.StringUtils;
import com.galmera.offline.gameplus.utils.log.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The http put request
 */
public class GLPutRequest implements Runnable {
    private static final String TAG = "GLPUTRequest";
    public final static String PUT = "put";
    private Map<String, String> headers;
    private String uri;
    private String filepath;
    private boolean isjsondata = true;
    private boolean isputfile = false;
    private String method = "PUT";
    private Context context = null;

    /**
     * @param context the android context
     * @param uri     the api uri
     * @param filepath the file to upload
     * @param isjsondata whether the response is expected in json format
     */
    public GLPutRequest(Context context, Map<String, String> headers,
                        String uri,String filepath,boolean isjsondata) {
        this.context = context;
        this.headers = headers;
        this.uri = uri;
        this.filepath = filepath;
        // Only this constructor sets isputfile, so only it uploads a file.
        this.isputfile = true;
        this.isjsondata = isjsondata;
    }

    /**
     * The isjsondata argument is not read; this constructor always sets false, so the result
     * depends on putflag, and an empty string is sent as the body.
     */
    public GLPutRequest(Context context, Map<String, String> headers,
                        String uri, boolean isjsondata) {
        this.context = context;
        this.headers = headers;
        this.uri = uri;
        this.isjsondata = false;
    }

    /**
     * @param context the android context
     * @param uri     the api uri
     */
    public GLPutRequest(Context context, String uri) {
        // This constructor leaves headers null and isjsondata true, so it makes an empty-body PUT
        // that expects JSON.
        this.context = context;
        this.uri = uri;
        method = PUT;
    }

    protected void onSuccess(int code, Map<?, ?> body) {
    }

    protected void onFailure(Map<?, ?> body) {
    }

    @Override
    public void run() {
        //start execute.
        long startTime = System.currentTimeMillis();

        Map<String, String> response = null;

        try {
            if (isputfile) {
                //真正进行的上传文件的接口调用

                File file = new File(filepath);
                //判断文件是否存在
                if (!file.exists()) {
                    // A missing file fails before any network call, with code "-1" in a built map
                    // and no timing report.
                    Map<String, String> result = new HashMap<>();
                    result.put("code", "-1");
                    result.put("message", "Your file is not exists");
                    result.put("data", "");
                    if (Http.answered(this)) {
                        return;
                    }
                    onFailure(result);
                    return;
                }
                response = HttpConnecter.put(headers, uri, file);
            } else {
                response = HttpConnecter.put(headers, uri, "");
            }
        } catch (Exception e) {
            HttpUtil.reportTimeCost(context, uri, "", startTime, "", -1);
            if (Http.answered(this)) {
                return;
            }
            onFailure(null);
            return;
        }
        if (Http.answered(this)) {
            return;
        }

        if (response == null) {
            HttpUtil.reportTimeCost(context, uri, "", startTime, "", -2);
            onFailure(null);
            return;
        }

        String data = response.get("data");
        String statusCode = response.get("statusCode");

        if (data != null) {
            Map<?, ?> outdata = null;
            int code = 0;
            if (isjsondata) {
                // JSON is detected only by the first and last characters, as in GET.
                if (data.startsWith("{") && data.endsWith("}")) {
                    outdata = JsonUtils.bindDataToModel(data);
                    if (outdata == null) {
                        HttpUtil.reportTimeCost(context, uri, "", startTime, statusCode, -4);
                        onFailure(outdata);
                        return;
                    } else {
                        String codedata = (String) outdata.get("code");
                        String nextAction = (String) outdata.get("nextAction");
                        HttpUtil.reportTimeCost(context, uri, codedata, startTime, statusCode, 0);
                        // A code other than "0" fails unless nextAction holds a value other than
                        // "0"; a code that is not numeric but passes this rule makes parseInt
                        // throw out of run.
                        if(!("0".equals(codedata)) ){
                            if("0".equals(nextAction) || StringUtils.isNull(nextAction))//no next action
                            {
                                onFailure(outdata);
                                return;
                            }
                        }

                        if (!StringUtils.isNull(codedata)) {
                            code = Integer.parseInt(codedata);
                        }

                        onSuccess(code, outdata);
                    }
                } else {
                    Log.warn(TAG, "response data is not json format.");
                    // outdata is still null at this point, so the failure callback receives a null
                    // body and no timing is reported.
                    onFailure(outdata);

                }
            } else {
                outdata = new HashMap<>();

                ((HashMap<String, String>) outdata).put("data", data);
                ((HashMap<String, String>) outdata).put("code", statusCode);

                HttpUtil.reportTimeCost(context, uri, statusCode, startTime, statusCode, 0);
                // Success needs a putflag exactly equal to "true". A missing or different flag
                // sends the wrapped data and status to onFailure.
                if (response.containsKey("putflag")) {
                    if (response.get("putflag").equals("true")) {
                        // The HTTP status string is parsed here, so a null or non-numeric status
                        // throws NumberFormatException out of run.
                        code = Integer.parseInt(statusCode);
                        onSuccess(code, outdata);
                        return;
                    }
                }
                onFailure(outdata);

            }
        } else {
            HttpUtil.reportTimeCost(context, uri, "", startTime, "", -3);
            onFailure(null);
        }
    }
}
