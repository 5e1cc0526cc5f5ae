/*
 * Plain text to share, named "文本" in messages.
 */
package com.velrizo.gshare.share_media;

/**
 * 文本分享，系统分享与三方平台SDK分享都可使用。
 */
public class GShareTextMedia extends GShareBaseMedia {

    /**
     * Stays null until setText is called.
     */
    private String m_strText;

    public GShareTextMedia() {
        super("文本");
    }

    public String getText() {
        return m_strText;
    }

    public void setText(String strText) {
        m_strText = strText;
    }
}
