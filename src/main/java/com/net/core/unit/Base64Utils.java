package com.net.core.unit;

import android.util.Base64;

public class Base64Utils {
    /**
     * Returns an empty array for text that isn't Base64.
     */
    public static byte[] decodeBase64(String data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Same result as for empty input, so callers can't tell them apart.
            return new byte[0];
        }
    }
}
