/*
 * Music to share through a platform SDK, given as an address together with the base title,
 * description and thumbnail.
 */
package com.velrizo.gshare.share_media;

public class GShareVendorSDKMusicMedia extends GShareVendorSDKMedia {

    /**
     * Stays null until setMusicUrl is called.
     */
    private String m_strMusicUrl;

    public GShareVendorSDKMusicMedia() {
        super("音乐");
    }

    public String getMusicUrl() {
        return m_strMusicUrl;
    }

    public void setMusicUrl(String strMusicUrl) {
        m_strMusicUrl = strMusicUrl;
    }
}
