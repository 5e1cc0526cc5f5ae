/*
 * Shares web pages, text, images or local videos to Sina Weibo through the Weibo open SDK and
 * passes the SDK's result on to a GShareListener. onCreate must run first to store the context and
 * the Weibo platform config. share then creates the static SDK handle, registers the app unless
 * Config.WB_REGISTERED is already set, and hands off to shareStart. shareStart checks the app key
 * and the client install, converts the media into a WeiboMultiMessage and sends it. The result
 * comes back through onActivityResult, where the SDK calls onComplete, onCancel or onError on this
 * object.
 */
package com.velrizo.gshare.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.galmera.offline.config.Config;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.content.FileProvider;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.File;
import java.util.UUID;

public class GShareSinaWBEngine extends GShareBaseEngine implements WbShareCallback {

    private Context m_context = null;

    private String TAG = GShareSinaWBEngine.class.getSimpleName();

    private GShareListener m_shareListener = null;

    /**
     * Static, so the handle created by the most recent share call is the one onActivityResult
     * uses, even across engine instances.
     */
    private static IWBAPI mWBAPI = null;

    private GSharePlatformConfig.GShareSinaWBPlatform m_platform = null;

    /**
     * Shrinks a bitmap whose pixel data exceeds 2097152 bytes by dividing both sides by
     * sqrt(byteCount / 2097152). This cuts the pixel count, and so the byte count, to about the
     * limit while keeping the aspect ratio. Example: a 4000x3000 ARGB_8888 bitmap has 48,000,000
     * bytes. The ratio is about 22.89 and its root about 4.784, which gives 836x627, or 2,096,688
     * bytes. Bitmaps at or under the limit are returned unchanged.
     */
    private Bitmap dealLargeImage(Bitmap target) {
        /**
         * Calculate the size to scale.
         */
        int destWidth = (int) (target.getWidth() / Math.sqrt(target.getByteCount() * 1.0 / 2097152));
        // Both target sizes are computed for every bitmap but are only applied in the branch
        // below. For small bitmaps they come out larger than the original and are never used.
        int destHeight = (int) (target.getHeight() / Math.sqrt(target.getByteCount() * 1.0 / 2097152));

        /**
         * If the image is larger than the target size, carry out the compression operation.
         */
        if (target.getByteCount() > 2097152) {
            // With filter set to true the downscale is smoothed, and the result is a separate
            // bitmap returned in place of the input.
            target = Bitmap.createScaledBitmap(target, destWidth, destHeight, true);
        }
        return target;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mWBAPI is only set by share, so results that arrive before any share call are ignored.
        // doResultIntent reads the returned intent and calls back one of onComplete, onCancel or
        // onError on this object.
        if (null != mWBAPI) {
            mWBAPI.doResultIntent(data, this);
        }
    }

    @Override
    public void onCancel() {
        GShareBaseUtility.doLogger("sina weibo share canceled.");
        // m_shareListener is only assigned in shareStart, so a callback before any share finds it
        // null. m_platform must already be set by onCreate.
        if (null != m_shareListener) {
            m_shareListener.onCancel(m_platform.getPlatformType());
        }
    }

    @Override
    public void onComplete() {
        GShareBaseUtility.doLogger("sina weibo share complete.");
        if (null != m_shareListener) {
            m_shareListener.onComplete(m_platform.getPlatformType());
        }
    }

    @Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
        // Must be called before share, which reads m_platform on every path. The cast throws
        // ClassCastException if a config for another platform is passed.
        m_context = context;
        m_platform = (GSharePlatformConfig.GShareSinaWBPlatform) platform;
    }

    @Override
    public void onError(UiError uiError) {
        String errorMessage = null;
        if (null != uiError) {
            // Joins the SDK's code, detail and message into one string that goes to both the log
            // and the listener.
            errorMessage = "error code is: " + uiError.errorCode + " " + "error detail is: " + uiError.errorDetail + "error message: " + uiError.errorMessage;
            GShareBaseUtility.doLogger("sina weibo share error, " + errorMessage);
            if (null != m_shareListener) {
                m_shareListener.onError(m_platform.getPlatformType(), errorMessage);
            }
        } else if (null != m_shareListener) {
            // Without a UiError the listener still receives a generic failure text, so it is never
            // left without a result.
            m_shareListener.onError(m_platform.getPlatformType(), "分享失败");
        }
    }

    @Override
    public void share(final Activity context, final GShareBaseMedia shareMedia, final GShareListener shareListener) {
        AuthInfo authInfo = new AuthInfo(context, m_platform.getAppKey(), Config.WEIBO_REDIRECTURL, "all");
        // A new handle is made on every call and replaces the static one.
        mWBAPI = WBAPIFactory.createWBAPI(context);

        // Registration is skipped once an earlier success has set the shared flag. Otherwise
        // shareStart only runs from the SDK's success callback, so the share waits until
        // registration finishes.
        if (Config.WB_REGISTERED)
            shareStart(context, shareMedia, shareListener);
        else
            mWBAPI.registerApp(context, authInfo, new SdkListener() {

                @Override
                public void onInitSuccess() {
                    // Set before sharing so that later calls go straight to shareStart.
                    Config.WB_REGISTERED = true;
                    shareStart(context, shareMedia, shareListener);
                }

                @Override
                public void onInitFailure(Exception e) {
                    Log.e(TAG, "mWBAPI initFailure: " + (e != null ? e.getMessage() : ""));
                    // On failure shareStart never runs, and the listener gets the exception
                    // message, or an empty string when there is none.
                    if (shareListener != null)
                        shareListener.onError(m_platform.getPlatformType(), e != null ? e.getMessage() : "");
                }
            });
    }

    /**
     * Uses mWBAPI without a null check, so it must run after share has created it. It stores the
     * listener for the result callbacks, then stops with an error if the app key is null or the
     * Weibo client is not installed.
     */
    public void shareStart(final Activity context, final GShareBaseMedia shareMedia, final GShareListener shareListener) {
        m_shareListener = shareListener;

        if (m_platform.getAppKey() == null) {
            GShareLogUtils.e("新浪微博平台暂未设置其APPID相关信息，导致分享失败。");
            if (null != m_shareListener) {
                m_shareListener.onError(m_platform.getPlatformType(), "新浪微博平台暂未设置其APPID相关信息，导致分享失败。");
            }
        } else {

            // Only logs, and is skipped when onCreate received no context.
            if (m_context != null) {
                GShareBaseUtility.doLogger("into sina weibo share engine share API, current package name is:" + m_context.getPackageName()
                        + ", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context)
                        + ", sina weibo app key is:" + m_platform.getAppKey() + "iswbappinstalled: " + mWBAPI.isWBAppInstalled());
            }
            if (!mWBAPI.isWBAppInstalled()) {

                if (null != m_shareListener) {
                    m_shareListener.onError(m_platform.getPlatformType(), "新浪微博APP未安装。");
                }
                GShareLogUtils.e("sina weibo not install");
            } else {
                if (null != m_shareListener) {
                    // onOpen fires before the media is checked, so the video and unsupported-type
                    // branches below can report an error after it.
                    m_shareListener.onOpen(m_platform.getPlatformType());
                }

                WeiboMultiMessage wbMessage = new WeiboMultiMessage();
                if (shareMedia instanceof GShareWebMedia) {

                    GShareWebMedia webMediaObject = (GShareWebMedia) shareMedia;

                    WebpageObject webpageObject = new WebpageObject();
                    // Each web page object gets a fresh random identify string.
                    webpageObject.identify = UUID.randomUUID().toString();
                    webpageObject.title = webMediaObject.getTitle();
                    webpageObject.description = webMediaObject.getDescription();
                    webpageObject.thumbData = GShareBitmapUtils.bitmap2Bytes(webMediaObject.getThumb(), 85);
                    webpageObject.actionUrl = webMediaObject.getWebPageUrl();
                    webpageObject.defaultText = "分享网页";

                    wbMessage.mediaObject = webpageObject;
                } else if (shareMedia instanceof GShareTextMedia) {

                    GShareTextMedia textMediaObject = (GShareTextMedia) shareMedia;

                    TextObject textObject = new TextObject();
                    textObject.text = textMediaObject.getText();

                    wbMessage.textObject = textObject;
                } else if (shareMedia instanceof GShareVendorSDKImageMedia) {
                    Log.e("GShareSinaWBEngine", "111 " + System.currentTimeMillis());
                    GShareVendorSDKImageMedia imageMediaObject = (GShareVendorSDKImageMedia) shareMedia;

                    ImageObject imageObject = new ImageObject();
                    // The image is written to a JPEG named by the current milliseconds in the
                    // app's external files directory. If the directory lookup throws, the path
                    // stays empty and the failure is only logged.
                    String shareImagePath = "";
                    String strTempJpegFileName = System.currentTimeMillis() + ".jpg";
                    try {
                        shareImagePath = m_context.getExternalFilesDir(null).toString() + "/" + strTempJpegFileName;
                    } catch (Exception e) {
                        GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                    }
                    // Removes any file already at that name before the bitmap is saved there.
                    File file = new File(shareImagePath);
                    if (file.exists()) {
                        file.delete();
                    }

                    GShareBaseUtility.doLogger("sina share, save image path is:" + shareImagePath);
                    Log.e("GShareSinaWBEngine", "222 " + System.currentTimeMillis());
                    GShareBitmapUtils.saveBitmapFile(imageMediaObject.getImage(), shareImagePath);
                    Log.e("GShareSinaWBEngine", "255 " + System.currentTimeMillis());
                    // The message carries the bitmap itself, reduced by dealLargeImage to about
                    // 2097152 bytes of pixel data, rather than the saved file's path.
                    imageObject.setImageData(dealLargeImage(imageMediaObject.getImage()));
                    Log.e("GShareSinaWBEngine", "333 " + System.currentTimeMillis());

                    wbMessage.imageObject = imageObject;
                } else if (shareMedia instanceof GShareVendorSDKVideoMedia) {
                    GShareVendorSDKVideoMedia videoShareMediaObject = (GShareVendorSDKVideoMedia) shareMedia;

                    File file = new File(videoShareMediaObject.getVideoUrl());
                    // A missing path or a directory ends the share with an error before any
                    // message is sent.
                    if (!file.exists() || !file.isFile()) {
                        if (null != shareListener) {
                            shareListener.onError(m_platform.getPlatformType(), "媒体资源为空。");
                        }
                        return;
                    }

                    VideoSourceObject videoSourceObject = new VideoSourceObject();
                    // From Android 7 on, the video is passed as a content URI from the Weibo SDK's
                    // FileProvider, with authority packageName + ".fileprovider". On apps
                    // targeting that level, file URIs handed to another app throw
                    // FileUriExposedException. Older versions use a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        videoSourceObject.videoPath = FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".fileprovider", file);
                    } else {
                        videoSourceObject.videoPath = Uri.fromFile(file);
                    }
                    TextObject textObject = new TextObject();
                    // A null description becomes empty text, so the video message always carries a
                    // text object.
                    if (videoShareMediaObject.getDescription() != null)
                        textObject.text = videoShareMediaObject.getDescription();
                    else
                        textObject.text = "";
                    wbMessage.textObject = textObject;
                    wbMessage.videoSourceObject = videoSourceObject;
                } else {
                    if (null != shareListener) {
                        // Any other media type stops here with an error, and nothing is sent.
                        shareListener.onError(m_platform.getPlatformType(), "不支持的媒体类型。");
                    }
                    return;
                }

                // Only reached when one of the four media branches has filled the message.
                mWBAPI.shareMessage(context, wbMessage, false);
            }
        }
    }
}
