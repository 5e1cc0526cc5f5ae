/*
 * Records share analytics events through GLog.onEvent, keeping a share flow's state in static
 * fields shared by every caller. doShare opens or continues a flow. Its flow id is reused only
 * when the previous doShare call was for the platform chooser panel. That lets a panel tap and the
 * platform picked next share one id. handleApiParams folds the scene name and custom key/value
 * data into one JSON "api_params" value. shareResult logs the outcome under the same flow id, then
 * resets the flow, the last platform and the scene name, but leaves the custom data.
 */
package com.velrizo.gshare.util.glog;

import android.content.Context;
import android.util.Log;

import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.StringUtils;
import com.greport.glog.GLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GLogUtils {
    private static final String TAG = GLogUtils.class.getSimpleName();

    public static String GSHARE_EVENT = "gshare_event";

    /**
     * Extra key/value pairs sent inside api_params on every later event. They persist across flows
     * until clearCustomData is called, because shareResult does not clear them.
     */
    private static Map<String, String>customData = new HashMap<>();
    /**
     * Cleared after each shareResult, so it must be set again for every flow.
     */
    private static String sceneName = null;
    /**
     * Platform passed to the previous doShare call; it decides whether the next call keeps the
     * current flow id.
     */
    private static GSharePlatformType lastPlatformType = null;
    /**
     * Null means no flow is open; events sent then carry an empty "flow_id" string.
     */
    private static String flowId = null;

    public static void clearCustomData() {
        customData.clear();
    }


    /**
     * Builds the event in a fixed order: flow id, active id, page from the media's runtime class,
     * button from the platform, and then api_params. Each system and vendor SDK variant of image,
     * music and video maps to the same page. A null or unrecognised media is logged as the UNKNOWN
     * page. A platform outside the six handled values, including null, gets no button_id or
     * button_name at all.
     */
    public static void doShare(Context context, boolean isShareSDK, GSharePlatformType platformType,GShareBaseMedia gShareBaseMedia){
        GShareLogUtils.i(TAG, "doShare (isShareSDK:" + isShareSDK + "  platformType:" + platformType + "  shareMedia:" + (gShareBaseMedia == null ? null : gShareBaseMedia.getMediaName()) + ")");
        if (context == null) {
            Log.e(TAG, "doShare context is null!");
            return;
        }

        // A new flow starts unless the previous step was the platform chooser panel
        if (flowId == null || lastPlatformType != GSharePlatformType.SDK_CHOOSE_PLATFORM) {
            flowId = StringUtils.createFlowId(32);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("flow_id", flowId == null ?  "" : flowId);
        GShareActive active = (isShareSDK ? GShareActive.SHARE_SDK : GShareActive.SHARE_SYS);
        params.put("active_id", active.id);

        GSharePage gSharePage;
        if (gShareBaseMedia instanceof GShareWebMedia) {
            params.put("page_id", GSharePage.WEB.id);
            gSharePage = GSharePage.WEB;
        } else if (gShareBaseMedia instanceof GShareTextMedia) {
            params.put("page_id", GSharePage.TEXT.id);
            gSharePage = GSharePage.TEXT;
        } else if (gShareBaseMedia instanceof GShareVendorSDKImageMedia || gShareBaseMedia instanceof GShareSystemPrimalImageMedia) {
            params.put("page_id", GSharePage.PIC.id);
            gSharePage = GSharePage.PIC;
        } else if (gShareBaseMedia instanceof GShareVendorSDKMusicMedia || gShareBaseMedia instanceof GShareSystemPrimalMusicMedia) {
            params.put("page_id", GSharePage.AUDIO.id);
            gSharePage = GSharePage.AUDIO;
        } else if (gShareBaseMedia instanceof GShareVendorSDKVideoMedia || gShareBaseMedia instanceof GShareSystemPrimalVideoMedia) {
            params.put("page_id", GSharePage.VIDEO.id);
            gSharePage = GSharePage.VIDEO;
        } else {
            params.put("page_id", GSharePage.UNKNOWN.id);
            gSharePage = GSharePage.UNKNOWN;
        }

        params.put("page_name", gSharePage.name);

        GShareButton gShareButton;
        if (platformType == GSharePlatformType.WEIXIN_PLATFORM) {
            params.put("button_id", GShareButton.WECHAT.id);
            gShareButton = GShareButton.WECHAT;
            params.put("button_name", gShareButton.name);
        } else if (platformType == GSharePlatformType.WEIXIN_CIRCLE_PLATFORM) {
            params.put("button_id", GShareButton.WECHAT_CIRCLE.id);
            gShareButton = GShareButton.WECHAT_CIRCLE;
            params.put("button_name", gShareButton.name);
        } else if (platformType == GSharePlatformType.QQ_PLATFORM) {
            params.put("button_id", GShareButton.QQ.id);
            gShareButton = GShareButton.QQ;
            params.put("button_name", gShareButton.name);
        } else if (platformType == GSharePlatformType.QZONE_PLATFORM) {
            params.put("button_id", GShareButton.QZONE.id);
            gShareButton = GShareButton.QZONE;
            params.put("button_name", gShareButton.name);
        } else if (platformType == GSharePlatformType.SINA_WB_PLATFORM) {
            params.put("button_id", GShareButton.SINA.id);
            gShareButton = GShareButton.SINA;
            params.put("button_name", gShareButton.name);
        }  else if (platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM) {
            params.put("button_id", GShareButton.PANEL.id);
            gShareButton = GShareButton.PANEL;
            params.put("button_name", gShareButton.name);
        }

        handleApiParams(params, false);
        GShareLogUtils.i(TAG, "doShare " + StringUtils.mapToString(params));
        // Stored after the flow-id check above, so the check always sees the platform from the
        // call before this one.
        lastPlatformType = platformType;
        GLog.onEvent(context, GSHARE_EVENT, params);
    }

    /**
     * Parses content as the base object and then writes each entry over it, so a map key replaces
     * a base key of the same name. A JSONException is printed and an empty string is returned
     * instead of throwing.
     */
    private static String getJsonParams(Map<String, String> params, String content) {
        String str = "";
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            str = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Adds api_params only when a scene name or custom data exists; otherwise params is left
     * untouched. Custom data goes in first, so a custom "scene_name" or "intent_to_share" key is
     * overwritten by the real value. The isIntentToShare flag alone never triggers the field,
     * since it is read only inside that branch.
     */
    private static void handleApiParams(Map<String, Object> params, boolean isIntentToShare) {
        if (!StringUtils.isEmpty(sceneName) || !customData.isEmpty()) {
            Map<String, String> transMap = new HashMap<>();
            transMap.putAll(customData);
            if (!StringUtils.isEmpty(sceneName)) {
                transMap.put("scene_name", sceneName);
            }
            if (isIntentToShare) {
                transMap.put("intent_to_share", "1");
            }
            String apiParams = getJsonParams(transMap, "{}");
            // The JSON text is handed to StringUtils.getSubString with a limit of 500 before being
            // stored.
            apiParams = StringUtils.getSubString(apiParams, 500);
            params.put("api_params", apiParams);
        }
    }


    /**
     * Sends an event whose only possible field is api_params. With no scene name and no custom
     * data, the event goes out with an empty map.
     */
    public static void intentToShare(Context context) {
        if (context == null) {
            Log.e(TAG, "intentToShare context is null!");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        handleApiParams(params, true);
        GLog.onEvent(context, GSHARE_EVENT, params);
    }

    /**
     * An empty key or value is ignored, so existing entries can only be removed through
     * clearCustomData.
     */
    public static void setCustomDataValue(String key, String value) {
        if (customData != null && !StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
            customData.put(key, value);
        }
    }

    /**
     * An empty name is ignored and cannot clear the current scene; only shareResult resets it.
     */
    public static void setSceneName(String name) {
        if (!StringUtils.isEmpty(name)) {
            sceneName = name;
        }
    }

    /**
     * gShareResult must be non-null, because its code is read in the first log line before any
     * check.
     */
    public static void shareResult(Context context,GShareResult gShareResult,String msg){
        GShareLogUtils.i(TAG, "shareResult(result:" + gShareResult.code + "  msg:" + msg + ")");
        if (context == null) {
            Log.e(TAG, "shareResult context is null!");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("active_id", GShareActive.SHARE_RESULT.id);
        params.put("api_return_code", gShareResult.code);
        params.put("api_return_msg", msg == null ? "" : msg);
        params.put("flow_id", flowId == null ? "" : flowId);
        GShareLogUtils.i(TAG, "shareResult " + StringUtils.mapToString(params));
        GLog.onEvent(context, GSHARE_EVENT, params);
        // Closes the flow, so the next doShare always creates a new id.
        flowId = null;
        lastPlatformType = null;
        sceneName = null;
    }

}
