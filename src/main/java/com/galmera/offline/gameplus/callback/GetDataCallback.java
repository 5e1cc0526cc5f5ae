/*
 * Result callback that carries a code, a message and data as text.
 */
package com.galmera.offline.gameplus.callback;

public interface GetDataCallback {
    void callback(int code, String message, String data);
}
