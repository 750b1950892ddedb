package com.ralsadex.mibc.library;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * One-way encoding of the Android ID (SHA-256, lower-case hex), so it is not sent as is.
 */
public class AndroidIDEncryptUtil {

    public static String encrypt(String androidId) {
        if (androidId == null) {
            return null;
        }
        try {
            // The same ID always gives the same 64-character string, so reports can be matched
            // without the raw ID.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(androidId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and prints negative bytes as unsigned: 0x0a gives "0a",
                // and -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
