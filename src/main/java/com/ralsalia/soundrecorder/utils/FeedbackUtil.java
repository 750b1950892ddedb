/*
 * Stores the rating prompt's answers in a private SharedPreferences file and decides from them
 * whether the prompt may be shown. Each put method writes one key with apply through edit(), which
 * loads the preferences itself if needed. isPopWhindowLog only reads, and it answers false until
 * init has run.
 */
package com.ralsalia.soundrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ralsalia.soundrecorder.SoundRecorderApplication;

/**
 * The rating prompt's memory: whether the user praised, complained (in which version) or closed
 * it (and when). The prompt is offered again only to users who did neither, a week after a close.
 */
public class FeedbackUtil {
    private static final String PREFS = "feedback_data";
    private static final String KEY_STAR_PRAISED = "is_star_praised";
    private static final String KEY_COMPLAINED = "is_complained";
    private static final String KEY_LAST_VERSION_CODE = "last_version_code";
    private static final String KEY_CANCLED = "is_cancled";
    private static final String KEY_LAST_CANCLE_TIME = "last_cancle_time";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long CANCLE_INTERVAL = 7L * 24 * 60 * 60 * 1000;

    private static SharedPreferences sPrefs;

    public static void init() {
        sPrefs = SoundRecorderApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isPopWhindowLog() {
        if (sPrefs == null) {
            return false;
        }
        if (sPrefs.getBoolean(KEY_STAR_PRAISED, false)) {
            return false;
        }
        // A complaint blocks the prompt only while the stored version code equals the installed
        // one. For example, with 5 stored and 6 installed the check falls through, so an update
        // makes the prompt possible again.
        if (sPrefs.getBoolean(KEY_COMPLAINED, false) && sPrefs.getInt(KEY_LAST_VERSION_CODE, 0)
                == getVersionCode(SoundRecorderApplication.getInstance())) {
            return false;
        }
        // A user who never closed the prompt passes at once. After a close saved at 1,000 ms, a
        // check at 604,801,000 ms gives a difference of exactly CANCLE_INTERVAL, so the prompt is
        // offered again.
        return !sPrefs.getBoolean(KEY_CANCLED, false)
                || System.currentTimeMillis() - sPrefs.getLong(KEY_LAST_CANCLE_TIME, 0) >= CANCLE_INTERVAL;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found gives 0, which is also the default when no last
            // version code has been stored.
            return 0;
        }
    }

    public static void putIsStarPraised(boolean value) {
        edit().putBoolean(KEY_STAR_PRAISED, value).apply();
    }

    public static void putIsComplained(boolean value) {
        edit().putBoolean(KEY_COMPLAINED, value).apply();
    }

    public static void putLastVersionCode(int value) {
        edit().putInt(KEY_LAST_VERSION_CODE, value).apply();
    }

    public static void putIsCancled(boolean value) {
        edit().putBoolean(KEY_CANCLED, value).apply();
    }

    public static void putLastCancleTime(long value) {
        edit().putLong(KEY_LAST_CANCLE_TIME, value).apply();
    }

    /**
     * Unlike isPopWhindowLog, writes load the preferences on demand, so the put methods work even
     * before init is called.
     */
    private static SharedPreferences.Editor edit() {
        if (sPrefs == null) {
            init();
        }
        return sPrefs.edit();
    }
}
