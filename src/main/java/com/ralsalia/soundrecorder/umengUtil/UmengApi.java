/*
 * Forwards the app's analytics calls to the StatisticAgent singleton as a message id plus a
 * payload: a Context for session resume and pause, a page name for page start and end, and an
 * EventItem for events. Every call goes through send, which drops the message while init has
 * turned reporting off. Reporting stays on until init is called.
 */
package com.ralsalia.soundrecorder.umengUtil;

import android.content.Context;

import com.ralsadex.statisticsdk.agent.StatisticAgent;
import com.ralsadex.statisticsdk.bean.EventItem;

import java.util.Map;

/**
 * The app's analytics calls, handed to the statistics SDK as its messages: sessions (resume,
 * pause), pages (start, end) and count events.
 */
public class UmengApi {
    /**
     * Type code given to every EventItem built here.
     */
    private static final short EVENT_TYPE_COUNT = 0;
    private static boolean sEnabled = true;

    public static void init(Context context, boolean enabled, boolean debug) {
        sEnabled = enabled;
    }

    public static void onResume(Context context) {
        send(StatisticAgent.MSG_RESUME, context);
    }

    public static void onPause(Context context) {
        send(StatisticAgent.MSG_PAUSE, context);
    }

    public static void onPageStart(String page) {
        send(StatisticAgent.MSG_PAGE_START, page);
    }

    public static void onPageEnd(String page) {
        send(StatisticAgent.MSG_PAGE_END, page);
    }

    public static void onEvent(String event) {
        onEvent(event, null);
    }

    public static void onEvent(String event, Map<String, String> params) {
        // Each event carries the fixed value 1 and EVENT_TYPE_COUNT, and params is null when the
        // one-argument overload is used.
        send(StatisticAgent.MSG_EVENT, new EventItem(event, 1, EVENT_TYPE_COUNT, params));
    }

    private static void send(int msgId, Object obj) {
        if (sEnabled) {
            StatisticAgent.getInstance().sendMessage(msgId, obj);
        }
    }
}
