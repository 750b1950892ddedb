package com.ralsalia.soundrecorder.utils;

import android.util.Log;

/**
 * Log helper of the app; debug lines are written only while DebugUtils has debugging on.
 */
public class TCTLogUtils {

    /**
     * Only debug lines depend on DebugUtils; info, warning and error lines are always written.
     */
    public static void d(String tag, String msg) {
        if (DebugUtils.isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
