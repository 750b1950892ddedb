package com.ralsadex.statisticsdk.agent;

import android.content.Context;

import com.ralsadex.statisticsdk.util.ContextHolder;
import com.ralsadex.statisticsdk.util.LogUtil;
import com.ralsadex.statisticsdk.util.Unit;

/**
 * The app's setup calls for the statistics agent (StatisticAgent).
 */
public class StatisticsAgent {

    public static void init(Context context) {
        // Stores the context globally for the SDK.
        ContextHolder.getInstance().setContext(context);
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        AgentConfig.setWifiOnly(context, wifiOnly);
    }

    public static void setDebugMode(boolean debug) {
        // A process-wide switch for all SDK logging.
        LogUtil.enabled = debug;
    }

    public static void setAutoTraceActivity(boolean autoTrace) {
        StatisticAgent.autoTrace = autoTrace;
    }

    /** Reports are sent once per period (in ms in StatisticAgent.reportPeriod); 0 sends each session. */
    public static void setPeriod(int period, Unit unit) {
        // E.g. 2 with a unit whose millis is 60000 gives 120000.
        StatisticAgent.reportPeriod = period * unit.millis;
    }
}
