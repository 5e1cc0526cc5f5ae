/*
 * Null-or-empty checks; text of only whitespace counts as non-empty.
 */
package com.galmera.offline.gameplus.utils;

public class StringUtils {

    public static boolean isNull(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isNull(str);
    }
}
