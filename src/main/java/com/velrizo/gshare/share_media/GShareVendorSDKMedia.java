/*
 * Common part of what a platform SDK shares: a title, a description and a thumbnail bitmap, each
 * left null until set. Subclasses add the payload, such as an image, a music or video address, or
 * a web page.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

/**
 * 三方平台SDK分享的媒体：标题、描述与缩略图。
 */
public abstract class GShareVendorSDKMedia extends GShareBaseMedia {

    private String m_strTitle;
    private String m_strDescription;
    /**
     * A thumbnail may be left null; the bitmap helpers encode nothing for a null bitmap.
     */
    private Bitmap m_thumb;

    protected GShareVendorSDKMedia(String strMediaName) {
        super(strMediaName);
    }

    public String getDescription() {
        return m_strDescription;
    }

    public Bitmap getThumb() {
        return m_thumb;
    }

    public String getTitle() {
        return m_strTitle;
    }

    public void setDescription(String strDescription) {
        m_strDescription = strDescription;
    }

    public void setThumb(Bitmap thumb) {
        m_thumb = thumb;
    }

    public void setTitle(String strTitle) {
        m_strTitle = strTitle;
    }
}
