/*
 * Files for the system's own share sheet: one or more local paths, a MIME type fixed by the
 * subclass, and an optional description. Paths are collected through addMediaPath before the share
 * starts, and the share reads them in the same order.
 */
package com.velrizo.gshare.share_media;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统原生分享的文件媒体：本地文件路径（可多个）、MIME类型与描述。
 */
public abstract class GShareSystemPrimalMedia extends GShareBaseMedia {

    private final String m_strMediaType;
    /**
     * Keeps the paths in the order they are added; the same path can be added twice.
     */
    private final List<String> m_lstMediaPaths = new ArrayList<>();
    private String m_strDescription;

    protected GShareSystemPrimalMedia(String strMediaName, String strMediaType) {
        super(strMediaName);
        m_strMediaType = strMediaType;
    }

    public void addMediaPath(String strMediaPath) {
        m_lstMediaPaths.add(strMediaPath);
    }

    public String getDescription() {
        return m_strDescription;
    }

    /**
     * Returns the live list, so a caller that changes it changes this media.
     */
    public List<String> getMediaPaths() {
        return m_lstMediaPaths;
    }

    public String getMediaType() {
        return m_strMediaType;
    }

    public void setDescription(String strDescription) {
        m_strDescription = strDescription;
    }
}
