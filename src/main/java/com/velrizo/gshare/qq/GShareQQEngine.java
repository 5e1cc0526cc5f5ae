/*
 * Adapts the share-engine contract to the Tencent QQ SDK, sending web, image or music media to QQ
 * and web media only to Qzone. onCreate must run first: it stores the context and platform config
 * and builds the Tencent instance that share depends on. share checks the app ID, the Tencent
 * instance and that QQ is installed, then reports onOpen. It writes the media's bitmap to a
 * timestamped JPEG under the app's external files directory, fills a Bundle and hands it to the
 * SDK. The SDK's outcome comes back through m_uiListener, which forwards it to the listener of the
 * latest share call; the host activity must forward onActivityResult here for the QQ and Qzone
 * request codes.
 */
package com.velrizo.gshare.qq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class GShareQQEngine extends GShareBaseEngine {

    /**
     * Set in onCreate and used by share both for the installed-app check and for the directory
     * where the shared JPEG is written.
     */
    private Context m_context = null;
    /**
     * Activity passed to the most recent share call; the SDK is asked to launch QQ or Qzone from
     * it.
     */
    private Activity m_shareActivity = null;
    /**
     * Stays null if onCreate got no platform or the SDK gave back no instance; share then reports
     * the creation failure instead of sharing.
     */
    private Tencent m_tencent = null;
    /**
     * Downcast from the generic platform in onCreate; its type chooses the QQ or Qzone path in
     * share and tags every listener callback.
     */
    private GSharePlatformConfig.GShareQQPlatform m_platform;
    /**
     * Overwritten by each share call, so the outcome of an earlier share that is still pending is
     * reported to the newest listener.
     */
    private GShareListener m_shareListener;
    /**
     * One instance passed to every SDK share request; it turns SDK callbacks into GShareListener
     * calls tagged with the configured platform type.
     */
    private IUiListener m_uiListener = new IUiListener() {
        @Override
        public void onCancel() {
            GShareBaseUtility.doLogger("tencent qq share canceled");
            if (null != m_shareListener) {
                m_shareListener.onCancel(m_platform.getPlatformType());
            }
        }

        @Override
        public void onComplete(Object o) {
            GShareBaseUtility.doLogger("tencent qq share complete.");
            if (null != m_shareListener) {
                m_shareListener.onComplete(m_platform.getPlatformType());
            }
        }

        @Override
        public void onError(UiError e) {
            // The UiError's toString text is both logged and handed to the listener as the error
            // message.
            String str = e.toString();
            GShareLogUtils.e(str);
            GShareBaseUtility.doLogger("tencent qq share error, error msg is: " + str);
            if (null != m_shareListener) {
                m_shareListener.onError(m_platform.getPlatformType(), str);
            }
        }

        @Override
        public void onWarning(int i) {
            // Only warning code -19 is handled, by printing to standard output; no warning ever
            // reaches the GShareListener.
            if (i == -19) {
                System.out.println("请授权手Q访问分享的文件的读取权限");
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10103: QQ share request, 10104: Qzone share request
        if (10103 == requestCode || 10104 == requestCode) {
            GShareBaseUtility.doLogger("tencent qq share engine result, the requestCode is:"
                    + String.valueOf(requestCode) + ", the resultCode is:" + String.valueOf(resultCode));
            // The SDK gets the result with a null listener here; the extras read below are only
            // logged and never change what the caller is told.
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
            if (data != null) {
                String actionType = data.getStringExtra("key_action");
                if ((actionType != null) && !TextUtils.isEmpty(actionType)) {
                    GShareBaseUtility.doLogger("tencent qq result, the action type is:" + actionType);
                }

                String result = data.getStringExtra("result");
                if ((result != null) && !TextUtils.isEmpty(result)) {
                    GShareBaseUtility.doLogger("tencent qq result, the result is:" + result);
                }
            }
        }
    }

    @Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
        m_context = context;
        // A config of any other subclass makes this cast throw ClassCastException; a null config
        // skips instance creation and leaves m_tencent null.
        m_platform = (GSharePlatformConfig.GShareQQPlatform) platform;
        if (m_platform != null) {
            Tencent.setIsPermissionGranted(true);
            // The authority is built from the package name, e.g. package com.example.app gives
            // com.example.app.gshare.fileprovider, and is passed to createInstance.
            String authority = m_context.getApplicationInfo().packageName + ".gshare.fileprovider";
            m_tencent = Tencent.createInstance(m_platform.getAppID(), m_context, authority);
        }
    }

    @Override
    public void share(Activity activity, GShareBaseMedia media, GShareListener listener) {
        m_shareActivity = activity;
        m_shareListener = listener;

        // Only a null app ID is rejected here, before any SDK call or onOpen.
        if (m_platform.getAppID() == null) {
            GShareLogUtils.e("QQ平台暂未设置其APPID相关信息，导致分享失败。");
            if (null != m_shareListener) {
                m_shareListener.onError(m_platform.getPlatformType(), "QQ平台暂未设置其APPID相关信息，导致分享失败。");
            }
            return;
        }

        if (m_context != null) {
            // Diagnostic log only, written when onCreate supplied a context.
            GShareBaseUtility.doLogger("into tencent qq share engine share API, current package name is:"
                    + m_context.getPackageName() + ", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context)
                    + ", Tencent QQ app id is:" + m_platform.getAppID());
        }

        if (m_tencent != null) {
            // Only the QQ package name is given, with an empty class name; if GShareUtils reports
            // it missing, the share ends with an error before onOpen fires.
            ComponentName cn = new ComponentName("com.tencent.mobileqq", "");
            if (!GShareUtils.isInstalled(m_context, cn)) {
                GShareLogUtils.e("腾讯QQ未安装。");
                if (null != m_shareListener) {
                    m_shareListener.onError(m_platform.getPlatformType(), "腾讯QQ未安装。");
                }
                return;
            }

            // onOpen fires before the media type is checked, so an unsupported type produces
            // onOpen followed by onError.
            if (m_shareListener != null) {
                m_shareListener.onOpen(m_platform.getPlatformType());
            }

            String dstFileUrl = "";
            // The file is named by the current millisecond count, e.g. a clock reading of 1234
            // gives 1234.jpg.
            String dstImgFileName = System.currentTimeMillis() + ".jpg";
            try {
                // If the external files directory is unavailable the resulting exception is caught
                // and dstFileUrl stays empty.
                dstFileUrl = m_context.getExternalFilesDir(null).toString() + "/" + dstImgFileName;
            } catch (Exception e) {
                GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
            }

            GShareBaseUtility.doLogger("QQ share, save image path is:" + dstFileUrl);
            File dstFile = new File(dstFileUrl);
            // A file already at this path is removed before saveBitmapFile writes the new bitmap.
            if (dstFile.exists()) {
                dstFile.delete();
            }

            Bundle params = new Bundle();
            // Every platform type other than QZONE_PLATFORM takes the QQ path, which accepts three
            // media types; the Qzone path accepts web media only.
            if (m_platform.getPlatformType() != GSharePlatformType.QZONE_PLATFORM) {
                if (media instanceof GShareWebMedia) {
                    GShareWebMedia webMedia = (GShareWebMedia) media;
                    GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), dstFileUrl);
                    // Each branch sets its own req_type and puts only the keys it fills; the web
                    // branch sends title, summary, target link and local thumbnail path.
                    params.putInt("req_type", 1);
                    params.putString("title", webMedia.getTitle());
                    params.putString("summary", webMedia.getDescription());
                    params.putString("targetUrl", webMedia.getWebPageUrl());
                    params.putString("imageLocalUrl", dstFileUrl);
                    m_tencent.shareToQQ(m_shareActivity, params, m_uiListener);
                } else if (media instanceof GShareVendorSDKImageMedia) {
                    GShareVendorSDKImageMedia imgMedia = (GShareVendorSDKImageMedia)media;
                    GShareBitmapUtils.saveBitmapFile(imgMedia.getImage(), dstFileUrl);
                    // The image branch sends only the saved image path, with no title, summary or
                    // link.
                    params.putInt("req_type", 5);
                    params.putString("imageLocalUrl", dstFileUrl);
                    m_tencent.shareToQQ(m_shareActivity, params, m_uiListener);
                } else if (media instanceof GShareVendorSDKMusicMedia) {
                    GShareVendorSDKMusicMedia musicMedia = (GShareVendorSDKMusicMedia)media;
                    GShareBitmapUtils.saveBitmapFile(musicMedia.getThumb(), dstFileUrl);
                    params.putInt("req_type", 2);
                    params.putString("title", musicMedia.getTitle());
                    params.putString("summary", musicMedia.getDescription());
                    // The music URL serves as both the click target and the audio_url.
                    params.putString("targetUrl", musicMedia.getMusicUrl());
                    params.putString("imageLocalUrl", dstFileUrl);
                    params.putString("audio_url", musicMedia.getMusicUrl());
                    m_tencent.shareToQQ(m_shareActivity, params, m_uiListener);
                } else {
                    // No SDK call is made for unsupported media, so this error is the only outcome
                    // the listener receives after onOpen.
                    if (null != m_shareListener) {
                        m_shareListener.onError(m_platform.getPlatformType(), "不支持的媒体类型。");
                    }
                }
            } else {
                if (media instanceof GShareWebMedia) {
                    GShareWebMedia webMedia = (GShareWebMedia) media;
                    GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), dstFileUrl);
                    params.putInt("req_type", 1);
                    params.putString("title", webMedia.getTitle());
                    params.putString("summary", webMedia.getDescription());
                    params.putString("targetUrl", webMedia.getWebPageUrl());
                    // Qzone takes the thumbnail as a list of paths under imageUrl rather than the
                    // single imageLocalUrl used for QQ.
                    ArrayList<String> files = new ArrayList<>();
                    files.add(dstFileUrl);
                    params.putStringArrayList("imageUrl", files);
                    m_tencent.shareToQzone(m_shareActivity, params, m_uiListener);
                } else {
                    if (null != m_shareListener) {
                        m_shareListener.onError(m_platform.getPlatformType(), "不支持的媒体类型。");
                    }
                }
            }

        } else {
            // Reached when onCreate produced no Tencent instance; the listener gets the same text
            // as the log.
            GShareLogUtils.e("创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。");
            if (null != m_shareListener) {
                m_shareListener.onError(m_platform.getPlatformType(), "创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。");
            }
        }
    }

}
