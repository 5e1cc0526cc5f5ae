/*
 * Callback that reports a pay order's status check as a code and message.
 */
package com.galmera.offline.pay;

public interface CheckPayOrderStatusCallback {
    void callback(int code, String msg);
}
