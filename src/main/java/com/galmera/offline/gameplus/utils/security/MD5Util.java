/*
 * Hashes text to MD5 hex; SignUtil signs requests with it.
 */
package com.galmera.offline.gameplus.utils.security;

import java.security.MessageDigest;

public class MD5Util {

    /**
     * The lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes a negative byte print as two hex digits, so -1 gives ff
                // and the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure gives empty text instead of an exception.
            return "";
        }
    }
}
