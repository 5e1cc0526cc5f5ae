/*
 * Result callback for GameSDKInterface operations: code, message, string data.
 */
package com.galmera.offline.gameplus.callback;

import java.util.Map;

public interface GameSDKCallback {
    void callback(int code, String message, Map<String, String> data);
}
