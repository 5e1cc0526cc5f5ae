/*
 * Handles the intents WeChat delivers to the entry activity, on create and on a new intent alike,
 * through the WeChat open SDK. The app id comes from the configured WeChat platform. Only
 * send-message responses are passed on, to GShareInterface for the activity the response came in
 * on.
 */
package com.velrizo.gshare.weixin;

import android.app.Activity;

import com.velrizo.gshare.GShareInterface;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Reads the intent that WeChat sends to the entry activity through the WeChat SDK, and passes a
 * share response to GShareInterface.onShareCallback, which hands it to the engine of the last
 * WeChat share.
 */
public class GShareWXCallback implements IWXAPIEventHandler {

    /**
     * Set by handleIntent and read by onResp, so the response goes to the interface of the
     * activity that received it.
     */
    private Activity m_activity;

    private void handleIntent(Activity activity) {
        m_activity = activity;
        // Assumes the WEIXIN_PLATFORM entry in the platform config is a GShareWeiXinPlatform; the
        // cast fails otherwise.
        String strWXAppID = ((GSharePlatformConfig.GShareWeiXinPlatform) GSharePlatformConfig.getPlatform(GSharePlatformType.WEIXIN_PLATFORM)).getAppID();
        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, strWXAppID, false);
        // Reads the activity's current intent, so after a new intent the activity must already
        // hold that intent.
        wxApi.handleIntent(activity.getIntent(), this);
    }

    public void onCreate(Activity activity) {
        handleIntent(activity);
    }

    public void onNewIntent(Activity activity) {
        handleIntent(activity);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other command are ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            GShareInterface.getInstance(m_activity).onShareCallback((SendMessageToWX.Resp) resp);
        }
    }
}
