/*
 * Sends a count event to the application's analytics extension, using the caller's title as the
 * event name and a bundle that marks the content type as a count.
 */
package com.ralsalia.soundrecorder.fireBaseUtil;

import android.os.Bundle;
import android.util.Log;

import com.ralsalia.soundrecorder.SoundRecorderApplication;

/**
 * Helper for logging FirebaseAnalytics events.
 *
 */
public class FirebaseApi {
    private static final String TAG = "FirebaseApi";
    /**
     * This is checked before each event; nothing shown assigns it, so events are sent whenever the
     * method runs.
     */
    private static boolean sUseFB = true;

    // Record number by firebase when title define
    public static void recordCountNumForFB(String title) {
        if (sUseFB) {
            Log.d(TAG, "title = " + title);
            Bundle params = new Bundle();
            params.putString("content_type", "count");
            SoundRecorderApplication.getInstance().mFAExt.logEvent(title, params);
        }
    }
}
