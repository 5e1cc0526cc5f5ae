/*
 * Encrypts text with a public key that arrives as Base64 X.509 data.
 */
package com.galmera.offline.gameplus.utils.security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding with a Base64 X.509 public key.
 */
public class RSAUtil {

    /**
     * The Base64 cipher text of the UTF-8 text, or "" when the key or text can't be used.
     */
    public static String rsaEncrypt(String plainText, String publicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS1 padding takes 11 bytes, so a 2048-bit key encrypts at most 245 bytes; longer
            // text throws and the method gives "".
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
