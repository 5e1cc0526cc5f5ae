/*
 * Sends HTTP GET, POST, signed POST, encrypted POST and file download requests through
 * asynchronous executors, and routes each outcome to exactly one of three callback kinds.
 * Encrypted posts first call handshake. When Config lacks a random key or token, handshake fetches
 * a public key, sends the new random key RSA-encrypted, and stores the token it gets back in
 * Config; callers that arrive meanwhile wait in requestCallback. Parameters are lower-cased,
 * sorted and stripped of empty values before encoding. Error code 18 regenerates the key and
 * clears the token so the next handshake renews both, and the resetkey counters record how often
 * keys are reset.
 */
package com.galmera.offline.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.galmera.offline.config.Config;
import com.galmera.offline.gameplus.callback.AbstractHttpCallback;
import com.galmera.offline.gameplus.callback.Callback;
import com.galmera.offline.gameplus.callback.GetDataCallback;
import com.galmera.offline.gameplus.callback.HttpCallback;
import com.galmera.offline.gameplus.utils.EncoderUtil;
import com.galmera.offline.gameplus.utils.GLRequestExecutor;
import com.galmera.offline.gameplus.utils.IMEIUtil;
import com.galmera.offline.gameplus.utils.JsonUtils;
import com.galmera.offline.gameplus.utils.StringUtils;
import com.galmera.offline.gameplus.utils.log.Log;
import com.galmera.offline.gameplus.utils.network.GLDownloadRequest;
import com.galmera.offline.gameplus.utils.network.GLGetRequest;
import com.galmera.offline.gameplus.utils.network.GLPostRequest;
import com.galmera.offline.gameplus.utils.network.Http;
import com.galmera.offline.gameplus.utils.security.DESUtil;
import com.galmera.offline.gameplus.utils.security.MD5Util;
import com.galmera.offline.gameplus.utils.security.RSAUtil;
import com.galmera.offline.utils.GLRequestSingleExecutor;
import com.galmera.offline.utils.RandomUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GHomeHttp {

    static String TAG = "GHomeHttp";

    /** 秘钥 **/
    private static String RANDOM_KEY =  "";
    private static String TOKEN = "";
    /**
     * True from the moment a handshake starts its network exchange until onShakeHandCallback runs.
     * While it is set, handshake queues callers instead of starting a second exchange.
     */
    private static boolean shakeHanding = false;
    /**
     * Callbacks that called handshake while one was already in flight. onShakeHandCallback gives
     * all of them the same result map, in arrival order, and then empties the list.
     */
    private static List<Callback> requestCallback = new LinkedList<Callback>();
    
    
    /**
     * Incremented by every resetSecureKey call, whatever the cause, including the one made at the
     * start of each handshake.
     */
    private static int resetkey_count = 0;

    private static int resetkey_byuser_count = 0;
    /**
     * Package-visible. Besides counting error-triggered resets, handshake reads it: once it is
     * above zero, every later handshake request carries reason=1.
     */
    static int resetkey_byerror_count = 0;
    
    
    /**
     * 获取秘钥统计
     */
    public static int[] getResetkeyCount() {

    	// A fresh array each call, in the order: all resets, user resets, error resets.
    	return new int[] {
    		    resetkey_count,
    		    resetkey_byuser_count,
    		    resetkey_byerror_count,
    	    };
    }
    
    /**
     * 检测是否为模拟器（没有重力传感器时视为模拟器）
     */
    private static boolean checkSimulator(Context context) {
        boolean isSimulator = false;
        SensorManager sensorManager;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A device with no default gravity sensor is reported as a simulator. getDeviceType caches
        // the answer, so this lookup runs at most once while Config.DEVICE_TYPE stays set.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (null == sensor) {
            Log.debug(TAG, "checkSimulator true");
            isSimulator = true;
        } else {
            Log.debug(TAG, "checkSimulator false");
        }
        return isSimulator;
    }

    /**
     * Http get请求
     *
     * @param url     请求url
     * @param cb      请求回调
     */
    public static void get(Object obj, Context context, String url, Map<String, String> postMap, final HttpCallback cb) {
        get(obj, context, url, postMap, null, cb);
    }

    /**
     * Http get请求
     *
     * @param url     请求url
     * @param cb      请求回调
     */
    public static <T> void get(Object obj, Context context, String url, final Map<String, String> postMap, final AbstractHttpCallback<T> cb) {
        get(obj, context, url, postMap, cb, null);
    }

    /**
     * Http get请求
     *
     * @param url     请求url
     * @param cb      请求回调
     */
    public static <T> void get(Object obj, final Context context, String url,
                               final Map<String, String> postMap,
                               final AbstractHttpCallback<T> objectCallback,
                               final HttpCallback cb) {
        // The query stays empty when postMap is null, empty, or holds only empty values, and then
        // no "?" is appended. For example, {B:"2", a:"1", c:""} becomes "a=1&b=2" with each value
        // encoded, giving url?a=1&b=2.
        String query = "";
        TreeMap<String, String> sortParamsMap = sortParamsMap(postMap);
        if (sortParamsMap != null) {
            query = getHttpRequestStr(sortParamsMap);
        }
        if (query != null && query.length() > 0) {
            url = url + "?" + query;
        }

        // GET sends only the common headers. The initializer ties the request to obj, the same key
        // that cancel(obj) later hands to Http.cancel.
        GLRequestExecutor.doAsync(new GLGetRequest(context, getRequestCommonHeader(context), url) {
                                      { Http.track(obj, this); }

                                      @Override
                                      protected void onSuccess(int code, Map<?, ?> result) {
                                          // A transport success still counts as a failure unless
                                          // the response map's code is "0"; onSuccessResponse
                                          // makes that check.
                                          onSuccessResponse(code, result, objectCallback, cb);
                                      }

                                      @Override
                                      protected void onFailure(Map<?, ?> result) {
                                          onFailedResponse(false, result, objectCallback, cb, null, "-10869601");
                                      }
                                  }
        );
    }

    /**
     * Parses a raw JSON string itself instead of receiving a parsed map. Only a code of "0"
     * reaches cb. Any other outcome, including a parse that yields null, goes to onFailedResponse
     * with a null objectCallback.
     */
    private static void onGetResponse(String response, HttpCallback cb) {
        Log.debug(TAG, "onGetResponse");
        Map dataMap = JsonUtils.bindDataToModel(response);
        if (dataMap != null
                && ((String) dataMap.get("code")).equals("0")) {
            if (cb != null) {
                cb.callback(0, "", dataMap);
            }
        } else {
            onFailedResponse(false, dataMap, null, cb, null, "-10869602");
        }
    }

    /**
     * Http post请求
     *
     * @param url     路径
     */
    public static <T> void post(Object obj, Context context, String url, String body, HttpCallback httpCallback) {
        // All public post overloads fill the missing pieces with null and background false when
        // not given, then funnel into the private eight-argument post.
        post(obj, context, url, null, body, null, httpCallback, false);
    }

    public static <T> void post(Object obj, Context context, boolean background, String url, String body, HttpCallback httpCallback) {
        post(obj, context, url, null, body, null, httpCallback, background);
    }

    public static void post(Object obj, Context context, boolean background, String url, final Map<String, String> headerMap, final Map<String, String> postMap, final HttpCallback httpCallback) {
        post(obj, context,  url, headerMap, postMap, null, httpCallback, background);
    }

    public static <T> void post(Object obj, final Context context, boolean background, String url, final Map<String, String> headerMap, final Map<String, String> postMap, final AbstractHttpCallback<T> objectCallback) {
        post(obj, context, url, headerMap, postMap, objectCallback, null, background);
    }


    /**
     * Http post请求
     *
     * @param url 路径
     */
    public static <T> void post(Object obj, final Context context, String url, final Map<String, String> headerMap, final Map<String, String> postMap, final AbstractHttpCallback<T> objectCallback) {
        post(obj, context, url, headerMap, postMap, objectCallback, null, false);
    }

    public static void post(Object obj, final Context context, String url, final Map<String, String> headerMap, final Map<String, String> postMap, final HttpCallback httpCallback) {
        post(obj, context,  url, headerMap, postMap, null, httpCallback, false);
    }

    /**
     * Keys come out in TreeMap order, and each value is encoded. The final "&" is trimmed. For
     * example, {b:"x y", a:"1"} gives "a=1&b=" followed by the encoded "x y".
     */
    private static String postMap2Str(Map<String, String> paramsMap) {
        TreeMap<String, String> sortParamsMap = sortParamsMap(paramsMap);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortParamsMap.entrySet()) {
            sb.append(entry.getKey()).append("=").append(EncoderUtil.encode(entry.getValue())).append("&");
        }
        String param = sb.toString();
        if (param.length() > 0) {
            param = param.substring(0, param.length() - 1);
        }
        return param;
    }

    private static <T> void post(Object obj, final Context context, String url, final Map<String, String> headerMap, final Map<String, String> postMap, final AbstractHttpCallback<T> objectCallback, final HttpCallback httpCallback, boolean background) {
        TreeMap<String, String> sortParamsMap = sortParamsMap(postMap);
        // A null or empty postMap, or one whose values are all empty and so sort to nothing, is
        // sent as an empty body.
        post(obj, context,  url, headerMap, sortParamsMap != null ? postMap2Str(sortParamsMap) : "", objectCallback, httpCallback, background);
    }

    private static <T> void post(Object obj, final Context context, String url, final Map<String, String> headerMap, final String body, final AbstractHttpCallback<T> objectCallback, final HttpCallback httpCallback, boolean background) {
        Log.debug(TAG, "post url = " + url);

        // Caller headers are laid over the common ones. The empty fourth argument means the
        // request carries no signature.
        GLRequestExecutor.doAsync(new GLPostRequest(context, getRequestHeader(context, headerMap), url, body, "") {
                                      { Http.track(obj, this); }

                                      @Override
                                      protected void onSuccess(int code, Map<?, ?> result) {
                                          // The request succeeds only when the response code is
                                          // "0". objectCallback then receives the raw "data"
                                          // string. If there is no data or no objectCallback,
                                          // httpCallback receives the whole map with an empty
                                          // message. When data is null and only objectCallback is
                                          // set, no callback runs.
                                          if (result != null && result.get("code") != null && "0".equals(result.get("code"))) {
                                              if (result.get("data") != null && objectCallback != null) {
                                                  handleResponse(code, "", (String) result.get("data"), objectCallback);
                                              } else if (httpCallback != null) {
                                                  httpCallback.callback(code, "", result);
                                              }
                                          } else {
                                              onFailedResponse(false, result, objectCallback, httpCallback, null, "-10869602");
                                          }
                                      }

                                      @Override
                                      protected void onFailure(Map<?, ?> result) {
                                          onFailedResponse(false, result, objectCallback, httpCallback, null, "-10869601");
                                      }
                                  }
        );
    }

    /**
     * Http post请求
     * @param url 路径
     */
    public static <T> void postSecurity(Object obj, final Context context, String url, final Map<String, String> postMap, final AbstractHttpCallback<T> objectCallback) {
        Log.debug(TAG, "PostSecurity url = " + url);
        // The public postSecurity overloads all start with retry 1. A token-expiry failure is
        // therefore retried once after a fresh handshake.
        postSecurity(obj, context, false, url, postMap, 1, objectCallback, null, null);
    }

    public static void postSecurity(Object obj, final Context context, String url, final Map<String, String> postMap, final HttpCallback httpCallback) {
        Log.debug(TAG, "PostSecurity url = " + url);
        postSecurity(obj, context, false, url, postMap, 1, null, httpCallback, null);
    }

    public static void postSecurity(Object obj, final Context context, boolean background, String url, final Map<String, String> postMap, final HttpCallback httpCallback) {
        Log.debug(TAG, "PostSecurity url = " + url);
        postSecurity(obj, context, background, url, postMap, 1, null, httpCallback, null);
    }

    public static <T> void postSecurity(Object obj, final Context context, boolean background, String url, final Map<String, String> postMap, final AbstractHttpCallback<T> objectCallback) {
        Log.debug(TAG, "PostSecurity url = " + url);
        postSecurity(obj, context, background, url, postMap, 1, objectCallback, null, null);
    }

    public static void postSecurity(Object obj, final Context context, String url, final Map<String, String> postMap, final GetDataCallback dataCallback) {
        Log.debug(TAG, "PostSecurity url = " + url);
        postSecurity(obj, context, false, url, postMap, 1, null, null, dataCallback);
    }

    public static void postSecurity(Object obj, final Context context, boolean background, String url, final Map<String, String> postMap, final GetDataCallback dataCallback) {
        Log.debug(TAG, "PostSecurity url = " + url);
        postSecurity(obj, context, background, url, postMap, 1, null, null, dataCallback);
    }

    static <T> void postSecurity(final Object obj, final Context context, final boolean background, final String url, final Map<String, String> postMap, final int retry, final AbstractHttpCallback<T> objectCallback, final HttpCallback httpCallback, final GetDataCallback dataCallback) {
        Log.debug(TAG, "PostSecurity url = " + url + ",params = " + postMap.toString());

        // Every encrypted post goes through handshake first. It completes at once when Config
        // already holds both a key and a token; otherwise it waits for the key exchange.
        handshake(context, new Callback() {
            { Http.track(obj, this); }

            @Override
            public void callback(Map<?, ?> map) {
                // Returns at once when Http.answered reports this callback as already answered, so
                // a tracked request that has been finished elsewhere sends nothing more.
                if (Http.answered(this)) {
                    return;
                }

                if (map != null && map.get("code") != null && "0".equals(map.get("code"))) {
                    String post = "";
                    String signature = "";
                    TreeMap<String, String> sortParamsMap = sortParamsMap(postMap);
                    if (sortParamsMap != null) {
                        // The signature and the body both depend on Config.RANDOM_KEY as it stands
                        // after the handshake. They must be built here rather than before
                        // handshake, because the handshake may replace the key. The signature is
                        // the upper-cased MD5 returned by sign.
                        signature = sign(Config.RANDOM_KEY, sortParamsMap).toUpperCase();
                        post = getHttpPostStr(Config.RANDOM_KEY, sortParamsMap);
                    }

                    GLRequestExecutor.doAsync(new GLPostRequest(context, getRequestCommonHeader(context), url, post, signature) {
                                                  { Http.track(obj, this); }
                                                  @Override
                                                  protected void onSuccess(int code, Map<?, ?> result) {
                                                      // The reply's data is 3DES-encrypted with the same
                                                      // random key. If it cannot be decrypted, the default
                                                      // error code is reported and no success callback
                                                      // runs.
                                                      String data = (String) result.get("data");
                                                      String msg = (String) result.get("message");
                                                      String decryptedData = "";
                                                      try {
                                                          decryptedData = DESUtil.des3decrypt(data, Config.RANDOM_KEY);
                                                      } catch (Exception e) {
                                                          e.printStackTrace();
                                                          onFailedResponse(false, null, objectCallback, httpCallback, dataCallback, "-10869602");
                                                          return;
                                                      }
                                                      Log.debug(TAG, "request = " + url + ",response = " + decryptedData);
                                                      // The seven-argument onSuccessResponse does not
                                                      // check the response's own code field. It uses the
                                                      // transport code and passes the decrypted text to
                                                      // the callbacks.
                                                      onSuccessResponse(code, msg, result, decryptedData, objectCallback, httpCallback, dataCallback);
                                                  }

                                                  @Override
                                                  protected void onFailure(Map<?, ?> result) {
                                                      // onFailedResponse returns false only for code 18
                                                      // while retry is above 0, after it has already reset
                                                      // the key. The recursive call then re-handshakes
                                                      // with retry 0, so a second code 18 is reported to
                                                      // the caller. For example, retry 1, then code 18,
                                                      // then retry 0, then code 18 again: the caller
                                                      // receives 18.
                                                      if (!onFailedResponse(retry > 0, result, objectCallback, httpCallback, dataCallback, "-10869601")) {
                                                          postSecurity(obj, context, background, url, postMap, retry - 1, objectCallback, httpCallback, dataCallback);
                                                      }
                                                  }

                                              }
                    );
                } else {
                    // The handshake failed or returned a non-zero code. A null map, as sent after
                    // a token decryption failure, falls back to the default error code.
                    onFailedResponse(false, map, objectCallback, httpCallback, dataCallback, "-10869601");
                }

            }
        });

    }

    public static <T> void postSign(final Object obj, final Context context, String url, final Map<String, String> headerMap, final String body, final String signature, final AbstractHttpCallback<T> objectCallback, final HttpCallback httpCallback, boolean background) {
        Log.debug(TAG, "post url = " + url);

        // Same flow as the private post, except that the caller supplies a ready body and
        // signature, and the server message is passed on to httpCallback.
        GLRequestExecutor.doAsync(new GLPostRequest(context, getRequestHeader(context, headerMap), url, body, signature) {
                                      { Http.track(obj, this); }

                                      @Override
                                      protected void onSuccess(int code, Map<?, ?> result) {
                                          if (result != null && result.get("code") != null && "0".equals(result.get("code"))) {
                                              if (result.get("data") != null && objectCallback != null) {
                                                  handleResponse(code, "", (String) result.get("data"), objectCallback);
                                              } else if (httpCallback != null) {
                                                  httpCallback.callback(code, (String) result.get("message"), result);
                                              }
                                          } else {
                                              onFailedResponse(false, result, objectCallback, httpCallback, null, "-10869602");
                                          }
                                      }

                                      @Override
                                      protected void onFailure(Map<?, ?> result) {
                                          onFailedResponse(false, result, objectCallback, httpCallback, null, "-10869601");
                                      }
                                  }
        );
    }

    /**
     * Joins the sorted, unencoded pairs as key=value with "&", appends the key, and lower-cases
     * the whole string before MD5. For example, {B:"2", a:"1"} with key K hashes "a=1&b=2k".
     * postSecurity upper-cases the result.
     */
    static String sign(String key, Map<String, String> postMap) {
        String str = "";
        TreeMap<String, String> sortParamsMap = sortParamsMap(postMap);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortParamsMap.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        str = sb.toString();
        if (str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }
        str = str + key;
        str = str.toLowerCase();

        return MD5Util.md5(str);
    }

    static String getHttpPostStr(String randomKey, TreeMap<String, String> sortParamsMap) {
        String str = "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortParamsMap.entrySet()) {
            // Empty values are skipped here as well. sortParamsMap has already dropped them, so
            // this only matters for maps built elsewhere.
            if (!TextUtils.isEmpty(entry.getValue())) {
                sb.append(entry.getKey()).append("=").append(EncoderUtil.encode(entry.getValue())).append("&");
            }
        }
        str = sb.toString();
        if (str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }

        // The encoded query is 3DES-encrypted with the random key. If encryption throws, the body
        // becomes an empty string and the request is still sent.
        try {
            str = DESUtil.des3encrypt(str, randomKey);
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

    /**
     * Builds the same encoded, sorted query as getHttpPostStr, but without encryption. GET uses it
     * to build the URL.
     */
    private static String getHttpRequestStr(TreeMap<String, String> sortParamsMap) {
        String str = "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortParamsMap.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                sb.append(entry.getKey()).append("=").append(EncoderUtil.encode(entry.getValue())).append("&");
            }
        }
        str = sb.toString();
        if (str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    static <T> void onSuccessResponse(int code, String msg, Map<?, ?> result, String data, AbstractHttpCallback<T> objectCallback, HttpCallback httpCallback, GetDataCallback dataCallback) {
        // Only a non-zero transport code has its message replaced through
        // ErrorCodeUtil.getMessageByErrorCode, with the server message (or "" when null) as the
        // fallback.
        if (code != 0) {
            msg = msg == null ? "" : msg;
            msg = ErrorCodeUtil.getMessageByErrorCode(code + "", msg);
        }

        // Exactly one callback runs, in the priority object, then http, then data. Callers usually
        // set only one.
        if (objectCallback != null) {
            handleResponse(code, msg, data, objectCallback);
        } else if (httpCallback != null) {
            httpCallback.callback(code, msg, result);
        } else if (dataCallback != null) {
            dataCallback.callback(code, msg, data);
        }
    }

    static <T> void onSuccessResponse(int code, Map<?, ?> result, AbstractHttpCallback<T> objectCallback, HttpCallback httpCallback) {
        // The same success rule as the private post: code "0" is required, and data goes to
        // objectCallback only when both exist.
        if (result != null && result.get("code") != null && "0".equals(result.get("code"))) {
            if (result.get("data") != null && objectCallback != null) {
                handleResponse(code, "", (String) result.get("data"), objectCallback);
            } else if (httpCallback != null) {
                httpCallback.callback(code, "", result);
            }
        } else {
            onFailedResponse(false, result, objectCallback, httpCallback, null, "-10869602");
        }
    }

    /**
     * code must be a decimal integer string, because Integer.valueOf throws NumberFormatException
     * on anything else. dataCallback receives "" where the others receive null.
     */
    static private <T> void onFailedCallback(String code, String message, AbstractHttpCallback<T> objectCallback, HttpCallback httpCallback, GetDataCallback dataCallback) {
        if (objectCallback != null) {
            objectCallback.callback(Integer.valueOf(code), ErrorCodeUtil.getMessageByErrorCode(code, message), null);
        } else if (httpCallback != null) {
            httpCallback.callback(Integer.valueOf(code), ErrorCodeUtil.getMessageByErrorCode(code, message), null);
        } else if (dataCallback != null) {
            dataCallback.callback(Integer.valueOf(code), ErrorCodeUtil.getMessageByErrorCode(code, message), "");
        }
    }

    /**
     * Returns false only when the server code is "18" and retryingEnabled is true. In that case no
     * callback runs and the caller is expected to retry. Every other path reports through
     * onFailedCallback and returns true.
     */
    static <T> boolean onFailedResponse(boolean retryingEnabled, Map<?, ?> result, AbstractHttpCallback<T> objectCallback, HttpCallback httpCallback, GetDataCallback dataCallback, String defaultErrorCode) {
        boolean ret = true;
        // A null map or a missing code reports defaultErrorCode with an empty message.
        if (result != null && result.get("code") != null) {
            String code = (String) result.get("code");
            if("18".equals(code)) { // 18 token过期，重新握手获取token
                resetkey_byerror_count++;
                // The key is reset even when no retry follows, so the next secure request starts a
                // new handshake.
                resetSecureKey();
                if(retryingEnabled) {
                    return false;
                }
            }

            String desc = (String) result.get("message");
            // A missing server message is replaced by the text ErrorCodeUtil gives for
            // defaultErrorCode.
            if (desc == null) {
                desc = ErrorCodeUtil.getMessageByErrorCode(defaultErrorCode, "");
            }
            onFailedCallback(code, desc, objectCallback, httpCallback, dataCallback);
        } else {
            ret = true;
            onFailedCallback(defaultErrorCode, "", objectCallback, httpCallback, dataCallback);
        }

        return ret;
    }

    static <T> void handleResponse(int code, String message, String response, AbstractHttpCallback<T> callback) {
        Log.debug(TAG, "result = " + response);
        // Null, empty or whitespace-only data is reported as error -10869602 instead of reaching
        // the callback.
        if (response == null || TextUtils.isEmpty(response.trim())) {
            callback.callback(Integer.valueOf("-10869602"), ErrorCodeUtil.getMessageByErrorCode("-10869602", ""), null);
        } else {
            try {
                boolean isParameterized = false;
                Type type = callback.getGenericType();
                if (type instanceof ParameterizedType) {
                    isParameterized = true;
                }

                // The cast to T is unchecked and erased, so the raw String is handed over whatever
                // T is. An exception thrown inside callback.callback is caught below.
                callback.callback(code, message, (T) response);

            } catch (Exception e) {
                Log.error(TAG, e.getMessage());
                e.printStackTrace();
                // 对于异常的话就直接提示解析出错
                callback.callback(Integer.valueOf("-10869602"), ErrorCodeUtil.getMessageByErrorCode("-10869602", ""), null);
            }
        }
    }

    /**
     * 获取请求的公共头信息
     *
     * @param context 上下文
     * @return 请求头
     */
    static Map<String, String> getRequestCommonHeader(Context context) {

        // A new map is built on every call, so a new Config.TOKEN shows up on the next request.
        // Before a handshake completes, X-TOKEN is empty.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-APP-ID", Config.APP_ID);
        headers.put("X-PLATFORM", "0");
        headers.put("X-CHANNEL", "");
        headers.put("X-APPLICATION-CHANNEL", "");
        headers.put("X-TOKEN", Config.TOKEN);
        headers.put("X-APP-VERSION", Config.APP_VERSION);
        headers.put("X-SDK-VERSION", Config.SDK_VERSION);
        headers.put("X-CHANNEL-INFO", Config.CHANNEL_SDK_VERSION);
        headers.put("X-HTTP-ENGINE", Config.GAME_ENGINE);
        headers.put("X-AREA", Config.AREA_ID);
        headers.put("X-PROMOTERID", Config.PROMOTERID);
        headers.put("HTTP_X_FLOW_ID", Config.FLOW_ID);
        headers.put("X-DEVICEID", IMEIUtil.getDeviceIdAndroidId(context));
        headers.put("X-DeviceType", String.valueOf(getDeviceType(context)));
        // X-GROUPID is sent only when a group id is configured.
        if (Config.GROUP_ID.length() > 0) {
            headers.put("X-GROUPID", Config.GROUP_ID);
        }
        return headers;
    }

    /**
     * The common headers with the caller's headers over them.
     */
    static Map<String, String> getRequestHeader(Context context, Map<String, String> headerMap) {
        Map<String, String> headers = getRequestCommonHeader(context);
        if (headerMap != null) {
            // With a null headerMap the result is just the common headers.
            headers.putAll(headerMap);
        }
        return headers;
    }

    private static int getDeviceType(Context context) {
        // -1 means not yet checked. The first call stores 1 for a simulator or 0 for a device in
        // Config, and later calls return that value.
        if (Config.DEVICE_TYPE == -1) {
            Config.DEVICE_TYPE = checkSimulator(context) ? 1 : 0;
        }
        return Config.DEVICE_TYPE;
    }

    public static void handshake(final Context context, final Callback cb) {
        Log.debug(TAG, "handshake");
        // Both arguments are required; a null throws before any state changes.
        if (context == null || cb == null) {
            throw new IllegalArgumentException("Parameter is null.");
        }

        // With both a key and a token present, cb runs synchronously on the calling thread with
        // code "0" and makes no network call.
        if (!StringUtils.isNull(Config.RANDOM_KEY)
                && !StringUtils.isNull(Config.TOKEN)) {
            Map<String, String> result = new HashMap<String, String>();
            result.put("code", "0");
            result.put("message", "");
            result.put("data", "{\"token\" : " + Config.TOKEN + "}");
            cb.callback(result);
        } else {
            Log.debug(TAG, "shakeHanding");
            // Only one exchange runs at a time. Later callers are parked and are answered when
            // that exchange finishes.
            if (shakeHanding) {
                requestCallback.add(cb);
            } else {
                Log.debug(TAG, "shakeHanding now...");
                shakeHanding = true;
                // A fresh random key is generated and the token is cleared before anything is
                // sent, so the key the server receives is the one later used to decrypt the token.
                resetSecureKey();

                Map<String, String> result = new HashMap<String, String>();
                result.put("code", "1");
                result.put("message", "");
                result.put("data", "");

                Log.debug(TAG, "handshake getPublicKey");
                // First step: fetch the server public key. The second step runs on
                // GLRequestSingleExecutor instead of GLRequestExecutor.
                GLRequestExecutor.doAsync(new GLPostRequest(context, getRequestCommonHeader(context), RequestConstant.getPublickeyUrl(), "", "") {
                    @Override
                    protected void onSuccess(int code, Map<?, ?> result) {
                        if (result != null && result.get("code") != null && "0".equals(result.get("code"))) {
                            String publicKey = JsonUtils.getValue((String) result.get("data"), "key");
                            String IMEI = IMEIUtil.getDeviceIdAndroidId(context);
                            // The random key and device id are encoded as a form string, and the
                            // whole string is RSA-encrypted with the public key from step one.
                            String handshakeRequest = "randkey=" + EncoderUtil.encode(Config.RANDOM_KEY) + "&deviceid=" + EncoderUtil.encode(IMEI);
                            // resetkey_byerror_count is never decreased in this class. After the
                            // first error-triggered reset, every later handshake carries reason=1.
                            if (resetkey_byerror_count > 0) {
                                handshakeRequest += "&reason=" + "1";
                            }
                            handshakeRequest = RSAUtil.rsaEncrypt(handshakeRequest, publicKey);

                            Log.info("RSA", "keykey " + publicKey);
                            Log.info("RSA", "deviceid " + IMEI);

                            GLRequestSingleExecutor.doAsync(new GLPostRequest(context, getRequestCommonHeader(context), RequestConstant.getHandShakeUrl(), handshakeRequest, "") {
                                @Override
                                protected void onSuccess(int code, Map<?, ?> result) {
                                    if (result != null && result.get("code") != null && "0".equals(result.get("code"))) {
                                        String data = (String) result.get("data");
                                        try {
                                            // The token arrives 3DES-encrypted under the random
                                            // key sent in the request. It is stored in Config, so
                                            // later handshake calls take the synchronous path.
                                            String token = DESUtil.des3decrypt(data, Config.RANDOM_KEY);
                                            Config.TOKEN = JsonUtils.getValue(token, "token");
                                            Map<String, String> result1 = new HashMap<String, String>();
                                            result1.put("code", "0");
                                            result1.put("message", "");
                                            result1.put("data", "{\"token\" : " + Config.TOKEN + "}");

                                            // The initiator and all waiters receive the server
                                            // response map, whose code is "0", and postSecurity
                                            // treats that as success.
                                            onShakeHandCallback(cb, result);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            resetkey_byerror_count++;
                                            resetSecureKey();
                                            onShakeHandCallback(cb, null);
                                        }
                                    } else {
                                        // Each failure branch below counts an error reset,
                                        // regenerates the key and clears the token before
                                        // answering, so the next handshake starts from scratch.
                                        resetkey_byerror_count++;
                                        resetSecureKey();
                                        onShakeHandCallback(cb, result);
                                    }
                                }

                                @Override
                                protected void onFailure(Map<?, ?> result) {
                                    resetkey_byerror_count++;
                                    resetSecureKey();
                                    onShakeHandCallback(cb, result);
                                }
                            });
                        } else {
                            resetkey_byerror_count++;
                            resetSecureKey();
                            onShakeHandCallback(cb, result);
                        }
                    }

                    @Override
                    protected void onFailure(Map<?, ?> result) {
                        resetkey_byerror_count++;
                        resetSecureKey();
                        onShakeHandCallback(cb, result);
                    }
                });
            }
        }
    }

    static void onShakeHandCallback(Callback cb, Map<?, ?> map) {
        // The flag is cleared before any callback runs, so a callback that calls handshake starts
        // a new exchange instead of queueing. The initiator is answered first, then the waiters.
        shakeHanding = false;
        cb.callback(map);
        for (int i = 0; i < requestCallback.size(); i++) {
            Callback callback = requestCallback.get(i);
            if (callback != null) {
                callback.callback(map);
            }
        }
        requestCallback.clear();
    }


	static void resetSecureKey()
	{
		resetkey_count++;
		
        // Replacing the key and clearing the token makes the check in handshake fail, which forces
        // a full exchange on the next secure request.
        Config.RANDOM_KEY = RandomUtil.getRandomKey();

        Config.TOKEN = "";
	}


    public static void reset()
    {
        // The user-triggered reset, counted separately from error resets. Both also add to
        // resetkey_count.
        resetkey_byuser_count++;

        resetSecureKey();
    }
    
    
	public static void download(Object obj, Context context, String url, String fileName, final HttpCallback httpCallback)
	{
		// The file is written to the app's private files directory under fileName.
		GLRequestExecutor.doAsync(new GLDownloadRequest(url, context.getFileStreamPath(fileName))
		{
			{ Http.track(obj, this); }
			@Override
			protected void onFailure(int retcode, Map<?, ?> result)
			{
				Log.debug(TAG, "download failure!!!!!!!!!!!");

				if(httpCallback != null)
				{
					// Failure passes the downloader's return code through, with an empty message
					// and no map.
					httpCallback.callback(retcode, "", null);
				}
			}

			@Override
			protected void onSuccess(int retcode, Map<?, ?> result)
			{
				Log.debug(TAG, "download success!!!!!!!!!!!");

				if(httpCallback != null)
				{
					// Success always reports code 0, whatever retcode the downloader gave.
					httpCallback.callback(0, "", null);
				}
			}
		});
	}
	
	
	/**
	 * 限时请求
	 */
	public static void setTimeout(
			int connecttimeout,
			int readtimeout)
	{
		// Passes connect and read timeouts to Http, which applies them to requests sent from then
		// on.
		Http.setTimeout(connecttimeout, readtimeout);
	}

	
	/**
	 * 取消请求
	 */
	public static void cancel(Object obj)
	{
		// Cancels the requests that were tied to obj through Http.track.
		Http.cancel(obj);
	}
	
	
	static TreeMap<String, String> sortParamsMap(Map<String, String> postMap) {

		TreeMap<String, String> sortParamsMap = null;
        // A null or empty input gives null, which callers treat as "no parameters". Input whose
        // values are all empty gives an empty, non-null map.
        if (postMap != null && postMap.size() != 0) {
            sortParamsMap = new TreeMap<String, String>();
            for (Map.Entry<String, String> entry : postMap.entrySet()) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    // Keys are lower-cased and ordered by TreeMap; entries with null or empty
                    // values are dropped. For example, {Name:"x", age:"", ID:"7"} becomes {id=7,
                    // name=x}. When two keys differ only in case, whichever the input map iterates
                    // last wins.
                    sortParamsMap.put(entry.getKey().toLowerCase(), entry.getValue());
                }
            }
        }
        return sortParamsMap;
	}

}
