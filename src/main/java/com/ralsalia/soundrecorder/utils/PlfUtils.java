package com.ralsalia.soundrecorder.utils;

import android.content.Context;

/**
 * Reads the platform switches: bool resources named by the key; a key without a resource is off.
 */
public class PlfUtils {

    public static boolean getBoolean(Context context, String key) {
        // getIdentifier returns 0 when no such bool exists; the && keeps getBoolean from being
        // called with 0.
        int id = context.getResources().getIdentifier(key, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }
}
