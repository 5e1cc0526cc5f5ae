/*
 * Symmetric encryption for the secure session: the same key text turns plain text into Base64
 * cipher text and back again. Each call builds a fresh Cipher, so the class keeps no state between
 * calls.
 */
package com.galmera.offline.gameplus.utils.security;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) with the UTF-8 bytes of the key, cut or zero-filled to 24 bytes.
 * Cipher text travels as Base64.
 */
public class DESUtil {
    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    private static Cipher getCipher(int mode, String key) throws Exception {
        // A 24-character ASCII key such as RandomUtil makes is used byte for byte; a key with
        // multi-byte characters counts its UTF-8 bytes toward the 24.
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 24);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, ALGORITHM));
        return cipher;
    }

    public static String des3encrypt(String plainText, String key) throws Exception {
        // PKCS5 padding always adds 1 to 8 bytes, so 10 plain bytes give 16 cipher bytes and 16
        // give 24.
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String des3decrypt(String cipherText, String key) throws Exception {
        // A wrong key or damaged text makes doFinal throw, and the exception goes to the caller.
        byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(decrypted, "UTF-8");
    }
}
