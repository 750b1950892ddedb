package com.ralsalia.soundrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalia.soundrecorder.SoundRecorderApplication;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;

/**
 * Commits an event at most once per interval; the time of the last commit is kept per event.
 */
public class StatisticsUtil {
    private static final String PREFS = "statistics_data";

    public static void commitEventIntervalTime(long interval, String event) {
        SharedPreferences prefs = SoundRecorderApplication.getInstance()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = prefs.getLong(event, 0);
        // A stored 0 means never committed, so the first call sends. The key is the event name
        // itself. If the clock is set back, now - last is negative and nothing is sent until the
        // interval passes again.
        if (last == 0 || now - last >= interval) {
            UmengApi.onEvent(event);
            // With an interval of 86,400,000 ms and a commit at t, the next one goes out at t +
            // 86,400,000 or later.
            prefs.edit().putLong(event, now).apply();
        }
    }
}
