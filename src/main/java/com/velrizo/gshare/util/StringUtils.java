/*
 * String helpers: random ids, trimming to a length, an empty check, and a map written as JSON text
 * for logs.
 */
package com.velrizo.gshare.util;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

public class StringUtils {

    private static final String FLOW_ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    /**
     * Shared by every call, so ids come from one generator.
     */
    private static final SecureRandom sm_random = new SecureRandom();

    /**
     * A random id of the given length, made of digits and lower-case letters.
     */
    public static String createFlowId(int nLength) {
        // nLength 0 gives an empty string.
        StringBuilder builder = new StringBuilder(nLength);
        for (int i = 0; i < nLength; i++) {
            // Each character is drawn evenly from the 36 characters, so a length of 8 gives 36^8
            // possible ids.
            builder.append(FLOW_ID_CHARS.charAt(sm_random.nextInt(FLOW_ID_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * The first nMaxLength characters of str; a shorter string, or null, comes back as it is.
     */
    public static String getSubString(String str, int nMaxLength) {
        if (str == null || str.length() <= nMaxLength) {
            return str;
        }
        // For example, "abcdef" with 3 gives "abc".
        return str.substring(0, nMaxLength);
    }

    public static boolean isEmpty(String str) {
        // Treats null and "" alike.
        return str == null || str.length() == 0;
    }

    /**
     * The map as a JSON object, for the log.
     */
    public static String mapToString(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }
}
