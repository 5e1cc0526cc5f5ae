/*
 * Runs an HTTP GET through HttpConnecter, either reading the body or saving it to a file, then
 * sends the outcome to onSuccess or onFailure on the calling thread. Each outcome records timing
 * through HttpUtil.reportTimeCost with a result code. JSON bodies are normalized by
 * JsonUtils.bindDataToModel and judged by their code and nextAction. The download constructor also
 * accepts non-JSON bodies, wrapping them with the HTTP status. Once Http.answered(this) is true
 * after the network call, nothing further is reported.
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
 * The http get request
 */
public class GLGetRequest implements Runnable {
    private static final String TAG = "GLGetRequest";
    public final static String GET = "get";
    private Map<String, String> headers;
    private String uri;
    /**
     * Only the download constructor sets this to false, which is the one case where a body that is
     * not JSON can succeed.
     */
    private boolean isjsondata = true;
    private boolean downfile = false;
    private String downfilepath;
    private String method = GET;
    private Context context = null;

    /**
     * @param context the android context
     * @param uri     the api uri
     * @param downfile ignored; this constructor always downloads the file
     * @param downfilepath  file path to save down file
     */
    public GLGetRequest(Context context, Map<String, String> headers,
                        String uri,boolean downfile,String downfilepath) {
        this.context = context;
        this.headers = headers;
        this.uri = uri;
        this.isjsondata = false;
        this.downfile = true;
        this.downfilepath = downfilepath;
    }

    /**
     * This constructor leaves downfile false and isjsondata true, so it makes a plain GET that
     * expects JSON.
     */
    public GLGetRequest(Context context, Map<String, String> headers,
                        String uri) {
        this.context = context;
        this.headers = headers;
        this.uri = uri;
    }

    /**
     * @param context the android context
     * @param uri     the api uri
     */
    public GLGetRequest(Context context, String uri) {
        // Headers stay null here and are passed to HttpConnecter.get as they are.
        this.context = context;
        this.uri = uri;
        method = GET;
    }


    protected void onSuccess(int code, Map<?, ?> body) {
    }

    protected void onFailure(Map<?, ?> body) {
    }

    @Override
    public void run() {
        // This start time feeds every timing report. Their last argument is -1 for an exception,
        // -2 for a null response, -3 for missing data, -4 for bad JSON and 0 for a parsed reply.
        long startTime = System.currentTimeMillis();
        Map<String, String> response = null;

        try {
            if(downfile){
                // Any existing file is deleted and recreated empty before the download. An
                // IOException from createNewFile goes to the catch path and is reported as -1.
                File file = new File(downfilepath);
                if(file.exists()){
                    file.delete();
                }
                file.createNewFile();
                response = HttpConnecter.downloadbyget(headers, file, uri);
            } else {
                response = HttpConnecter.get(headers, uri);
            }
        } catch (Exception e) {
            HttpUtil.reportTimeCost(context, uri, "", startTime, "", -1);
            if (Http.answered(this)) {
                return;
            }
            onFailure(null);
            return;
        }
        // Returning here also skips the timing report, not just the callbacks.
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
        int code = 0;

        if (data != null) {
            Map<?, ?> outdata = null;

            // JSON is detected only by the first and last characters, so a body padded with
            // whitespace, or a JSON array, takes the non-JSON branch.
            if (data.startsWith("{") && data.endsWith("}")) {
                outdata = JsonUtils.bindDataToModel(data);
                if (outdata == null) {
                    HttpUtil.reportTimeCost(context, uri, "", startTime, statusCode, -4); // json error
                    onFailure(outdata);
                    return;
                } else {
                    String codedata = (String) outdata.get("code");

                    String nextAction = (String) outdata.get("nextAction");
                    HttpUtil.reportTimeCost(context, uri, codedata, startTime, statusCode, 0);
                    // A code other than "0" fails unless nextAction holds a value other than "0".
                    // For example, code "1001" with nextAction "2" reaches onSuccess(1001, ...),
                    // while the same code with nextAction "0" calls onFailure.
                    if(!("0".equals(codedata))){
                        if("0".equals(nextAction) || StringUtils.isNull(nextAction))//no next action
                        {
                            onFailure(outdata);
                            return;
                        }
                    }

                    if (!StringUtils.isNull(codedata)) {
                        // A code that is not numeric but passes the nextAction rule makes parseInt
                        // throw NumberFormatException out of run, and no callback fires.
                        code = Integer.parseInt(codedata);
                    }

                    onSuccess(code, outdata);
                }

            } else {
                if (!isjsondata) {//is not json data.
                    outdata = new HashMap<>();

                    ((HashMap<String, String>) outdata).put("data", data);
                    ((HashMap<String, String>) outdata).put("code", statusCode);

                    HttpUtil.reportTimeCost(context, uri, statusCode, startTime, statusCode, 0);
                    // A missing downflag counts as success; a downflag present but not "true"
                    // fails with the wrapped body.
                    if (response.containsKey("downflag")) {
                        if (!response.get("downflag").equals("true")) {
                            onFailure(outdata);
                            return;
                        }
                    }

                    // The HTTP status string is parsed here, so a null or non-numeric status
                    // throws out of run.
                    code = Integer.parseInt(statusCode);

                    onSuccess(code, outdata);
                    return;

                } else {
                    // When JSON is expected, a body that is not JSON fails with a null body and no
                    // timing report.
                    Log.warn(TAG, "response data is not json format.");
                    onFailure(null);
                    return;
                }
            }
        } else {
            HttpUtil.reportTimeCost(context, uri, "", startTime, "", -3);  //data is null
            onFailure(null);
        }
    }
}
