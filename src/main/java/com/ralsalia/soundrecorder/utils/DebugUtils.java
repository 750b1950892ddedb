package com.ralsalia.soundrecorder.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Debug switch of the app: on for debuggable builds.
 */
public class DebugUtils {
    /**
     * Stays true until syncDebugStatus runs, so debug lines written before that appear in every
     * build.
     */
    private static boolean sDebug = true;

    public static void syncDebugStatus(Context context) {
        sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return sDebug;
    }
}
