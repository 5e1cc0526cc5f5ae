/*
 * Base of every share media, holding a readable name for messages that tell the user what a
 * platform cannot share.
 */
package com.velrizo.gshare.share_media;

/**
 * 分享媒体的基类，媒体名称用于提示信息，如“微信朋友圈不支持分享视频”。
 */
public abstract class GShareBaseMedia {

    /**
     * Set once by each subclass constructor and never changed.
     */
    private final String m_strMediaName;

    protected GShareBaseMedia(String strMediaName) {
        m_strMediaName = strMediaName;
    }

    public String getMediaName() {
        return m_strMediaName;
    }
}
