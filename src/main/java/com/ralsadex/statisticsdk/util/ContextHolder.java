/*
 * Holds one process-wide instance that keeps the application context of whatever context is passed
 * to setContext.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;

/**
 * Keeps the application context for the SDK.
 */
public class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();
    private Context context;

    public static ContextHolder getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
