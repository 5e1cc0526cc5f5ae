/*
 * A web page link to share through a platform SDK, with the base title, description and thumbnail
 * shown for it.
 */
package com.velrizo.gshare.share_media;

/**
 * 网页分享，只能通过三方平台SDK分享。
 */
public class GShareWebMedia extends GShareVendorSDKMedia {

    /**
     * Stays null until setWebPageUrl is called.
     */
    private String m_strWebPageUrl;

    public GShareWebMedia() {
        super("网页");
    }

    public String getWebPageUrl() {
        return m_strWebPageUrl;
    }

    public void setWebPageUrl(String strWebPageUrl) {
        m_strWebPageUrl = strWebPageUrl;
    }
}
