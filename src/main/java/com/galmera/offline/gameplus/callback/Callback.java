/*
 * Callback that receives a result as a map with untyped keys and values.
 */
package com.galmera.offline.gameplus.callback;

import java.util.Map;

public interface Callback {
    void callback(Map<?, ?> map);
}
