/*
 * Percent-encodes values for form bodies and query strings.
 */
package com.galmera.offline.gameplus.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncoderUtil {

    /**
     * URL-encodes text as UTF-8.
     */
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }
}
