/*
 * Makes session keys from 62 letters and digits using SecureRandom.
 */
package com.galmera.offline.utils;

import java.security.SecureRandom;

public class RandomUtil {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A new 24-character key for 3DES.
     */
    public static String getRandomKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            // Each character is one of 62, so a key carries 24 × log2(62), about 143 bits; being
            // ASCII, it fills DESUtil's 24 key bytes exactly.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
