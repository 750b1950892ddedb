/*
 * Reads and writes the recorder's settings in the default shared preferences, each under a key
 * string looked up from a string resource through the context. Every public getter and setter goes
 * through the four private helpers, so changing how keys are resolved or how values are written
 * only needs to happen there. Getters return their default until the matching setter has stored a
 * value.
 */
package com.ralsalia.android.tctgamerecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralsalia.android.tctgamerecorder.R;

/**
 * The screen recorder's settings, kept in the default shared preferences under the key_* strings.
 * Spinner settings are stored as the spinner position, not as the value it stands for.
 */
public class SettingsUtil {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The key argument is a string resource id, not the key itself; it is turned into the key
     * through context.getString on each call.
     */
    private static boolean getBoolean(Context context, int key, boolean def) {
        return prefs(context).getBoolean(context.getString(key), def);
    }

    private static void putBoolean(Context context, int key, boolean value) {
        // apply() updates the in-memory preferences at once, so a getter called right after sees
        // the new value even though the disk write happens later.
        prefs(context).edit().putBoolean(context.getString(key), value).apply();
    }

    /**
     * SharedPreferences.getInt throws ClassCastException if the key already holds a value of
     * another type, so each key must keep one type.
     */
    private static int getInt(Context context, int key, int def) {
        return prefs(context).getInt(context.getString(key), def);
    }

    private static void putInt(Context context, int key, int value) {
        prefs(context).edit().putInt(context.getString(key), value).apply();
    }

    public static boolean isShortcutEnabled(Context context) {
        return getBoolean(context, R.string.key_shortcut, true);
    }

    public static void setEnableShortcut(Context context, boolean enable) {
        putBoolean(context, R.string.key_shortcut, enable);
    }

    public static boolean isFirstTimeRun(Context context) {
        // Reads true until setFirstTimeRun(false) is stored, so a fresh install counts as a first
        // run.
        return getBoolean(context, R.string.key_status, true);
    }

    public static void setFirstTimeRun(Context context, boolean first) {
        putBoolean(context, R.string.key_status, first);
    }

    public static boolean usingFrontCamera(Context context) {
        return getBoolean(context, R.string.key_front_camera, false);
    }

    public static void setFrontCamera(Context context, boolean using) {
        putBoolean(context, R.string.key_front_camera, using);
    }

    /** true while the settings screen is paused. */
    public static void setSettingsStatus(Context context, boolean paused) {
        putBoolean(context, R.string.key_settings_pause, paused);
    }

    public static boolean getShowTouchesStatus(Context context) {
        return getBoolean(context, R.string.key_preference_showtouches, false);
    }

    public static void setShowTouchesStatus(Context context, boolean show) {
        putBoolean(context, R.string.key_preference_showtouches, show);
    }

    /** Position in record_sound_source. */
    public static int getSoundResource(Context context) {
        // The default 0 selects the first entry of the list.
        return getInt(context, R.string.key_sound_resource, 0);
    }

    public static void setSoundResource(Context context, int position) {
        putInt(context, R.string.key_sound_resource, position);
    }

    /** Position in video_settings_size. */
    public static int getVideoSetting(Context context) {
        return getInt(context, R.string.key_video_size, 0);
    }

    public static void setVideoSetting(Context context, int position) {
        putInt(context, R.string.key_video_size, position);
    }

    /** Position in countdown_source (0, 3 or 5 seconds). */
    public static int getCountDown(Context context) {
        // The default 1 is the second listed entry, the 3-second countdown, not a count of
        // seconds.
        return getInt(context, R.string.key_countdown, 1);
    }

    public static void setCountDown(Context context, int position) {
        putInt(context, R.string.key_countdown, position);
    }
}
