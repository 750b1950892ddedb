package com.ralsadex.mibc.library.utils;

import android.util.Log;

/**
 * The library's log. Messages are formatted only when arguments are given, so a message that
 * contains '%' (a stack trace) is logged as it is.
 */
public class PLog {
    /**
     * Every tag gets this prefix, e.g. "push.PLog".
     */
    private static final String PREFIX = "push.";

    private static String format(String fmt, Object... args) {
        // Without args, "50% done" is logged as is. A null message becomes "null".
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (Exception e) {
            // A bad format or mismatched args logs the raw text instead of throwing.
            return fmt;
        }
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(PREFIX + tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(PREFIX + tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(PREFIX + tag, format(fmt, args));
    }

    public static void printStackTrace(Throwable t) {
        Log.w(PREFIX + "PLog", Log.getStackTraceString(t));
    }
}
