/*
 * Sends text, images, video or music to WeChat, WeChat Moments, QQ, QZone or Weibo through
 * Android's ACTION_SEND intents rather than a vendor SDK. A single process-wide instance, fetched
 * with getInstance, keeps the first context and a lazily filled cache of the target app
 * activities. share looks up the platform config and the target component, then checks that the
 * app is installed and accepts the media type. It builds the intent with text or file URIs and
 * starts it, reporting each failure, or the launch, to the listener.
 */
package com.velrizo.gshare.system_primal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;

import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GShareSystemPrimalEngine {

    private Context m_context = null;

    /**
     * Created by the first getInstance call. Later calls return it and ignore their context
     * argument.
     */
    private static GShareSystemPrimalEngine sm_systemPrimalEngine = null;

    private IWXAPI api;

    /**
     * Filled on demand by getPlatformComponentName, with one entry per platform.
     */
    private final Map<GSharePlatformType, ComponentName> m_mapComponentName = new HashMap<>();

    private GShareSystemPrimalEngine(Context context) {
        m_context = context;
    }

    public static GShareSystemPrimalEngine getInstance(Context context) {
        if (sm_systemPrimalEngine == null) {
            sm_systemPrimalEngine = new GShareSystemPrimalEngine(context);
        }
        return sm_systemPrimalEngine;
    }

    /**
     * Returns the cached component, or creates, caches and returns the hard-coded share activity
     * for the five known platforms. Any other type gets null, which is not cached and makes share
     * report the platform as unsupported.
     */
    private ComponentName getPlatformComponentName(GSharePlatformType platformType) {
        ComponentName componentName = m_mapComponentName.get(platformType);
        if (componentName == null) {
            switch (platformType) {
                case WEIXIN_PLATFORM:
                    componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    m_mapComponentName.put(platformType, componentName);
                    break;
                case WEIXIN_CIRCLE_PLATFORM:
                    componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    m_mapComponentName.put(platformType, componentName);
                    break;
                case QQ_PLATFORM:
                    componentName = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                    m_mapComponentName.put(platformType, componentName);
                    break;
                case QZONE_PLATFORM:
                    componentName = new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                    m_mapComponentName.put(platformType, componentName);
                    break;
                case SINA_WB_PLATFORM:
                    componentName = new ComponentName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity");
                    m_mapComponentName.put(platformType, componentName);
                    break;
            }
        }
        return componentName;
    }

    /**
     * Fixed support table: WeChat takes text, image and video; Moments takes only images; QQ takes
     * text, video, image and music; QZone and Weibo take text and image. Any other platform or
     * media returns false.
     */
    private boolean isPlatformSupportTheMedia(GSharePlatformType platformType, GShareBaseMedia shareMedia) {
        boolean isSupport = false;
        switch (platformType) {
            case WEIXIN_PLATFORM:
                if (shareMedia instanceof GShareTextMedia || shareMedia instanceof GShareSystemPrimalImageMedia
                        || shareMedia instanceof GShareSystemPrimalVideoMedia) {
                    isSupport = true;
                }
                break;
            case WEIXIN_CIRCLE_PLATFORM:
                if (shareMedia instanceof GShareSystemPrimalImageMedia) {
                    isSupport = true;
                }
                break;
            case QQ_PLATFORM:
                if (shareMedia instanceof GShareTextMedia || shareMedia instanceof GShareSystemPrimalVideoMedia
                        || shareMedia instanceof GShareSystemPrimalImageMedia || shareMedia instanceof GShareSystemPrimalMusicMedia) {
                    isSupport = true;
                }
                break;
            case QZONE_PLATFORM:
            case SINA_WB_PLATFORM:
                if (shareMedia instanceof GShareTextMedia || shareMedia instanceof GShareSystemPrimalImageMedia) {
                    isSupport = true;
                }
                break;
        }
        return isSupport;
    }

    /**
     * 利用ACTION_SEND直接分享到指定的平台，目前只能支持到：微信，朋友圈，QQ，新浪微博，QQ空间，其它平台不能保证可用。
     *
     * @param activity      发起分享的Activity。
     * @param platformType  要分享到的平台。
     * @param shareMedia    若为分享图片的话，图片路径不能为空。
     * @param shareListener 分享完成后的回调。
     */
    public void share(Activity activity, GSharePlatformType platformType, GShareBaseMedia shareMedia, GShareListener shareListener) {
        // Without a context or media nothing is shared, and the listener is not called.
        if (null == m_context || null == shareMedia) {
            return;
        }

        String logInfo = "";

        // The do/while(false) serves as a block that break can leave early. Every break falls
        // through to the single log call at the end.
        do {
            GSharePlatformConfig.GSharePlatform platform = GSharePlatformConfig.getPlatform(platformType);
            ComponentName componentName = getPlatformComponentName(platformType);

            if (null == platform || null == componentName) {
                logInfo = "暂不支持当前选择的分享平台。平台类型：" + platformType;
                GShareLogUtils.e(logInfo);
                if (null != shareListener) {
                    shareListener.onError(platformType, logInfo);
                }
                break;
            } else if (!GShareUtils.isInstalled(m_context, componentName)) {
                logInfo = platform.getRelatedAppName() + "未安装。";
                GShareLogUtils.e(logInfo);
                if (null != shareListener) {
                    shareListener.onError(platformType, logInfo);
                }
                break;
            }

            // Checked after the install test, so an uninstalled app is reported as missing even
            // when the media is also unsupported.
            if (!isPlatformSupportTheMedia(platformType, shareMedia)) {
                logInfo = platform.getPlatformName() + "不支持分享" + shareMedia.getMediaName();
                GShareLogUtils.e(logInfo);
                if (null != shareListener) {
                    shareListener.onError(platformType, logInfo);
                }
                break;
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            if (shareMedia instanceof GShareTextMedia) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, ((GShareTextMedia) shareMedia).getText());
            } else {
                // Every non-text media that passes the support check is cast to
                // GShareSystemPrimalMedia. The cast throws ClassCastException for any other type.
                GShareSystemPrimalMedia media = (GShareSystemPrimalMedia) shareMedia;

                List<String> mediaPaths = media.getMediaPaths();

                // An empty path list ends the share with an error. Its message is written by the
                // final log call.
                if (mediaPaths.isEmpty()) {
                    if (null != shareListener) {
                        shareListener.onError(platformType, "未传入媒体资源。");
                    }
                    logInfo = "通过系统分享失败，未传入所需分享媒体的路径。";
                    break;
                }

                if (1 == mediaPaths.size()) {
                    intent.setAction(Intent.ACTION_SEND);
                    File file = new File(mediaPaths.get(0));
                    // On Android 11 and up, the path becomes a content URI from the FileProvider
                    // registered as packageName + ".gshare.fileprovider", with no check that the
                    // file exists. Below that, a file URI is attached only when the path is an
                    // existing regular file, so a missing file leaves the intent without a stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        String authority = m_context.getPackageName() + ".gshare.fileprovider";
                        Uri fileUri = FileProvider.getUriForFile(m_context, authority, file);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    } else {
                        if (file.exists() && file.isFile()) {
                            if (shareMedia instanceof GShareSystemPrimalVideoMedia
                                    || shareMedia instanceof GShareSystemPrimalMusicMedia) {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            } else {
                                try {
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPaths.get(0))));
                                    intent.setType("image/*");
                                } catch (Exception e) {
                                    try {
                                        e.printStackTrace();
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Several paths go out as a list under EXTRA_STREAM with ACTION_SEND_MULTIPLE.
                    // Below Android 11, paths that are not existing regular files are left out of
                    // the list.
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    boolean isExistImage = false; //marks whether the resources contain pictures
                    for (String path : mediaPaths) {
                        // Recomputed for every path, so its final value depends only on the media
                        // class: true unless the media is video or music.
                        isExistImage = !(shareMedia instanceof GShareSystemPrimalVideoMedia)
                                && !(shareMedia instanceof GShareSystemPrimalMusicMedia);
                        File imageFile = new File(path);
                        Uri fileUri = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            String authority = m_context.getPackageName() + ".gshare.fileprovider";
                            fileUri = FileProvider.getUriForFile(m_context, authority, imageFile);
                            imageUris.add(fileUri);
                        } else {
                            if (imageFile.exists() && imageFile.isFile()) {
                                if (shareMedia instanceof GShareSystemPrimalVideoMedia
                                        || shareMedia instanceof GShareSystemPrimalMusicMedia) {
                                    fileUri = Uri.fromFile(imageFile);
                                    imageUris.add(fileUri);
                                } else {
                                    try {
                                        imageUris.add(Uri.fromFile(new File(path)));
                                        isExistImage = true;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                    if (isExistImage) {
                        intent.setType("image/*");
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                }

                // Replaces any type set above, so the intent always carries the media's own MIME
                // type.
                intent.setType(media.getMediaType());
                // different platform has different description keys
                switch (platformType) {
                    case WEIXIN_PLATFORM:
                    case QQ_PLATFORM:
                    case QZONE_PLATFORM:
                    case SINA_WB_PLATFORM: {
                        intent.putExtra(Intent.EXTRA_TEXT, media.getDescription());
                    }
                    break;
                    case WEIXIN_CIRCLE_PLATFORM: {
                        // Only image media reach this case, since Moments accepts nothing else.
                        intent.putExtra("Kdescription", media.getDescription());
                    }
                    break;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Installing a newly built VmPolicy with no detections replaces the process's
                // current policy. On Android 7 and up, this lets the file URIs built above reach
                // another app without a FileUriExposedException.
                StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(vmPolicyBuilder.build());
                vmPolicyBuilder.detectFileUriExposure();
            }

            // Weibo is targeted by package name, the other platforms by their component
            if (componentName.getPackageName().equals("com.sina.weibo")) {
                // setPackage lets Android choose whichever Weibo activity handles the action,
                // while setComponent pins the other platforms to their exact activity.
                intent.setPackage(componentName.getPackageName());
            } else {
                intent.setComponent(componentName);
            }

            try {
                Intent chooser = Intent.createChooser(intent, "Share");
                // Needed because m_context may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_context.startActivity(chooser);
                // onComplete here means the chooser was launched, not that the user finished
                // sharing.
                if (null != shareListener) {
                    shareListener.onComplete(platformType);
                }
                logInfo = "通过系统分享成功。";
            } catch (Exception e) {
                logInfo = "通过系统分享失败，启动对应的APP失败，平台类型：" + platformType + "，错误信息为：" + e.getMessage();
                GShareBaseUtility.doLogger(logInfo);
                if (null != shareListener) {
                    shareListener.onError(platformType, logInfo);
                }
                // Returns so the final log call is skipped, since the failure was already logged
                // just above.
                return;
            }

        } while (false);

        // Logs the outcome of every path that leaves the block by break or by finishing normally.
        GShareBaseUtility.doLogger(logInfo);
    }
}
