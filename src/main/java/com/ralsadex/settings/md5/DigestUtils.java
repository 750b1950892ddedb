/*
 * Hashes text to a 32-character lowercase hex MD5 string, and turns a missing MD5 provider into an
 * IOException.
 */
package com.ralsadex.settings.md5;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    /**
     * Lowercase hex MD5 of the UTF-8 text.
     */
    public static String md5HexString(String text) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0 to 255, so byte -1 prints as ff rather than
                // ffffffff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
