/*
 * Routes share requests either to vendor SDK engines for WeChat, QQ and Sina Weibo or to the
 * Android system share path, and passes recording, logging and activity callbacks on to other
 * helpers. A background config download picks per-channel platform app IDs and an expected
 * signature. These later decide whether a vendor share must fall back to the system path with
 * converted media. SDK_CHOOSE_PLATFORM opens a dialog built from three parallel static lists and
 * filtered by media type; picking a row re-enters the same share method with the chosen platform.
 * Engines are cached per platform type, and the WeChat engine used last is kept for WeChat
 * responses. getInstance must run with a non-null context before any method that reads the stored
 * context.
 */
package com.velrizo.gshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.qq.GShareQQEngine;
import com.velrizo.gshare.record.GRecordEngine;
import com.velrizo.gshare.share_dialog.GShareDialog;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.sina.GShareSinaWBEngine;
import com.velrizo.gshare.system_primal.GShareSystemPrimalEngine;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.glog.GLogUtils;
import com.velrizo.gshare.weixin.GShareWXCallback;
import com.velrizo.gshare.weixin.GShareWXEngine;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信、QQ、新浪微博，三方集成分享接口，该接口类的功能：把三方平台的接口统一处理，对外只提供众多分享的API。
 */

public class GShareInterface {

    /**
     * Written to the log once, when the singleton is constructed.
     */
    private static final String GSHARE_SDK_VERSION = "1";
    /**
     * One platform entry from the cloud config. m_nPlatformID keeps Java's default 0 when
     * platform_id is absent, and 0 is the value the apply step treats as WeChat. m_strAppID stays
     * null when app_id is absent.
     */
    private static class GShareChannelSharePlatformInfo {
        public String m_strAppID;
        public int m_nPlatformID;
    }

    /**
     * One channel entry from the cloud config. m_strSignature, when present, is compared with the
     * running app's signature before a vendor SDK share. m_lstSharePlatformsInfos starts empty and
     * can later receive entries merged in from the default list.
     */
    private static class GShareChannelInfos {
        public String m_strChannelID;
        public String m_strPackageName;
        public String m_strSignature;
        public List<GShareChannelSharePlatformInfo> m_lstSharePlatformsInfos = new ArrayList<>();
    }

    /**
     * Set only by the constructor, and only when it gets a non-null context. Resource lookups,
     * signature reads, file directory lookups and the system share engine all read it, so
     * getInstance must have been called with a real context first.
     */
    private static Context m_context;
    /**
     * Created lazily by getInstance and never replaced, so the context passed on the first call
     * decides both the stored context and the initial dialog lists.
     */
    private static GShareInterface sm_shareInterface;
    /**
     * Engine cache keyed by platform type, filled by getShareEngine and walked by
     * onActivityResult. WEIXIN_PLATFORM and WEIXIN_CIRCLE_PLATFORM each get their own key and
     * their own engine instance.
     */
    private final static Map<GSharePlatformType, GShareBaseEngine> m_mapShareEngine = new HashMap<>();
    /**
     * Engine of the most recent vendor SDK share if it was a WeChat engine, otherwise null.
     * onShareCallback reads it to route WeChat responses.
     */
    private static GShareBaseEngine shareEngine;

    // 微信回调
    private static GShareWXCallback m_wxCallback = null;

    // 服务初始化相关
    private static boolean m_bIsSubmitDataConfigInitSucceed = false;
    private static String m_strAppVersion = null;

    // 子渠道分享信息相关
    private static final int WEIXIN_PLATFORM_LARGE_ASSORTMENT_TYPE      = 0;
    /**
     * Values of platform_id in the cloud config: 0 (above) selects the WeChat app ID, 1 the QQ app
     * ID and 2 the Sina Weibo app key. Any other value is skipped when app IDs are applied.
     */
    private static final int QQ_PLATFORM_LARGE_ASSORTMENT_TYPE          = 1;
    private static final int SINA_WB_PLATFORM_LARGE_ASSORTMENT_TYPE     = 2;

    /**
     * Set to true only inside the config worker, once a channel entry has been applied. A failed
     * download or an unmatched channel leaves it false, so a later initChannelShareEnv call
     * downloads again.
     */
    private static boolean m_bIsChannelShareEnvInitSucceed = false;
    /**
     * Maps package name to channel entry and is filled during parsing. The first entry seen for a
     * package wins, and entries from earlier parses remain because nothing here clears the map.
     */
    private static Map<String, GShareChannelInfos> m_mapPackageNameShareInfos = new HashMap<>();
    /**
     * Platform entries from default_gshare_infos, used to fill in platforms that a matched channel
     * does not list. Each parse appends to it rather than replacing it.
     */
    private static GShareChannelInfos m_defaultChannelInfos = null;
    /**
     * Channel entry chosen by the config worker, or null when none matched. When non-null with a
     * signature, it turns on the signature check in doShareWithVendorSDK.
     */
    private static GShareChannelInfos m_curChannelShareInfos = null;

    // 分享支持项
    public static int WEIXIN_PLATFORM_SUPPORT_OPTION = 0x0001;
    public static int WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION = 0x0002;
    public static int QQ_PLATFORM_SUPPORT_OPTION =0x0004;
    public static int QZONE_PLATFORM_SUPPORT_OPTION = 0x0008;
    public static int SINA_WB_PLATFORM_SUPPORT_OPTION = 0x0010;
    /**
     * Bit mask of enabled dialog platforms. The default ORs all five options:
     * 0x01|0x02|0x04|0x08|0x10 = 0x1F.
     */
    private static int m_platformOptions = WEIXIN_PLATFORM_SUPPORT_OPTION
            | WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION
            | QQ_PLATFORM_SUPPORT_OPTION
            | QZONE_PLATFORM_SUPPORT_OPTION
            | SINA_WB_PLATFORM_SUPPORT_OPTION;

    /**
     * Parallel lists for the chooser dialog: index i in each list is the label, drawable id and
     * platform of one row, so every add or remove must touch all three at the same index. The
     * share methods find rows to filter by their label text, so renaming a label changes which
     * rows those filters catch.
     */
    private static List<String> m_GShareDialog_Texts = new ArrayList<>();
    private static List<Integer> m_GShareDialog_Imgs = new ArrayList<>();
    private static List<GSharePlatformType> m_GShareDialog_platformTypes = new ArrayList<>();

    /**
     * Logs the version, then with a non-null context stores it and fills the dialog lists with all
     * five platforms in a fixed order: WeChat friend, WeChat moments, QQ friend, QZone, Sina
     * Weibo. With a null context it returns before any of this, and getInstance still caches the
     * half-set object.
     */
    private GShareInterface(Context context) {

        GShareBaseUtility.doLogger("current share engine version name is:" + GSHARE_SDK_VERSION);
        if (context == null) {
            GShareBaseUtility.doLogger("the context param is null.");
            return;
        }

        m_context = context;

        // Icons are looked up by resource name in the context's own package rather than through
        // generated R constants, so the host app supplies these drawables.
        int WX_ID = GShareBaseUtility.getResourceId(m_context, "ic_share_wx", "drawable", m_context.getPackageName());
        int WX_friend_ID = GShareBaseUtility.getResourceId(m_context, "ic_share_wx_friends", "drawable", m_context.getPackageName());
        int QQID = GShareBaseUtility.getResourceId(m_context, "ic_share_qq", "drawable", m_context.getPackageName());
        int QQ_Space_ID = GShareBaseUtility.getResourceId(m_context, "ic_share_qq_space", "drawable", m_context.getPackageName());
        int SINA_Weibo_ID = GShareBaseUtility.getResourceId(m_context, "ic_share_xl", "drawable", m_context.getPackageName());

        GSharePlatformType platformType_friend = GSharePlatformType.WEIXIN_PLATFORM;
        GSharePlatformType platformType_moments = GSharePlatformType.WEIXIN_CIRCLE_PLATFORM;
        GSharePlatformType platformType_qq = GSharePlatformType.QQ_PLATFORM;
        GSharePlatformType platformType_qqSpace = GSharePlatformType.QZONE_PLATFORM;
        GSharePlatformType platformType_sina = GSharePlatformType.SINA_WB_PLATFORM;

        String[] shareDialogTexts= new String[]{"微信好友","微信朋友圈","QQ好友","QQ空间","新浪微博"};
        Integer[] shareDialogImgs = new Integer[]{WX_ID,WX_friend_ID,QQID,QQ_Space_ID,SINA_Weibo_ID};
        GSharePlatformType[] shareDialogPlatformTypes=new GSharePlatformType[]{platformType_friend,platformType_moments,platformType_qq,platformType_qqSpace,platformType_sina};

        // The lists are only appended here. Because getInstance builds the object once, each label
        // appears once.
        m_GShareDialog_Texts.addAll(Arrays.asList(shareDialogTexts));
        m_GShareDialog_Imgs.addAll(Arrays.asList(shareDialogImgs));
        m_GShareDialog_platformTypes.addAll(Arrays.asList(shareDialogPlatformTypes));

        // Runs at construction, so the VM policy is replaced as soon as the singleton exists.
        initPhotoError();
    }

    public static void clearCustomData() {
        GLogUtils.clearCustomData();
    }

    /**
     * Wraps a finished recording in a system video media item and opens the platform chooser
     * through the system share path. If no instance exists yet, getInstance(activity) makes the
     * activity the stored context.
     */
    private static void doRecordShare(Activity activity, GShareListener shareListener, String strRecordSavePath) {
        GShareSystemPrimalVideoMedia sharePrimalVideoMedia = new GShareSystemPrimalVideoMedia();
        sharePrimalVideoMedia.setDescription("视频分享.");
        sharePrimalVideoMedia.addMediaPath(strRecordSavePath);

        GShareInterface shareInterface = GShareInterface.getInstance(activity);
        shareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, sharePrimalVideoMedia, shareListener);
    }

    /**
     * Only tears down the recording service; cached engines, channel config and the singleton stay
     * in place.
     */
    public static void free() {
        GRecordEngine.destroyRecordService();
    }

    /**
     * Returns the single instance; the context argument is ignored on every call after the first.
     */
    public static GShareInterface getInstance(Context context) {
        if (sm_shareInterface == null)
            sm_shareInterface = new GShareInterface(context);
        return sm_shareInterface;
    }

    public static String getRecordFilePath() {
        return GRecordEngine.getRecordFilePath();
    }
    public static int getRecordStatus(){
       return GRecordEngine.getRecordStatus();
    }
    /**
     * Returns the cached engine for the type and creates it on first use. Both WeChat types map to
     * GShareWXEngine, both QQ types to GShareQQEngine, and Sina Weibo to GShareSinaWBEngine. Any
     * other type, such as SDK_CHOOSE_PLATFORM, is never cached, and the final lookup returns null.
     */
    public static GShareBaseEngine getShareEngine(GSharePlatformType platformType) {

        GShareBaseEngine curEngine = m_mapShareEngine.get(platformType);
        if(curEngine == null) {
            switch (platformType) {
                case WEIXIN_PLATFORM:
                case WEIXIN_CIRCLE_PLATFORM: {
                    curEngine = new GShareWXEngine();
                    m_mapShareEngine.put(platformType, curEngine);
                }
                    break;
                case QQ_PLATFORM:
                case QZONE_PLATFORM: {
                    curEngine = new GShareQQEngine();
                    m_mapShareEngine.put(platformType, curEngine);
                }
                    break;
                case SINA_WB_PLATFORM: {
                    curEngine = new GShareSinaWBEngine();
                    m_mapShareEngine.put(platformType, curEngine);
                }
                    break;
                default:
                    break;
            }
        }

        // Reads back from the map, so the newly created case and the cached case share one return
        // path.
        return m_mapShareEngine.get(platformType);
    }

    /**
     * Downloads and applies the channel config on a new thread and returns at once. App IDs and
     * m_curChannelShareInfos are set only when that thread finishes, so shares started earlier run
     * with whatever IDs were set before. The early return covers only a run that already applied a
     * channel entry.
     */
    public static void initChannelShareEnv(final Context context, final String strCloudConfigUrl) {

        if(m_bIsChannelShareEnvInitSucceed){
            GShareBaseUtility.doLogger("the channel share env is already initialized succeed.");
            return;
        }

        new Thread(new Runnable() {

            // Merges default platform entries into the given channel for each platform_id it
            // lacks, then pushes every app ID to the matching setter. Example: defaults {0:A, 1:B}
            // and channel {0:C} become {0:C, 1:B}, so WeChat gets C and QQ gets B. The merge
            // appends to the channel's own list, so the parsed entry keeps the added defaults.
            private void setPlatformAppID(GShareChannelInfos channelInfo){
                if(m_defaultChannelInfos != null){

                    for(GShareChannelSharePlatformInfo defaultInfo : m_defaultChannelInfos.m_lstSharePlatformsInfos){
                        boolean bFound = false;
                        // Only the presence of a matching platform_id matters. A channel's own app
                        // ID is never replaced by the default one, even when it is null.
                        for(GShareChannelSharePlatformInfo info : channelInfo.m_lstSharePlatformsInfos){
                            if(defaultInfo.m_nPlatformID == info.m_nPlatformID){
                                bFound = true;
                            }
                        }
                        if(!bFound) {
                            channelInfo.m_lstSharePlatformsInfos.add(defaultInfo);
                        }
                    }
                }

                // Marked before the setters run. Setters ignore null or empty IDs, so an entry
                // without app_id leaves the earlier value in place.
                m_bIsChannelShareEnvInitSucceed = true;
                for(GShareChannelSharePlatformInfo info : channelInfo.m_lstSharePlatformsInfos){
                    switch (info.m_nPlatformID){
                        case WEIXIN_PLATFORM_LARGE_ASSORTMENT_TYPE: {
                            GShareBaseUtility.doLogger("current channel wechat app id is:" + info.m_strAppID);
                            setWXAppID(info.m_strAppID);
                        }
                            break;
                        case QQ_PLATFORM_LARGE_ASSORTMENT_TYPE: {
                            GShareBaseUtility.doLogger("current channel qq app id is:" + info.m_strAppID);
                            setQQAppID(info.m_strAppID);
                        }
                            break;
                        case SINA_WB_PLATFORM_LARGE_ASSORTMENT_TYPE:{
                            GShareBaseUtility.doLogger("current channel sina weibo app id is:" + info.m_strAppID);
                            setSinaWBAppKey(info.m_strAppID);
                        }
                            break;
                        default: {

                        }
                            break;
                    }
                }
            }

            @Override
            public void run() {

                // Runs on the worker thread because it fetches the URL. A null or empty result
                // ends the run with the flag still false and no channel selected.
                String strCloudConfigText = GShareBaseUtility.downloadTxtFile(strCloudConfigUrl);
                if (strCloudConfigText == null || TextUtils.isEmpty(strCloudConfigText)) {
                    GShareBaseUtility.doLogger("init with cloud config file failed, because the file download failed.");
                    return;
                }
                GShareBaseUtility.doLogger("the cloud config file info is:" + strCloudConfigText);

                // Parsing also fills the static default table and package-name table as a side
                // effect.
                Map<String, GShareChannelInfos> mapShareInfos = parseChannelsCloudConfig(strCloudConfigText);
                // First choice: the channel ID reported for this app, looked up in the map keyed
                // by channel_id from this download.
                String strChannelID = GShareBaseUtility.getChannelID(context);

                GShareChannelInfos channelInfos = null;
                if(strChannelID != null
                        && !TextUtils.isEmpty(strChannelID)
                        && mapShareInfos.containsKey(strChannelID)){

                    channelInfos = mapShareInfos.get(strChannelID);
                    setPlatformAppID(channelInfos);
                }
                else{
                    // Fallback: the app's package name, looked up in the static package table,
                    // which can also hold entries from earlier parses.
                    boolean bChannelExist = false;
                    String strPackageName = context.getPackageName();
                    if(strPackageName != null
                            && !TextUtils.isEmpty(strPackageName)
                            && m_mapPackageNameShareInfos.containsKey(strPackageName)){

                        bChannelExist = true;
                        channelInfos = m_mapPackageNameShareInfos.get(strPackageName);
                        setPlatformAppID(channelInfos);
                        GShareBaseUtility.doLogger("current channel is not exist in the share cloud config file. set platform app ID With package name");
                    }
                    if(!bChannelExist){
                        GShareBaseUtility.doLogger("current channel is not exist in the share cloud config file.");
                    }
                }

                // Null when neither lookup matched, which leaves the signature check in
                // doShareWithVendorSDK switched off.
                m_curChannelShareInfos = channelInfos;
            }
        }).start();
    }

    /**
     * Installs a StrictMode VM policy built from a new builder, replacing the process's current VM
     * policy.
     */
    public static void initPhotoError() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    public static void initRecordService(Activity activity) {
        GRecordEngine.initRecordService(activity);
    }

    /**
     * Sets the scene name first so the intent log carries it. It reads the stored context, so
     * getInstance must have run.
     */
    public static void intentToShare(String scene){
        GLogUtils.setSceneName(scene);
        GLogUtils.intentToShare(m_context);
    }
    /**
     * True only when a channel entry is selected and both its signature and the app's MD5 are
     * non-empty and equal as exact strings, so any difference in case or formatting counts as a
     * mismatch. With no selected channel it returns false.
     */
    private static boolean isMatchSignatureMD5(){

        boolean bIsMatchSignatureMD5 = false;
        if(m_curChannelShareInfos != null){
            String strCurSignatureMD5 = GShareBaseUtility.getSignatureMD5(m_context);

            // Both values are logged side by side so a mismatch can be read straight from the log.
            String signatureDesc = String.format("apk-MD5:[%s], config-MD5:[%s].", strCurSignatureMD5, m_curChannelShareInfos.m_strSignature);
            GShareLogUtils.d("Signature", signatureDesc);

            if(!TextUtils.isEmpty(strCurSignatureMD5)
                && !TextUtils.isEmpty(m_curChannelShareInfos.m_strSignature)
                && strCurSignatureMD5.equals(m_curChannelShareInfos.m_strSignature)){
                bIsMatchSignatureMD5 = true;
            }
        }

        return bIsMatchSignatureMD5;
    }

    /**
     * Decides whether a vendor SDK share can run. The platform config must exist and its app ID or
     * key must be set. For WeChat and QQ the SDK class must also be found and the required
     * activities declared, while Sina Weibo needs only the key. Any other type, and a missing
     * config, gives false.
     */
    private static boolean isSupportedShareWithVendorSDK(GSharePlatformType platformType){

        boolean bIsSupportedVendorSDKShare = false;
        GSharePlatformConfig.GSharePlatform curPlatformInfo = GSharePlatformConfig.getPlatform(platformType);

        if(curPlatformInfo != null){

            boolean bIsSupportedSDK = false;
            boolean bIsSupportedActivity = false;

            switch (platformType){

                case WEIXIN_PLATFORM:
                case WEIXIN_CIRCLE_PLATFORM:{

                    // The cast expects getPlatform to return the WeChat config type for both
                    // WeChat platform types. An empty ID breaks out with both flags still false.
                    String strWXAppID = ((GSharePlatformConfig.GShareWeiXinPlatform)curPlatformInfo).getAppID();
                    if(strWXAppID == null || TextUtils.isEmpty(strWXAppID)){
                        GShareBaseUtility.doLogger("the wechat app id is does not set.");
                        break;
                    }

                    String strSupportedWeiXinAPIClassName = "com.tencent.mm.opensdk.openapi.IWXAPI";
                    // Probes the SDK by class name instead of referring to the class directly.
                    // Both this class and the callback activity below must be found.
                    bIsSupportedSDK = GShareBaseUtility.isClassExist(strSupportedWeiXinAPIClassName);
                    GShareBaseUtility.doLogger("the com.tencent.mm.opensdk.openapi.IWXAPI exist status is:" + bIsSupportedSDK);

                    String strWXCallbackActivityName = "com.velrizo.gshare.weixin.GShareWXCallbackActivity";
                    bIsSupportedActivity = GShareBaseUtility.isActivityExist(m_context, strWXCallbackActivityName);
                    GShareBaseUtility.doLogger("the com.velrizo.gshare.weixin.GShareWXCallbackActivity exist status is:" + bIsSupportedActivity);
                }
                    break;

                case QQ_PLATFORM:
                case QZONE_PLATFORM:{
                    String strQQAppID = ((GSharePlatformConfig.GShareQQPlatform)curPlatformInfo).getAppID();
                    if(strQQAppID == null || TextUtils.isEmpty(strQQAppID)){
                        GShareBaseUtility.doLogger("the qq app id is does not set.");
                        break;
                    }

                    String strSupportedQQAPIClassName = "com.tencent.tauth.Tencent";
                    bIsSupportedSDK = GShareBaseUtility.isClassExist(strSupportedQQAPIClassName);
                    GShareBaseUtility.doLogger("the com.tencent.tauth.Tencent exist status is:" + bIsSupportedSDK);

                    String strTencentAuthActivityName = "com.tencent.tauth.AuthActivity";
                    bIsSupportedActivity = GShareBaseUtility.isActivityExist(m_context, strTencentAuthActivityName);
                    GShareBaseUtility.doLogger("the com.tencent.tauth.AuthActivity exist status is:" + bIsSupportedActivity);
                    String strTencentAssistActivityName = "com.tencent.connect.common.AssistActivity";
                    boolean bTencentAssistActivity = GShareBaseUtility.isActivityExist(m_context, strTencentAssistActivityName);
                    GShareBaseUtility.doLogger("the com.tencent.connect.common.AssistActivity exist status is:" + bTencentAssistActivity);

                    // QQ needs the SDK class plus both activities; if either activity is missing,
                    // the share goes to the system path.
                    bIsSupportedActivity = (bIsSupportedActivity && bTencentAssistActivity);
                }
                    break;

                case SINA_WB_PLATFORM:{
                    String strSinaAppKey = ((GSharePlatformConfig.GShareSinaWBPlatform)curPlatformInfo).getAppKey();
                    if(strSinaAppKey == null || TextUtils.isEmpty(strSinaAppKey)){
                        GShareBaseUtility.doLogger("the sina weibo app id is does not set.");
                        break;
                    }

                    // Sina Weibo gets no class or activity probe; this log line reports true
                    // without checking anything.
                    GShareBaseUtility.doLogger("the com.sina.weibo.sdk.share.ShareTransActivity exist status is:" + true);
                    bIsSupportedSDK = true;
                    bIsSupportedActivity = true;
                }
                    break;

                default:{

                }
                    break;
            }

            // Both flags start false and the early breaks leave them false, so an unset ID always
            // yields false.
            bIsSupportedVendorSDKShare = (bIsSupportedSDK && bIsSupportedActivity);
        }
        return bIsSupportedVendorSDKShare;
    }

    /**
     * Passes the result to every engine created so far and then to the recorder. Each one receives
     * every request code, including codes started by the others.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        for (Map.Entry<GSharePlatformType, GShareBaseEngine> entry : m_mapShareEngine.entrySet()) {

            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }

        GRecordEngine.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always builds a new callback, dropping any earlier one.
     */
    public static void onCreateWXEntryActivity(Activity activity) {
        m_wxCallback = new GShareWXCallback();
        m_wxCallback.onCreate(activity);
    }

    /**
     * Reuses the callback from onCreateWXEntryActivity when one exists, and creates one if the
     * activity is re-entered without it.
     */
    public static void onNewIntentWXEntryActivity(Activity activity) {
        if (m_wxCallback == null)
            m_wxCallback = new GShareWXCallback();

        m_wxCallback.onNewIntent(activity);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        GRecordEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns a map from channel_id to entry, and also appends default entries to
     * m_defaultChannelInfos and fills the package table. A JSONException, including one thrown for
     * a non-object array element, stops parsing and returns what was read so far. Example: two
     * channels with the same package name keep the first in the package table, while two with the
     * same channel_id keep the last in the returned map.
     */
    private static Map<String, GShareChannelInfos> parseChannelsCloudConfig(String strChannelsInfos){

        Map<String, GShareChannelInfos> mapCloudChannelsInfos = new HashMap<>();
        JSONObject jsonObject;

        try {

            jsonObject = new JSONObject(strChannelsInfos);
            // isNull is true both for a missing key and for JSON null, so either one skips the
            // section. A non-array value is skipped silently by the instanceof check.
            if(!jsonObject.isNull("default_gshare_infos")){

                Object defaultGShareInfosArrayObject = jsonObject.get("default_gshare_infos");

                if(defaultGShareInfosArrayObject instanceof JSONArray){

                    JSONArray defaultGShareInfosArray = (JSONArray)defaultGShareInfosArrayObject;
                    for(int i = 0; i < defaultGShareInfosArray.length(); i++){

                        JSONObject defaultGShareInfoObject = defaultGShareInfosArray.getJSONObject(i);
                        GShareChannelSharePlatformInfo platformInfo = new GShareChannelSharePlatformInfo();

                        if(!defaultGShareInfoObject.isNull("platform_id")){
                            platformInfo.m_nPlatformID = defaultGShareInfoObject.getInt("platform_id");
                        }
                        if(!defaultGShareInfoObject.isNull("app_id")){
                            platformInfo.m_strAppID = defaultGShareInfoObject.getString("app_id");
                        }

                        // Created on the first default entry, so it stays null when the section is
                        // empty or absent.
                        if(m_defaultChannelInfos == null){
                            m_defaultChannelInfos = new GShareChannelInfos();
                        }
                        m_defaultChannelInfos.m_lstSharePlatformsInfos.add(platformInfo);
                    }
                }
            }

            if(!jsonObject.isNull("channels_gshare_infos")){

                Object channelsArrayObject = jsonObject.get("channels_gshare_infos");
                if(channelsArrayObject instanceof JSONArray){

                    JSONArray channelsArray = (JSONArray)channelsArrayObject;
                    for(int i = 0; i < channelsArray.length(); i++){

                        GShareChannelInfos channelInfos = new GShareChannelInfos();

                        JSONObject channelInfosObject = channelsArray.getJSONObject(i);
                        if(!channelInfosObject.isNull("channel_id")){
                            channelInfos.m_strChannelID = channelInfosObject.getString("channel_id");
                        }
                        if(!channelInfosObject.isNull("package_name")){
                            channelInfos.m_strPackageName = channelInfosObject.getString("package_name");
                        }

                        if(!channelInfosObject.isNull("signature")){
                            channelInfos.m_strSignature = channelInfosObject.getString("signature");
                        }

                        if(!channelInfosObject.isNull("gshare_infos")){
                            Object gSharePlatformsInfosArrayObject = channelInfosObject.get("gshare_infos");
                            if(gSharePlatformsInfosArrayObject instanceof JSONArray){

                                JSONArray gSharePlatformsInfosArray = (JSONArray)gSharePlatformsInfosArrayObject;
                                for(int j = 0; j < gSharePlatformsInfosArray.length(); j++){

                                    JSONObject gSharePlatformInfoObject = gSharePlatformsInfosArray.getJSONObject(j);
                                    GShareChannelSharePlatformInfo platformInfo = new GShareChannelSharePlatformInfo();

                                    if(!gSharePlatformInfoObject.isNull("platform_id")){
                                        platformInfo.m_nPlatformID = gSharePlatformInfoObject.getInt("platform_id");
                                    }
                                    if(!gSharePlatformInfoObject.isNull("app_id")){
                                        platformInfo.m_strAppID = gSharePlatformInfoObject.getString("app_id");
                                    }
                                    channelInfos.m_lstSharePlatformsInfos.add(platformInfo);
                                }
                            }
                        }

                        // A channel without channel_id is stored under the null key, which HashMap
                        // allows. A missing package_name likewise becomes a null package key.
                        mapCloudChannelsInfos.put(channelInfos.m_strChannelID, channelInfos);
                        if(!m_mapPackageNameShareInfos.containsKey(channelInfos.m_strPackageName)){
                            m_mapPackageNameShareInfos.put(channelInfos.m_strPackageName, channelInfos);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapCloudChannelsInfos;
    }

    public static void setCustomDataValue(String key, String value) {
        GLogUtils.setCustomDataValue(key, value);
    }
    private static void setGShareEngine(GShareBaseEngine curEngine) {
         shareEngine = curEngine;
    }
    /**
     * Rebuilds the dialog lists from the mask in the fixed platform order. Example:
     * WEIXIN_PLATFORM_SUPPORT_OPTION | QQ_PLATFORM_SUPPORT_OPTION = 0x05 gives two rows, WeChat
     * friend then QQ friend; a mask of 0 gives an empty dialog. It dereferences the stored
     * context, so getInstance with a real context must come first.
     */
    public static void setPlatformSupportOptions(int platformOptions){
        m_platformOptions = platformOptions;
        // Cleared together so the three lists stay aligned by index.
        m_GShareDialog_Texts.clear();
        m_GShareDialog_Imgs.clear();
        m_GShareDialog_platformTypes.clear();

        if ((WEIXIN_PLATFORM_SUPPORT_OPTION & m_platformOptions) != 0){
            m_GShareDialog_Texts.add("微信好友");
            int WX_ID = GShareBaseUtility.getResourceId(m_context, "ic_share_wx", "drawable", m_context.getPackageName());
            m_GShareDialog_Imgs.add(WX_ID);
            m_GShareDialog_platformTypes.add( GSharePlatformType.WEIXIN_PLATFORM);
        }
        if ((WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION & m_platformOptions) != 0) {
            m_GShareDialog_Texts.add("微信朋友圈");
            int WX_friend_ID = GShareBaseUtility.getResourceId(m_context, "ic_share_wx_friends", "drawable", m_context.getPackageName());
            m_GShareDialog_Imgs.add(WX_friend_ID);
            m_GShareDialog_platformTypes.add( GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
        }
        if ((QQ_PLATFORM_SUPPORT_OPTION & m_platformOptions) != 0){
            m_GShareDialog_Texts.add("QQ好友");
            int QQID = GShareBaseUtility.getResourceId(m_context, "ic_share_qq", "drawable", m_context.getPackageName());
            m_GShareDialog_Imgs.add(QQID);
            m_GShareDialog_platformTypes.add( GSharePlatformType.QQ_PLATFORM);
        }
        if ((QZONE_PLATFORM_SUPPORT_OPTION & m_platformOptions) != 0){
            m_GShareDialog_Texts.add("QQ空间");
            int QQ_Space_ID = GShareBaseUtility.getResourceId(m_context, "ic_share_qq_space", "drawable", m_context.getPackageName());
            m_GShareDialog_Imgs.add(QQ_Space_ID);
            m_GShareDialog_platformTypes.add( GSharePlatformType.QZONE_PLATFORM);
        }
        if ((SINA_WB_PLATFORM_SUPPORT_OPTION & m_platformOptions) != 0){
            m_GShareDialog_Texts.add("新浪微博");
            int SINA_Weibo_ID = GShareBaseUtility.getResourceId(m_context, "ic_share_xl", "drawable", m_context.getPackageName());
            m_GShareDialog_Imgs.add(SINA_Weibo_ID);
            m_GShareDialog_platformTypes.add( GSharePlatformType.SINA_WB_PLATFORM);
        }
    }

    /**
     * Logs the package, signature and ID when a context is stored. It then saves the ID to the
     * platform config only if the ID is non-empty, so null or empty keeps any earlier QQ ID.
     */
    public static void setQQAppID(final String strAppID) {
        if (m_context != null){
            String strCurPackageName = m_context.getPackageName();
            String strSignature = GShareBaseUtility.getSignatureMD5(m_context);
            GShareBaseUtility.doLogger("into setQQAppID API, current package name is:" + strCurPackageName + ", app signature is: " + strSignature + ", Tencent QQ app id is:" + strAppID);
        }

        if(strAppID != null && !TextUtils.isEmpty(strAppID)){
            GSharePlatformConfig.setQQ(strAppID);
        }
    }

    public static void setSceneName(String scene){
        GLogUtils.setSceneName(scene);
    }

    /**
     * Same pattern as setQQAppID: log when a context exists, then store only a non-empty key.
     */
    public static void setSinaWBAppKey(final String strAppKey){

        if (m_context != null){
            String strCurPackageName = m_context.getPackageName();
            String strSignature = GShareBaseUtility.getSignatureMD5(m_context);
            GShareBaseUtility.doLogger("into setSinaWBAppKey API, current package name is:" + strCurPackageName + ", app signature is: " + strSignature + ", Sina weibo app key is:" + strAppKey);
        }

        if(strAppKey != null && !TextUtils.isEmpty(strAppKey)) {
            GSharePlatformConfig.setSinaWB(strAppKey);
        }
    }

    /**
     * Same pattern for WeChat; the channel config worker calls this for platform_id 0.
     */
    public static void setWXAppID(final String strAppID) {
        if (m_context != null) {
            String strCurPackageName = m_context.getPackageName();
            String strSignature = GShareBaseUtility.getSignatureMD5(m_context);
            GShareBaseUtility.doLogger("into setWXAppID API, current package name is:" + strCurPackageName + ", app signature is: " + strSignature + ", WX app id is:" + strAppID);
        }

        if(strAppID != null && !TextUtils.isEmpty(strAppID)){
            GSharePlatformConfig.setWeixin(strAppID);
        }
    }
    public static void startRecord(GShareRecordListener shareRecordListener) {
        GRecordEngine.startRecord(shareRecordListener);
    }

    public static void stopRecord() {
        GRecordEngine.stopRecord();
    }

    /**
     * Shares only when stopRecord reports success. Otherwise no dialog is shown and the listener
     * is not called.
     */
    public static void stopRecordAndShare(Activity activity, GShareListener shareListener) {

        boolean bIsRecordStopped = GRecordEngine.stopRecord();
        GShareBaseUtility.doLogger("stopRecordAndShare : GRecordEngine.stopRecord() = "  + bIsRecordStopped);
        if (bIsRecordStopped) {
            String strRecordSavePath = getRecordFilePath();

            GShareBaseUtility.doLogger("doShare  = strRecordSavePath = "  + strRecordSavePath);
            doRecordShare(activity, shareListener, strRecordSavePath);
        }
    }

    /**
     * Converts vendor media for the system share path. Web, vendor image, music and video media
     * become a system image media holding one JPEG in the app's external files dir, written from
     * the page, music or video thumbnail or from the image itself, and carrying the original
     * description. Text media is returned unchanged. Any other type, including system media,
     * becomes null, which the system path reports as an error.
     */
    private static GShareBaseMedia translateMediaFromSDKToPrimal(GShareBaseMedia curMedia){

        if(curMedia != null){

            // The file name comes from the current time in milliseconds.
            String strImgFileName = System.currentTimeMillis() + ".jpg";
            String strImgFileSavePath = "";

            try{
                // getExternalFilesDir can return null; the resulting exception is caught here,
                // leaving the path unset and only logged.
                strImgFileSavePath = m_context.getExternalFilesDir(null).toString() + "/" + strImgFileName;
            }catch (Exception e){
                GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
            }

            File imgSaveFile = new File(strImgFileSavePath);
            // Removes any existing file with that name before the bitmap is written.
            if(imgSaveFile.exists()){
                imgSaveFile.delete();
            }

            if(curMedia instanceof GShareWebMedia){

                GShareSystemPrimalImageMedia systemPrimalImageMedia = new GShareSystemPrimalImageMedia();
                GShareWebMedia webMedia = (GShareWebMedia)curMedia;
                // The converted media carries the thumbnail bitmap, not the page URL.
                GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), strImgFileSavePath);
                systemPrimalImageMedia.setDescription(webMedia.getDescription());
                systemPrimalImageMedia.addMediaPath(strImgFileSavePath);

                curMedia = systemPrimalImageMedia;
            }
            else if(curMedia instanceof GShareTextMedia){
                // do nothing...
            }
            else if(curMedia instanceof GShareVendorSDKImageMedia){

                GShareSystemPrimalImageMedia systemPrimalImageMedia = new GShareSystemPrimalImageMedia();
                GShareVendorSDKImageMedia vendorSDKImageMedia = (GShareVendorSDKImageMedia)curMedia;
                GShareBitmapUtils.saveBitmapFile(vendorSDKImageMedia.getImage(), strImgFileSavePath);
                systemPrimalImageMedia.setDescription(vendorSDKImageMedia.getDescription());
                systemPrimalImageMedia.addMediaPath(strImgFileSavePath);

                curMedia = systemPrimalImageMedia;
            }
            else if(curMedia instanceof GShareVendorSDKMusicMedia){
                GShareSystemPrimalImageMedia systemPrimalImageMedia = new GShareSystemPrimalImageMedia();
                GShareVendorSDKMusicMedia vendorSDKMusicMedia = (GShareVendorSDKMusicMedia)curMedia;
                GShareBitmapUtils.saveBitmapFile(vendorSDKMusicMedia.getThumb(), strImgFileSavePath);
                systemPrimalImageMedia.setDescription(vendorSDKMusicMedia.getDescription());
                systemPrimalImageMedia.addMediaPath(strImgFileSavePath);

                curMedia = systemPrimalImageMedia;
            }
            else if(curMedia instanceof GShareVendorSDKVideoMedia){

                GShareSystemPrimalImageMedia systemPrimalImageMedia = new GShareSystemPrimalImageMedia();
                GShareVendorSDKVideoMedia vendorSDKVideoMedia = (GShareVendorSDKVideoMedia)curMedia;
                GShareBitmapUtils.saveBitmapFile(vendorSDKVideoMedia.getThumb(), strImgFileSavePath);
                systemPrimalImageMedia.setDescription(vendorSDKVideoMedia.getDescription());
                systemPrimalImageMedia.addMediaPath(strImgFileSavePath);

                curMedia = systemPrimalImageMedia;
            }
            else{
                // 其他类型无法转换
                curMedia = null;
            }
        }

        return curMedia;
    }

    /*
     * 使用系统原生提供的分享方式进行分享.
     */
    public void doShareWithSystemPrimal(final Activity activity,
                                        final GSharePlatformType platformType,
                                        final GShareBaseMedia shareMedia,
                                        final GShareListener shareListener) {

        // With SDK_CHOOSE_PLATFORM, posts a chooser dialog to the UI thread, and picking a row
        // calls this method again with that row's platform. Any other type goes straight to the
        // system share engine. Both branches record through GLogUtils.doShare, so a chooser share
        // is recorded once for the dialog and again for the chosen platform.
        long nCallThreadID = Thread.currentThread().getId();
        // Wraps the caller's listener with the activity; every outcome in this method is reported
        // through the wrapper.
        final GShareLogListener shareLogListener = new GShareLogListener(activity, shareListener);
        GShareLogUtils.i("into doShareWithSystemPrimal, thread id:", String.valueOf(nCallThreadID));

        if (platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM) {

            // With a null activity no dialog appears and no listener callback fires, but the share
            // is still recorded below.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        GShareLogUtils.i("doShareWithSystemPrimal: runOnUiThread thread id:", String.valueOf(Thread.currentThread().getId()));

                        // Works on copies so per-media filtering never changes the shared lists
                        // used by later shares.
                        List<String> shareDialog_Texts= new ArrayList<>(m_GShareDialog_Texts);
                        List<Integer> shareDialog_Imgs = new ArrayList<>(m_GShareDialog_Imgs);
                        List<GSharePlatformType> shareDialog_platformTypes = new ArrayList<>(m_GShareDialog_platformTypes);

                        // Web media is rejected with an error and no dialog is shown.
                        if(shareMedia instanceof GShareWebMedia){
                            String strShareFailedMsg = "系统分享失败，系统分享不支持网页分享";
                            GShareBaseUtility.doLogger(strShareFailedMsg);
                            shareLogListener.onError(platformType, strShareFailedMsg);
                        }
                        else{

                            // Rows are matched by label text. Non-image media loses WeChat
                            // moments, video and music also lose QZone and Sina Weibo, and music
                            // also loses WeChat friend. Example with all five rows: image keeps
                            // five, text keeps four, video keeps WeChat friend and QQ friend, and
                            // music keeps only QQ friend.
                            if(!(shareMedia instanceof GShareSystemPrimalImageMedia)
                                    && shareDialog_Texts.contains("微信朋友圈")) {
                                int index = shareDialog_Texts.indexOf("微信朋友圈");
                                shareDialog_Texts.remove(index);
                                shareDialog_Imgs.remove(index);
                                shareDialog_platformTypes.remove(index);
                            }

                            if(shareMedia instanceof GShareSystemPrimalVideoMedia
                                    || shareMedia instanceof GShareSystemPrimalMusicMedia){

                                if(shareDialog_Texts.contains("QQ空间")){
                                    int index = shareDialog_Texts.indexOf("QQ空间");
                                    shareDialog_Texts.remove(index);
                                    shareDialog_Imgs.remove(index);
                                    shareDialog_platformTypes.remove(index);
                                }

                                if(shareDialog_Texts.contains("新浪微博")){
                                    int index = shareDialog_Texts.indexOf("新浪微博");
                                    shareDialog_Texts.remove(index);
                                    shareDialog_Imgs.remove(index);
                                    shareDialog_platformTypes.remove(index);
                                }

                                if(shareMedia instanceof GShareSystemPrimalMusicMedia){
                                    if(shareDialog_Texts.contains("微信好友")) {
                                        int index = shareDialog_Texts.indexOf("微信好友");
                                        shareDialog_Texts.remove(index);
                                        shareDialog_Imgs.remove(index);
                                        shareDialog_platformTypes.remove(index);
                                    }
                                }
                            }

                            // Final copy for the click handler. Dialog position i maps to element
                            // i, which holds because labels and types were removed at the same
                            // indexes.
                            final List<GSharePlatformType> f_shareDialog_platformTypes = new ArrayList<>(shareDialog_platformTypes);
                            // 弹窗
                            final GShareDialog shareDialog = new GShareDialog(activity, shareDialog_Texts, shareDialog_Imgs);

                            shareDialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener(){

                                @Override
                                public void onClickCancel() {
                                    shareLogListener.onCancel(platformType);
                                }

                                @Override
                                public void saveFile() {

                                    if(shareMedia instanceof GShareVendorSDKImageMedia){

                                        String strImgFileName = System.currentTimeMillis() + ".jpg";
                                        String strImgFileSavePath = "";

                                        try{
                                            strImgFileSavePath = m_context.getExternalFilesDir(null).toString() + "/" + strImgFileName;
                                        }catch (Exception e){
                                            GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                                        }

                                        GShareBaseUtility.doLogger("SDK_CHOOSE_PLATFORM share, save image path is:" + strImgFileSavePath);
                                        GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKImageMedia)shareMedia).getImage(), strImgFileSavePath);
                                    }
                                }
                            });
                            shareDialog.setOnClickListener(new GShareDialog.OnClickListener() {
                                @Override
                                public void OnClick(View view, int position) {
                                    // Re-enters with the chosen concrete type, so the else branch
                                    // below does the actual share.
                                    GShareInterface.this.doShareWithSystemPrimal(activity, f_shareDialog_platformTypes.get(position), shareMedia, shareListener);
                                }
                            });
                            shareDialog.show();
                        }
                    }
                });
            }
            /************************* 记录分享数据 *************************/
            // 记录系统原生分享
            GLogUtils.doShare(activity, false, platformType, shareMedia);
        }
        else {
            // A null media is reported as an error; nothing is recorded or shared.
            if (shareMedia == null) {
                GShareBaseUtility.doLogger("share error, because the share media is null.");
                shareLogListener.onError(platformType, "分享出错,因传入的Media为空.");
            }
            else {
                /************************* 记录分享数据 *************************/
                // 记录系统原生分享
                GLogUtils.doShare(activity, false, platformType, shareMedia);


                // Uses the engine for the stored context; a null engine ends the call without any
                // listener callback.
                GShareSystemPrimalEngine shareEngine = GShareSystemPrimalEngine.getInstance(m_context);
                if(shareEngine != null){
                    shareEngine.share(activity, platformType, shareMedia,shareLogListener);
                }
            }
        }

    }

    /*
     * 使用第三方平台SDK进行分享,微信,qq,新浪微博等
     */
    public void doShareWithVendorSDK(final Activity activity,
                                     final GSharePlatformType platformType,
                                     final GShareBaseMedia shareMedia,
                                     final GShareListener shareListener) {

        // Same chooser flow as doShareWithSystemPrimal, but with vendor-specific filters. For a
        // concrete type it first decides whether the vendor SDK may be used; if not, it converts
        // the media and hands it to the system share path.
        long nCallThreadID = Thread.currentThread().getId();
        GShareLogUtils.i("into doShareWithVendorSDK, thread id:", String.valueOf(nCallThreadID));
        final GShareLogListener shareLogListener = new GShareLogListener(activity, shareListener);

        if (platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM) {

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        GShareLogUtils.i("doShareWithVendorSDK: runOnUiThread thread id:", String.valueOf(Thread.currentThread().getId()));

                        List<String> shareDialog_Texts = new ArrayList<>(m_GShareDialog_Texts);
                        List<Integer> shareDialog_Imgs = new ArrayList<>(m_GShareDialog_Imgs);
                        List<GSharePlatformType> shareDialog_platformTypes = new ArrayList<>(m_GShareDialog_platformTypes);

                        // Only web media keeps the QZone row.
                        if(!(shareMedia instanceof GShareWebMedia)) {
                           if ( shareDialog_Texts.contains("QQ空间")) {
                                int index = shareDialog_Texts.indexOf("QQ空间");
                                shareDialog_Texts.remove(index);
                                shareDialog_Imgs.remove(index);
                                shareDialog_platformTypes.remove(index);
                            }
                        }

                        if(shareMedia instanceof GShareTextMedia
                                || shareMedia instanceof GShareVendorSDKVideoMedia){

                            if(shareDialog_Texts.contains("QQ好友")){
                                int index = shareDialog_Texts.indexOf("QQ好友");
                                shareDialog_Texts.remove(index);
                                shareDialog_Imgs.remove(index);
                                shareDialog_platformTypes.remove(index);
                            }

                            if(shareMedia instanceof GShareVendorSDKVideoMedia
                                    && (((GShareVendorSDKVideoMedia)shareMedia).getVideoUrl().startsWith("http://")
                                    || ((GShareVendorSDKVideoMedia)shareMedia).getVideoUrl().startsWith("https://"))){

                                if(shareDialog_Texts.contains("新浪微博")){
                                    int index = shareDialog_Texts.indexOf("新浪微博");
                                    shareDialog_Texts.remove(index);
                                    shareDialog_Imgs.remove(index);
                                    shareDialog_platformTypes.remove(index);
                                }
                            }
                            // A video whose URL has neither prefix, such as a local path, gets a
                            // dialog with only a Sina Weibo row. That row is added even when the
                            // options mask has Sina Weibo turned off.
                            if(shareMedia instanceof GShareVendorSDKVideoMedia
                                    && (!((GShareVendorSDKVideoMedia)shareMedia).getVideoUrl().startsWith("http://")
                                    && !((GShareVendorSDKVideoMedia)shareMedia).getVideoUrl().startsWith("https://"))){
                                shareDialog_Texts.clear();
                                shareDialog_Imgs.clear();
                                shareDialog_platformTypes.clear();

                                shareDialog_Texts.add("新浪微博");
                                shareDialog_Imgs.add(GShareBaseUtility.getResourceId(m_context, "ic_share_xl", "drawable", m_context.getPackageName()));
                                shareDialog_platformTypes.add(GSharePlatformType.SINA_WB_PLATFORM);
                            }
                        }

                        else if(shareMedia instanceof GShareVendorSDKMusicMedia){
                            // Music loses Sina Weibo, so with all five options it keeps WeChat
                            // friend, WeChat moments and QQ friend.
                            if(shareDialog_Texts.contains("新浪微博")){
                                int index = shareDialog_Texts.indexOf("新浪微博");
                                shareDialog_Texts.remove(index);
                                shareDialog_Imgs.remove(index);
                                shareDialog_platformTypes.remove(index);
                            }
                        }

                        // Final copy mapping dialog positions to platforms for the click handler
                        // below.
                        final List<GSharePlatformType> f_shareDialog_platformTypes = new ArrayList<>(shareDialog_platformTypes);
                        final GShareDialog shareDialog = new GShareDialog(activity, shareDialog_Texts, shareDialog_Imgs);
                        shareDialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener(){
                            @Override
                            public void onClickCancel() {
                                shareLogListener.onCancel(platformType);
                            }

                            @Override
                            public void saveFile() {

                                if(shareMedia instanceof GShareVendorSDKImageMedia){

                                    String strImgFileName = System.currentTimeMillis() + ".jpg";
                                    String strImgFileSavePath = "";

                                    try{
                                        strImgFileSavePath = m_context.getExternalFilesDir(null).toString() + "/" + strImgFileName;
                                    }catch (Exception e){
                                        GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                                    }

                                    GShareBaseUtility.doLogger("SDK_CHOOSE_PLATFORM share, save image path is:" + strImgFileSavePath);
                                    GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKImageMedia)shareMedia).getImage(), strImgFileSavePath);
                                }
                            }
                        });
                        shareDialog.setOnClickListener(new GShareDialog.OnClickListener() {
                            @Override
                            public void OnClick(View view, int position) {
                                // Re-enters with the chosen concrete type, so the else branch does
                                // the actual share.
                                GShareInterface.this.doShareWithVendorSDK(activity, f_shareDialog_platformTypes.get(position), shareMedia, shareListener);
                            }
                        });
                        shareDialog.show();
                    }
                });
            }
            /************************* 记录分享数据 *************************/
            // 记录三方平台SDK分享
            GLogUtils.doShare(activity, true, platformType, shareMedia);
        }
        else{

            // A null media is reported as an error; nothing is recorded or shared.
            if (shareMedia == null) {
                GShareBaseUtility.doLogger("share error, because the share media is null.");
                shareLogListener.onError(platformType, "分享出错,因传入的Media为空.");
            }
            else {

                // Two conditions force the system path. One is a failed SDK check. The other
                // applies to every platform except QQ and QZone: a channel entry with a signature
                // exists and the app's signature differs. Example: a WeChat share whose channel
                // signature is set but unequal goes to the system path with media converted by
                // translateMediaFromSDKToPrimal.
                boolean bIsNeedUseSystemPrimalShare = false;
                if(!isSupportedShareWithVendorSDK(platformType)){
                    bIsNeedUseSystemPrimalShare = true;
                    GShareBaseUtility.doLogger("current app does not support sdk share, we will use the system primal share instead.");
                }

                if (platformType != GSharePlatformType.QQ_PLATFORM && platformType != GSharePlatformType.QZONE_PLATFORM) {
                    if(m_curChannelShareInfos != null && m_curChannelShareInfos.m_strSignature != null) {
                        if (!isMatchSignatureMD5()) {
                            bIsNeedUseSystemPrimalShare = true;
                            GShareBaseUtility.doLogger("current app signatureMD5 is not match, curChannelSignature is " + m_curChannelShareInfos.m_strSignature + ", we will use the system primal share instead.");
                        }
                    }
                }

                if (bIsNeedUseSystemPrimalShare) {

                    // The converted media can be null for types that cannot be converted, and the
                    // system path then reports an error. This path records the share as a system
                    // share, not a vendor one.
                    doShareWithSystemPrimal(activity, platformType, translateMediaFromSDKToPrimal(shareMedia), shareListener);
                }
                else {
                    /************************* 记录分享数据 *************************/
                    // 记录三方平台SDK分享
                    GLogUtils.doShare(activity, true, platformType, shareMedia);

                    // 仅保留微信引擎，供 onShareCallback 回调使用
                    GShareBaseEngine shareEngine = getShareEngine(platformType);
                    // A null engine ends the call without a callback. This local variable shadows
                    // the static field of the same name.
                    if (shareEngine != null) {
                        // Only a WeChat engine is remembered, so a QQ or Sina Weibo share clears
                        // the field and a later WeChat response finds no engine.
                        if (shareEngine instanceof GShareWXEngine)
                            setGShareEngine(shareEngine);
                        else
                            setGShareEngine(null);
                        // The engine is given the current platform config before every share,
                        // including when it comes from the cache.
                        shareEngine.onCreate(m_context, GSharePlatformConfig.getPlatform(platformType));
                        shareEngine.share(activity, shareMedia, shareLogListener);
                    }
                }
            }
        }
    }

    /**
     * Passes a WeChat send response to the WeChat engine of the latest vendor share. When that
     * share used another engine, or none has run, the response is only logged.
     */
    public void onShareCallback(SendMessageToWX.Resp resp) {
        GShareBaseUtility.doLogger("onShareCallback, resp:" + resp);
        if (shareEngine != null && shareEngine instanceof GShareWXEngine) {
            GShareLogUtils.i("Wechat sharing completed");
            ((GShareWXEngine) shareEngine).onShareCallback(resp);
        }
    }
}
