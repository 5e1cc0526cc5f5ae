/*
 * Signs text by hashing it with the session key appended; for example, a=1 with key K hashes a=1K.
 */
package com.galmera.offline.gameplus.utils;

import com.galmera.offline.config.Config;
import com.galmera.offline.gameplus.utils.security.MD5Util;

public class SignUtil {

    /**
     * The lower-case hex MD5 of the text followed by the secure session's key (Config.RANDOM_KEY).
     */
    public static String sign(String text) {
        return MD5Util.md5(text + Config.RANDOM_KEY);
    }
}
