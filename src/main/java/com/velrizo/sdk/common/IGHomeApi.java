/*
 * Contract between the game and the platform SDK: one callback shape for every answer, and the
 * extension command ids.
 */
package com.velrizo.sdk.common;

import java.util.Map;

public interface IGHomeApi {
    /** doExtend command: ask the player whether to leave the game */
    int EXTEND_COMMAND_EXIT_PAGE = 1005;

    /**
     * code is 0 on success; data may be null, as it is for failures and for logout.
     */
    interface Callback {
        void callback(int code, String msg, Map<String, String> data);
    }
}
