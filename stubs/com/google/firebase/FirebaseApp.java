/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (Firebase is not served by any registry
 * here): one default app per process holding its context and options. initializeApp(Context,
 * FirebaseOptions) makes (or replaces) the default app; initializeApp(Context) has no bundled
 * google-services values to read, so it returns the existing default app or null.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return sDefault;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        return sDefault;
    }

    /**
     * A second call replaces the default app, where Firebase throws because the default already
     * exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        sDefault = new FirebaseApp(context, options);
        return sDefault;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        return context;
    }
}
