/*
 * Video to share through a platform SDK; whether the address is a web address or a local path
 * depends on the target platform.
 */
package com.velrizo.gshare.share_media;

/**
 * 视频分享：网络视频地址（微信），或本地视频文件路径（新浪微博）。
 */
public class GShareVendorSDKVideoMedia extends GShareVendorSDKMedia {

    /**
     * Holds either form of address, so the caller has to match it to the platform.
     */
    private String m_strVideoUrl;

    public GShareVendorSDKVideoMedia() {
        super("视频");
    }

    public String getVideoUrl() {
        return m_strVideoUrl;
    }

    public void setVideoUrl(String strVideoUrl) {
        m_strVideoUrl = strVideoUrl;
    }
}
