/*
 * Button ids and names of the share log events, one for each platform and one for the chooser
 * panel.
 */
package com.velrizo.gshare.util.glog;

/**
 * 分享事件的 button_id / button_name：分享到的平台，PANEL 为平台选择框。
 */
public enum GShareButton {
    WECHAT(1, "wechat"),
    WECHAT_CIRCLE(2, "wechat_circle"),
    QQ(3, "qq"),
    QZONE(4, "qzone"),
    SINA(5, "sina"),
    PANEL(6, "panel");

    public final int id;
    public final String name;

    GShareButton(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
