/*
 * HTTP result callback that carries a code, a message and an untyped map.
 */
package com.galmera.offline.gameplus.callback;

import java.util.Map;

public interface HttpCallback {
    void callback(int code, String message, Map<?, ?> data);
}
