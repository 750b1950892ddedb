/*
 * Static helpers that answer questions about the running app and device from a Context. They read
 * manifest meta-data and version info through PackageManager, find the current process name, and
 * check whether the top task belongs to a home-screen app and whether the screen is on.
 * isChildProcess combines the two process-name lookups, trying the /proc file first and asking
 * ActivityManager only when that yields nothing. Lookup failures are logged and turned into null
 * or 0 instead of being thrown.
 */
package com.ralsadex.mibc.library.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ContextUtils {

    /**
     * Compares thread IDs against the main looper's thread, so it is true only when called on the
     * UI thread.
     */
    public static boolean isMainThread() {
        final long CURRENT_THREAD_ID = Thread.currentThread().getId();
        final long UI_THREAD_ID = Looper.getMainLooper().getThread().getId();
        return CURRENT_THREAD_ID == UI_THREAD_ID;
    }

    @SuppressLint({"NewApi", "SdCardPath"})
    public static void detectUINetwork(Context context) {
        int appFlag = context.getApplicationInfo().flags;
        if ((appFlag & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (Build.VERSION.SDK_INT >= 19) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            if (Build.VERSION.SDK_INT >= 9) {
                StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder();
                threadPolicyBuilder.detectNetwork().penaltyDeath();
                StrictMode.setThreadPolicy(threadPolicyBuilder.build());
                StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
                vmPolicyBuilder.detectLeakedSqlLiteObjects();
                vmPolicyBuilder.detectActivityLeaks();
                if (Build.VERSION.SDK_INT >= 11) {
                    vmPolicyBuilder.detectLeakedClosableObjects();
                }
                StrictMode.setVmPolicy(vmPolicyBuilder.penaltyLog().build());
            }
        }
    }

    /**
     * Returns the manifest meta-data value converted with toString, so an integer or boolean entry
     * comes back as its string form. Returns null when the key is absent or the package lookup
     * fails.
     */
    public static String getMetaData(Context context, String name) {
        PackageManager packageManager = context.getPackageManager();
        Object result = null;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                result = applicationInfo.metaData.get(name);
            }

            if (result != null) {
                return result.toString();
            }
        } catch (NameNotFoundException e) {
            PLog.printStackTrace(e);

            PLog.w("ContextUtils", "Could not read the name(%s) in the manifest file.", name);
        }

        return null;
    }

    /**
     * Returns null when the package cannot be found, so callers must handle a missing version
     * name.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        } catch (NameNotFoundException e) {
            PLog.printStackTrace(e);
        }

        return null;
    }

    /**
     * Returns 0 when the package lookup fails, which callers cannot tell apart from a real version
     * code of 0.
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (NameNotFoundException e) {
            PLog.printStackTrace(e);
        }
        return versionCode;
    }

    public static void openWIFISettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.WIFI_SETTINGS");
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as an
        // application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Scans the running app processes for one whose pid matches this process. Returns null when
     * the list is null or empty or no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
        if (processInfos != null && !processInfos.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }

        return null;
    }

    /**
     * Reads the current process name from /proc/&lt;pid&gt;/cmdline.
     */
    public static String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = null;
        FileInputStream fileInputStream = null;
        BufferedReader bufferedReader = null;
        File file = new File("/proc/" + pid + "/cmdline");
        try {
            fileInputStream = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            // The cmdline file holds NUL-separated arguments with no newline, so readLine returns
            // the name followed by NUL padding. trim() removes it because NUL is below the space
            // character.
            processName = bufferedReader.readLine();
            if (processName != null) {
                processName = processName.trim();
            }
        } catch (Exception e) {
            PLog.printStackTrace(e);
        } finally {
            Streams.safeClose(bufferedReader);
            Streams.safeClose(fileInputStream);
        }
        return processName;
    }

    /**
     * Prefers the /proc name and falls back to ActivityManager only when that is null or empty.
     * For example "com.example:push" in package "com.example" gives true, "com.example" gives
     * false, and an unknown name gives false.
     */
    public static boolean isChildProcess(Context context) {
        String processName = getCurrentProcessName();
        if (TextUtils.isEmpty(processName)) {
            processName = getCurrentProcessName(context);
        }

        String packageName = context.getPackageName();
        return !TextUtils.isEmpty(processName) && !packageName.equals(processName);
    }

    /**
     * Takes the package of the top activity in the most recent task and checks it against every
     * package that can act as a home launcher.
     */
    public static boolean isHome(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        List<String> homePackageNames = getHomes(context);
        return homePackageNames.contains(rti.get(0).topActivity.getPackageName());
    }

    /**
     * Collects the packages of all activities that resolve MAIN with the HOME category; a package
     * with several such activities appears more than once, which does not affect contains().
     */
    private static List<String> getHomes(Context context) {
        List<String> names = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
        }
        return names;
    }

    public static final boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager)(context.getSystemService(Context.POWER_SERVICE));
        // PowerManager.isInteractive exists from API 20 (KITKAT_WATCH), so older devices use the
        // older isScreenOn method.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? powerManager.isInteractive() : powerManager.isScreenOn();
    }
}
