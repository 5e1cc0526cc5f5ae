/*
 * Maps the SDK's error codes to fixed user-facing text, falling back to the message the caller
 * gives.
 */
package com.galmera.offline.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The messages of the SDK's own error codes.
 */
public class ErrorCodeUtil {
    private static final Map<String, String> messages = new HashMap<>();

    static {
        // Codes are looked up as text, so the caller must pass the same string form, such as
        // "-10869601", not a number.
        messages.put("-10869601", "网络连接失败，请检查网络后重试");
        messages.put("-10869602", "服务器数据异常，请稍后再试");
        messages.put("-10869613", "取消退出游戏");
    }

    /**
     * The message of a known code; for any other code, the message given.
     */
    public static String getMessageByErrorCode(String code, String message) {
        // HashMap accepts a null key, so a null code finds nothing and the message is returned.
        String known = messages.get(code);
        return known != null ? known : message;
    }
}
