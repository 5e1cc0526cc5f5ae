/*
 * Return codes of the share result log event: 0 for success, 1 for cancel, 2 for failure.
 */
package com.velrizo.gshare.util.glog;

/**
 * 分享结果事件的 api_return_code。
 */
public enum GShareResult {
    SUCCESS(0),
    CANCEL(1),
    FAIL(2);

    public final int code;

    GShareResult(int code) {
        this.code = code;
    }
}
