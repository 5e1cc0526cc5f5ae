/*
 * Shares web pages, text, images, music and video to WeChat through the Tencent open SDK and
 * reports the outcome to a GShareListener. onCreate must run first, because it stores the context
 * and platform config and creates and registers the IWXAPI. share runs its checks in order, builds
 * a WXMediaMessage for the media's type and sends it. It records the request's transaction string.
 * The event handler later passes a response to onShareCallback only if its transaction matches
 * that record. The listener and the transaction are per-instance fields that each share call
 * overwrites.
 */
package com.velrizo.gshare.weixin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class GShareWXEngine extends GShareBaseEngine {
	
    //微信设置体积
    private static int sm_nMaxLenImageSupported = 1024 * 128;
    /**
     * Size limit for thumbnail data: 1024 * 16 = 16384 bytes. Larger thumbnails are recompressed
     * just before sending.
     */
    private static final int sm_nMaxLenThumbSupported = 1024 * 16;
    
    private IWXAPI m_wxApi;
    private Context m_context;
    private GShareListener m_shareListener;
    private GSharePlatformConfig.GShareWeiXinPlatform m_platform;
    
    /**
     * Starts as an empty string, so no response matches before the first share.
     */
    private String m_lastTransaction = "";
    
    private IWXAPIEventHandler m_wxAPIEventHandler = new IWXAPIEventHandler(){

		@Override
		public void onReq(BaseReq req) {
			
		}

		@Override
		public void onResp(BaseResp resp) {
			// Any response from an earlier share, or of another command type, is dropped. Only the
			// most recent send reaches the listener.
			if (m_lastTransaction.equals(resp.transaction) && resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
				onShareCallback((SendMessageToWX.Resp) resp);
			}
		}
    	
    };
    
    /**
     * Joins the media type with the current milliseconds, for example "image" and 1234 give
     * "image1234". A null type yields just the digits.
     */
    private String buildTransaction(final String type) 
    {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();         
    }
    
    /**
     * Both the API and the broadcast receiver use the application context, so they are not tied to
     * the Activity passed to onCreate. The receiver registers the app id again each time WeChat
     * sends ACTION_REFRESH_WXAPP.
     */
    private void regToWx()
    {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        m_wxApi = WXAPIFactory.createWXAPI(m_context.getApplicationContext(), m_platform.getAppID());
        // 将应用的appId注册到微信
        m_wxApi.registerApp(m_platform.getAppID());

        m_context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将应用的appId注册到微信
                m_wxApi.registerApp(m_platform.getAppID());
            }
        }, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
    }
    
    public IWXAPI getWXApi() {
    	return m_wxApi;
    }
    
    /**
     * Returns the handler whose onResp routes a matching send result into onShareCallback.
     */
    public IWXAPIEventHandler getWXEventHandler() {
    	return m_wxAPIEventHandler;
    }
    
	@Override
	public boolean isInstall() {
		// Uses m_wxApi without a null check, so onCreate must have run.
		return m_wxApi.isWXAppInstalled();
	}

	@Override
	public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {	
		m_context = context;
		m_platform = (GSharePlatformConfig.GShareWeiXinPlatform) platform;
		regToWx();	
	}
	
	/**
	 * ERR_OK maps to onComplete and ERR_USER_CANCEL to onCancel. Every other code, listed or not,
	 * goes to onError with a message built from the code and errStr.
	 */
	public void onShareCallback(final SendMessageToWX.Resp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK :
                {
                    GShareBaseUtility.doLogger("weixin share complete.");
                    if (m_shareListener != null)
                    {
                        m_shareListener.onComplete(m_platform.getPlatformType());
                    }
                }            
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL :
                GShareBaseUtility.doLogger("weixin share canceled.");  
                if (m_shareListener != null)
                {
                    m_shareListener.onCancel(m_platform.getPlatformType());
                }  
                break;
                
            case BaseResp.ErrCode.ERR_AUTH_DENIED :    
            case BaseResp.ErrCode.ERR_SENT_FAILED :
            case BaseResp.ErrCode.ERR_UNSUPPORT :
            case BaseResp.ErrCode.ERR_COMM :
            case BaseResp.ErrCode.ERR_BAN :
            default:
                CharSequence strErrInfo = TextUtils.concat("weixin share error (", String.valueOf(baseResp.errCode), "):", baseResp.errStr);
                GShareBaseUtility.doLogger("weixin share error, " + strErrInfo.toString());
                if (m_shareListener != null)
                {
                    m_shareListener.onError(m_platform.getPlatformType(), strErrInfo.toString());
                }  
                break;
        }
    }

	@Override
	public void share(Activity activity, GShareBaseMedia shareMedia,
			GShareListener listener) {
		// Kept for the asynchronous callback, so a later share replaces the listener that would
		// hear an earlier share's result.
		m_shareListener = listener;
		
		if (m_platform.getAppID() == null)
		{
			String strMsg = "微信平台暂未设置其APPID相关信息，导致分享失败。";
			GShareLogUtils.e(strMsg);
			if (m_shareListener != null)
	        {
	            m_shareListener.onError(m_platform.getPlatformType(), strMsg);
	        }
			return;
		}

        if (m_context != null)
        {
        	GShareBaseUtility.doLogger("into weixin share engine share API"
        			+ ", current package name is:" + m_context.getPackageName()
        			+ ", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context)
        			+ ", weixin app id is:" + m_platform.getAppID());
        }
		
		// onOpen is sent only after the app id and install checks pass. The null-API check and the
		// unsupported-media branch below still report onError after onOpen.
		if (!isInstall()) {
			String strMsg = "微信APP未安装。";
			if (m_shareListener != null) {
				m_shareListener.onError(m_platform.getPlatformType(), strMsg);
			}
			GShareLogUtils.e(strMsg);
			return;
		}
		
		if (m_shareListener != null)
        {
            m_shareListener.onOpen(m_platform.getPlatformType());
        }
		
		if (m_wxApi == null)
		{
			String strMsg = "创建IWXAPI实例失败，当前应用可能未在腾讯微信接入平台审核通过。";
			GShareLogUtils.e(strMsg);
			if (m_shareListener != null)
	        {
	            m_shareListener.onError(m_platform.getPlatformType(), strMsg);
	        }
			return;
		}	
		
		WXMediaMessage msg = new WXMediaMessage();
		String strType = "undefined";
		// A single-pass block: each media branch fills msg and falls out, and an unsupported type
		// reports onError and returns.
		do{
			if (shareMedia instanceof GShareWebMedia) {
				strType = "webpage";
				GShareWebMedia weiXinMedia = (GShareWebMedia)shareMedia;
				WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = weiXinMedia.getWebPageUrl();
                msg.mediaObject = webpage;
                           
                msg.title = weiXinMedia.getTitle();                 
                msg.description = weiXinMedia.getDescription();     
                msg.thumbData = GShareBitmapUtils.bitmap2Bytes(weiXinMedia.getThumb());                        
            }else if (shareMedia instanceof GShareTextMedia) {
            	strType = "text";
                GShareTextMedia weiXinMedia = (GShareTextMedia)shareMedia;
                WXTextObject textObj = new WXTextObject();
                textObj.text = weiXinMedia.getText();

                msg.mediaObject = textObj;
                msg.description = weiXinMedia.getText();
            }else if (shareMedia instanceof GShareVendorSDKImageMedia) {
            	strType = "image";
                GShareVendorSDKImageMedia weiXinMedia = (GShareVendorSDKImageMedia)shareMedia;

                Log.e("GShareWXEngine", "111 " +System.currentTimeMillis());

                // The file name is the current milliseconds plus ".jpg", placed in the app's
                // external files directory.
                String imgFileName = System.currentTimeMillis()+".jpg";
                String imagePath = "";
                // If getting the directory throws, the path stays empty and the background save
                // still runs with that empty path.
                try {
                    imagePath = m_context.getExternalFilesDir(null).toString() + "/"+imgFileName;
                } catch (Exception e) {
                    GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                }
                GShareBaseUtility.doLogger("WX share, save image path is:" + imagePath);
                final String finalImagePath = imagePath;
                // Save a copy of the shared image in the background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        GShareBitmapUtils.saveBitmapFile(weiXinMedia.getImage(), finalImagePath);
                        weiXinMedia.getImage().recycle();
                    }
                }).start();

                Log.e("GShareWXEngine", "222 " + System.currentTimeMillis());
                WXImageObject imgObj = new WXImageObject();

                // The full image is compressed toward the 128 KB limit on the calling thread while
                // the background save runs at the same time.
                imgObj.imageData = GShareBitmapUtils.compressBitmap(weiXinMedia.getImage(), sm_nMaxLenImageSupported);
                
                msg.mediaObject = imgObj;
                
                Bitmap bmp = weiXinMedia.getImage(); 
                // Width divided by height. Example: a 1000x500 bitmap gives 2.0, so the thumbnail
                // below is 200 wide and 200 / 2.0 = 100 high.
                float scale = (float) (bmp.getWidth() / (bmp.getHeight() * 1.0));

                Log.e("GShareWXEngine","444 "+System.currentTimeMillis());
                Bitmap thumbBmp = Bitmap.createScaledBitmap(weiXinMedia.getImage(), 200, (int)(200 / scale), true);
                Log.e("GShareWXEngine","555 "+System.currentTimeMillis());

                msg.thumbData = GShareBitmapUtils.bitmap2Bytes(thumbBmp);
                msg.title = weiXinMedia.getTitle();
                msg.description = weiXinMedia.getDescription();
                // The thumbnail is recycled here, and the caller's source bitmap once its copy is
                // saved, so the caller must not use that image afterwards.
                thumbBmp.recycle();
            }else if (shareMedia instanceof GShareVendorSDKMusicMedia) {
            	strType = "music";
                GShareVendorSDKMusicMedia weiXinMedia = (GShareVendorSDKMusicMedia)shareMedia;
                WXMusicObject musicObj = new WXMusicObject();
                musicObj.musicUrl = weiXinMedia.getMusicUrl();  

                msg.mediaObject = musicObj;

                msg.title = weiXinMedia.getTitle();                 
                msg.description = weiXinMedia.getDescription();   
                msg.thumbData = GShareBitmapUtils.bitmap2Bytes(weiXinMedia.getThumb());            	
            }else if (shareMedia instanceof GShareVendorSDKVideoMedia) {
            	strType = "video";
                GShareVendorSDKVideoMedia weiXinMedia = (GShareVendorSDKVideoMedia)shareMedia;
                WXVideoObject videoObj = new WXVideoObject();
                videoObj.videoUrl = weiXinMedia.getVideoUrl();

                msg.mediaObject = videoObj;

                msg.title = weiXinMedia.getTitle();                 
                msg.description = weiXinMedia.getDescription();     
                msg.thumbData = GShareBitmapUtils.bitmap2Bytes(weiXinMedia.getThumb());               
            }else{
                if (m_shareListener != null)
                {
                    m_shareListener.onError(m_platform.getPlatformType(), "不支持的媒体类型");
                }
            	return;
            }
		}while(false);
		
		// Only thumbnails over 16384 bytes are recompressed; a null thumbnail is sent as null.
		if (msg.thumbData != null && msg.thumbData.length > sm_nMaxLenThumbSupported){
            msg.thumbData = GShareBitmapUtils.compressBitmap(msg.thumbData, sm_nMaxLenThumbSupported);
        }
		
        SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
        req.transaction = buildTransaction(strType);
        // Recorded before sendReq, so the handler can match the response when it arrives.
        m_lastTransaction = req.transaction;

		// WEIXIN_PLATFORM sends to a chat and WEIXIN_CIRCLE_PLATFORM to the timeline. Any other
		// platform type leaves req.scene unset.
		if (m_platform.getPlatformType() == GSharePlatformType.WEIXIN_PLATFORM) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else if (m_platform.getPlatformType() == GSharePlatformType.WEIXIN_CIRCLE_PLATFORM) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		// A false return is reported through onError. A true return sends nothing here, and the
		// result arrives later through the event handler.
		if (!m_wxApi.sendReq(req)) {
			if (m_shareListener != null) {
				m_shareListener.onError(m_platform.getPlatformType(), "wxapi sendReq failed.");
			}
			GShareBaseUtility.doLogger("wxapi sendReq failed.");
			GShareLogUtils.e("wxapi sendReq failed.");
		}
	}
}
