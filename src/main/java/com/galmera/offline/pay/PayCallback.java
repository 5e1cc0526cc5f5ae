/*
 * Pay result callback with a code, a message and string data.
 */
package com.galmera.offline.pay;

import java.util.Map;

public interface PayCallback {
    void callback(int code, String msg, Map<String, String> data);
}
