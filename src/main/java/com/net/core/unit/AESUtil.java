package com.net.core.unit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the settings server's payloads (AES/ECB/PKCS5Padding, 16-byte key). The key is a plain
 * setting shared with the server.
 */
public class AESUtil {
    public static final String AES_DECRYPT_KEY = "settings-aes-key";

    /**
     * Returns an empty array when the data can't be decrypted.
     */
    public static byte[] decrypt2(byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The UTF-8 key must be 16, 24 or 32 bytes, else init throws and the catch below
            // returns an empty array.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            // This is also what empty plaintext decrypts to, so the two can't be told apart.
            return new byte[0];
        }
    }
}
