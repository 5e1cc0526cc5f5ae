/*
 * Static registry of the share platforms' credentials. The setters store IDs, and getPlatform
 * builds a new platform object from whatever is stored at the time of the call. Set the IDs before
 * sharing: a platform built earlier keeps its old ID, because its fields are final.
 */
package com.velrizo.gshare;

/**
 * 各分享平台的配置：平台名称、对应的APP名称，以及微信/QQ的APPID、新浪微博的APPKEY。
 * 微信好友与朋友圈共用一个APPID，QQ好友与QQ空间共用一个APPID。
 */
public class GSharePlatformConfig {

    /**
     * These stay null until the matching setter runs; getPlatform passes them on as they are, so
     * an engine receives a null ID for a platform that was never set.
     */
    private static String sm_strWeixinAppID = null;
    private static String sm_strQQAppID = null;
    private static String sm_strSinaWBAppKey = null;

    /**
     * Returns a platform built with the IDs set so far, or null for a type that is no single
     * platform (SDK_CHOOSE_PLATFORM).
     */
    public static GSharePlatform getPlatform(GSharePlatformType platformType) {
        // A switch on a null platformType throws NullPointerException.
        switch (platformType) {
            case WEIXIN_PLATFORM:
                // Both WeChat types share the Weixin ID; only the type and display name differ,
                // and GShareWeiXinPlatform fixes the related app name.
                return new GShareWeiXinPlatform(platformType, "微信好友", sm_strWeixinAppID);
            case WEIXIN_CIRCLE_PLATFORM:
                return new GShareWeiXinPlatform(platformType, "微信朋友圈", sm_strWeixinAppID);
            case QQ_PLATFORM:
                // QQ and Qzone share the QQ ID but give different related app names.
                return new GShareQQPlatform(platformType, "QQ好友", "腾讯QQ", sm_strQQAppID);
            case QZONE_PLATFORM:
                return new GShareQQPlatform(platformType, "QQ空间", "QQ空间", sm_strQQAppID);
            case SINA_WB_PLATFORM:
                return new GShareSinaWBPlatform(platformType, sm_strSinaWBAppKey);
            default:
                // Callers must check for null before they hand the result to an engine.
                return null;
        }
    }

    public static void setQQ(String strAppID) {
        sm_strQQAppID = strAppID;
    }

    public static void setSinaWB(String strAppKey) {
        sm_strSinaWBAppKey = strAppKey;
    }

    public static void setWeixin(String strAppID) {
        sm_strWeixinAppID = strAppID;
    }

    /**
     * Base for the immutable platform descriptions; its constructor is package-private, so only
     * code in this package, such as getPlatform, creates them.
     */
    public static class GSharePlatform {
        private final GSharePlatformType m_platformType;
        private final String m_strPlatformName;
        private final String m_strRelatedAppName;
        /**
         * The app ID, or the app key for Sina Weibo.
         */
        protected final String m_strAppID;

        GSharePlatform(GSharePlatformType platformType, String strPlatformName, String strRelatedAppName, String strAppID) {
            m_platformType = platformType;
            m_strPlatformName = strPlatformName;
            m_strRelatedAppName = strRelatedAppName;
            m_strAppID = strAppID;
        }

        public GSharePlatformType getPlatformType() {
            return m_platformType;
        }

        public String getPlatformName() {
            return m_strPlatformName;
        }

        public String getRelatedAppName() {
            return m_strRelatedAppName;
        }
    }

    /**
     * Exposes the shared WeChat app ID through getAppID.
     */
    public static class GShareWeiXinPlatform extends GSharePlatform {
        GShareWeiXinPlatform(GSharePlatformType platformType, String strPlatformName, String strAppID) {
            super(platformType, strPlatformName, "微信", strAppID);
        }

        public String getAppID() {
            return m_strAppID;
        }
    }

    public static class GShareQQPlatform extends GSharePlatform {
        GShareQQPlatform(GSharePlatformType platformType, String strPlatformName, String strRelatedAppName, String strAppID) {
            super(platformType, strPlatformName, strRelatedAppName, strAppID);
        }

        public String getAppID() {
            return m_strAppID;
        }
    }

    /**
     * Keeps the app key in m_strAppID and returns it from getAppKey; its platform name and related
     * app name are the same Weibo name.
     */
    public static class GShareSinaWBPlatform extends GSharePlatform {
        GShareSinaWBPlatform(GSharePlatformType platformType, String strAppKey) {
            super(platformType, "新浪微博", "新浪微博", strAppKey);
        }

        public String getAppKey() {
            return m_strAppID;
        }
    }
}
