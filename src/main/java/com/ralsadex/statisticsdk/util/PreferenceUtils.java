/*
 * Stores and reads typed values in a private SharedPreferences file whose name is the current
 * process name, read once from /proc when the class loads. Every accessor reopens that file by
 * name, so separate processes of one app keep separate stores; for example, a process named
 * app:remote writes to a different file than the main process. Writers use commit, which writes
 * synchronously.
 */
package com.ralsadex.statisticsdk.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressLint("NewApi")
public class PreferenceUtils {
    /**
     * Name of the preferences file: the current process name.
     */
    public static final String PROCESS_NAME = readProcessName();

    /**
     * Returns the result of commit, which is false when the write failed; saveInt, saveLong and
     * saveBoolean follow the same pattern.
     */
    public static boolean saveString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as "", not null.
        return preferences.getString(key, "");
    }

    /**
     * Unlike getInt, the caller supplies the value for a missing key.
     */
    public static long getLong(Context context,String key,long defaultValue){
        SharedPreferences preferences=context.getSharedPreferences(PROCESS_NAME,Context.MODE_PRIVATE);
        return  preferences.getLong(key,defaultValue);
    }



    /**
     * An int stored here must be read back with getInt or getIntWithDefault; getLong on the same
     * key throws ClassCastException.
     */
    public static boolean saveInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static boolean saveLong(Context context, String key, long value){
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean saveBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public static boolean getBooleanWithDefault(Context context, String key, boolean def) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, def);
    }

    /**
     * Lets callers tell a missing key from a stored default such as 0 or false.
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    /**
     * A missing key reads as 0, which cannot be told apart from a stored 0; use contains or
     * getIntWithDefault when that difference matters.
     */
    public static int getInt(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }

    public static int getIntWithDefault(Context context, String key, int def) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, def);
    }

    public static void remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        // The commit result is discarded here and in clear, so the caller never learns of a failed
        // write.
        editor.commit();
    }

    public static void clear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PROCESS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Empties only this process's store; files belonging to other process names are left as
        // they are.
        editor.clear();
        editor.commit();
    }

    /**
     * 取得当前的进程名
     */
    @SuppressLint("NewApi")
    private static String getProcessName(Context context) {
        // Without a context the ActivityManager cannot be reached, so the /proc reading is used
        // instead.
        if (context == null) {
            return readProcessName();
        }

        // The literal "null" is returned when no ActivityManager is available or no running
        // process matches this pid.
        String processName = "null";
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return processName;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        return processName;

    }

    private static String readProcessName() {
        int pid = android.os.Process.myPid();
        BufferedReader cmdlineReader = null;
        InputStreamReader ir = null;
        String processName = "";
        try {
            // cmdline holds the process's arguments separated by NUL bytes, with the process name
            // as the first one.
            File cmdlineFile = new File("/proc/" + pid + "/cmdline");
            FileInputStream fis = new FileInputStream(cmdlineFile);
            ir = new InputStreamReader(fis);
            cmdlineReader = new BufferedReader(ir);
            // readLine stops only at a line break, so trailing NUL bytes stay in the string until
            // the trim below.
            processName = cmdlineReader.readLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the reader and stream beneath it.
            if (cmdlineReader != null && ir != null) {
                try {
                    cmdlineReader.close();
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The cmdline file could not be opened: hand back the empty name unchanged.
        if (cmdlineReader == null || ir == null) {
            return processName;
        }

        if (processName.equals("")) {
            LogUtil.error("can't get the processName");
        }
        // trim strips characters up to U+0020, which includes NUL, so trailing NUL bytes from
        // cmdline are removed; "com.app\0\0" becomes "com.app".
        processName = processName.trim();
        LogUtil.info(new StringBuilder().append("processName:").append(processName).toString());
        return processName;
    }
}
