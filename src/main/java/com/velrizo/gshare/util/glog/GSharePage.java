/*
 * Page ids and names of the share log events, one for each kind of media, with UNKNOWN as 0.
 */
package com.velrizo.gshare.util.glog;

/**
 * 分享事件的 page_id / page_name：分享的媒体种类。
 */
public enum GSharePage {
    UNKNOWN(0, "unknown"),
    TEXT(1, "text"),
    PIC(2, "pic"),
    AUDIO(3, "audio"),
    VIDEO(4, "video"),
    WEB(5, "web");

    public final int id;
    public final String name;

    GSharePage(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
