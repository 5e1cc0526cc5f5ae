/*
 * Active ids of the share log events: a system share, a platform SDK share, and the result of a
 * share.
 */
package com.velrizo.gshare.util.glog;

/**
 * 分享事件的 active_id：系统原生分享、三方平台SDK分享、分享结果。
 */
public enum GShareActive {
    SHARE_SYS(1),
    SHARE_SDK(2),
    SHARE_RESULT(3);

    public final int id;

    GShareActive(int id) {
        this.id = id;
    }
}
