package com.ralsalia.soundrecorder.umengUtil;

import android.content.Context;

/**
 * The app's analytics calls, handed to the statistics SDK.
 */
public class UmengApi {

    public static void init(Context context, boolean autoTrace, boolean debug) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onEvent(String event) {
    }
}
