package com.ralsadex.statisticsdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Day keys for the statistics files and time formatting.
 */
public class ConfigUtil {

    /**
     * Two times are the same day when their yyyyMMdd keys match in the default time zone.
     */
    public static boolean isSameDay(long time1, long time2) {
        return getStatisticsPrefix(time1).equals(getStatisticsPrefix(time2));
    }

    public static String formatTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Today's day key, the prefix of today's statistics files. */
    public static String getStatisticsPrefix() {
        return getStatisticsPrefix(System.currentTimeMillis());
    }

    public static String getStatisticsPrefix(long timeMillis) {
        // Each call makes a new formatter, so this can be called from any thread. A
        // SimpleDateFormat instance is not thread-safe.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(timeMillis));
    }
}
