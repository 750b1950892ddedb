/*
 * Wraps android.util.Log so the SDK logs at five levels under one shared tag, with an optional
 * Throwable for each level. Both switches are public static fields read on every call, so changing
 * them affects all later logging in the process.
 */
package com.ralsadex.statisticsdk.util;

import android.util.Log;

public class LogUtil {
    /**
     * Setting this to false silences every method, including the null-message error line.
     */
    public static boolean enabled = true;
    /**
     * Read at call time, so a new tag applies to all later messages, including those from
     * MetaUtils, PreferenceUtils and PermissionUtils.
     */
    public static String tag = "statistics";

    /**
     * All members are static; an instance carries no state.
     */
    public LogUtil() {
    }

    /**
     * Nothing is written while logging is disabled; a null msg gives an error-level "msg is NULL"
     * line. The same holds for every method below.
     */
    public static void verbose(String msg) {
        if (enabled && null != msg) {
            Log.v(tag, msg);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    /**
     * The Throwable is handed to Log, which appends its stack trace; it is dropped when msg is
     * null.
     */
    public static void verbose(String msg, Throwable t) {
        if (enabled && null != msg) {
            Log.v(tag, msg, t);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    public static void debug(String msg) {
        if (enabled && null != msg) {
            Log.d(tag, msg);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    public static void debug(String msg, Throwable t) {
        if (enabled && null != msg) {
            Log.d(tag, msg, t);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    public static void info(String msg) {
        if (enabled && null != msg) {
            Log.i(tag, msg);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    public static void info(String msg, Throwable t) {
        if (enabled && null != msg) {
            Log.i(tag, msg, t);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    public static void warn(String msg) {
        if (enabled && null != msg) {
            Log.w(tag, msg);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    public static void warn(String msg, Throwable t) {
        if (enabled && null != msg) {
            Log.w(tag, msg, t);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    /**
     * With a null msg both branches log at error level, so only the text tells them apart.
     */
    public static void error(String msg) {
        if (enabled && null != msg) {
            Log.e(tag, msg);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }

    public static void error(String msg, Throwable t) {
        if (enabled && null != msg) {
            Log.e(tag, msg, t);
        } else if (enabled) {
            Log.e(tag, "LogUtil msg is NULL");
        }

    }
}
