package com.ralsadex.statisticsdk.agent;

import android.content.Context;

import com.ralsadex.statisticsdk.util.PreferenceUtils;

/**
 * The agent's settings, kept in the SDK's preferences; each has its default until set.
 */
public class AgentConfig {

    /**
     * Defaults to 500 * 1024, that is 512000.
     */
    public static int getMaxDataSize(Context context) {
        return PreferenceUtils.getIntWithDefault(context, "maxDataSize", 500 * 1024);
    }

    /** Gap in ms after the last pause from which a resume starts a new session. */
    public static long getSessionTimeout(Context context) {
        // Defaults to 30000 ms, that is 30 s.
        return PreferenceUtils.getLong(context, "sessionTimeout", 30 * 1000L);
    }

    public static boolean isReportEnabled(Context context) {
        return PreferenceUtils.getBooleanWithDefault(context, "reportEnabled", true);
    }

    public static boolean isDiagnosticRequired(Context context) {
        return PreferenceUtils.getBooleanWithDefault(context, "diagnosticRequired", false);
    }

    /**
     * False until setWifiOnly() saves a value, which then persists across restarts.
     */
    public static boolean isWifiOnly(Context context) {
        return PreferenceUtils.getBooleanWithDefault(context, "wifiOnly", false);
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        PreferenceUtils.saveBoolean(context, "wifiOnly", wifiOnly);
    }

    /**
     * 0 until setLastReportTime() is first called.
     */
    public static long getLastReportTime(Context context) {
        return PreferenceUtils.getLong(context, "lastReportTime", 0);
    }

    public static void setLastReportTime(Context context, long time) {
        PreferenceUtils.saveLong(context, "lastReportTime", time);
    }

    /** Empty unless set; MetaUtils then takes the SERVER_DOMAIN meta-data. */
    public static String getServerDomain(Context context) {
        return PreferenceUtils.getString(context, "serverDomain");
    }
}
