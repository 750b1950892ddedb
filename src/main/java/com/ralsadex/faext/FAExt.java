package com.ralsadex.faext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.utils.PushActionUtils;
import com.ralsadex.statisticsdk.agent.StatisticAgent;
import com.ralsadex.statisticsdk.bean.EventItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics with the user's informed consent. Events go to the app's statistics SDK, and only
 * while the user agrees to share usage data; the answer is asked for once at the first launch,
 * can be changed from the menu, and is re-applied by checkCollectOn. It also counts and sends the
 * push library's activity reports.
 */
public class FAExt {
    static final String PREFS = "com.ralsadex.faext";
    /** The user's answer: true agreed, false declined, absent not answered yet. */
    static final String KEY_COLLECT_ON = "KEY_COLLECT_ON";
    private static final String KEY_CONSENT_ASKED = "KEY_CONSENT_ASKED";
    /** Activity reports sent per start of the push library (InitService resets the count at 100). */
    private static final int MAX_ACTION_REPORT_TIMES = 100;

    private static FAExt sInstance;
    /**
     * Volatile because logEvent may run on any thread while checkCollectOn writes the flag.
     */
    private volatile boolean mCollectOn;

    private FAExt(Context context) {
        // A missing answer reads as false, so nothing is recorded until the user agrees.
        mCollectOn = prefs(context).getBoolean(KEY_COLLECT_ON, false);
    }

    public static synchronized FAExt getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FAExt(context);
        }
        return sInstance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Hands the event to the statistics SDK while the user agrees; otherwise it is dropped. */
    public void logEvent(String name, Bundle params) {
        // Checked first, so a declined user's params are never even copied.
        if (!mCollectOn || TextUtils.isEmpty(name)) {
            return;
        }
        Map<String, String> map = null;
        if (params != null) {
            map = new HashMap<>();
            for (String key : params.keySet()) {
                // Values are sent as text: the int 3 becomes "3", and null becomes "null".
                map.put(key, String.valueOf(params.get(key)));
            }
        }
        StatisticAgent.getInstance().sendMessage(StatisticAgent.MSG_EVENT, new EventItem(name, 1, (short) 0, map));
    }

    public static void showInformedConsentActivity(Activity activity) {
        activity.startActivity(new Intent(activity, InformedConsentActivity.class));
    }

    /** Asks once, at the first launch, if the user has not answered yet. */
    public static void checkCollectOnWhenLaunch(Activity activity) {
        SharedPreferences sp = prefs(activity);
        // KEY_CONSENT_ASKED is stored before the screen shows. A user who leaves without answering
        // is not asked again and stays opted out until they answer from the menu.
        if (!sp.contains(KEY_COLLECT_ON) && !sp.getBoolean(KEY_CONSENT_ASKED, false)) {
            sp.edit().putBoolean(KEY_CONSENT_ASKED, true).apply();
            showInformedConsentActivity(activity);
        }
        // Runs at every launch, so the flag follows the stored answer.
        checkCollectOn(activity);
    }

    /** Applies the user's stored answer: events are recorded only if the user agreed. */
    public static void checkCollectOn(Context context) {
        getInstance(context).mCollectOn = prefs(context).getBoolean(KEY_COLLECT_ON, false);
    }

    static void setCollectOn(Context context, boolean on) {
        // commit writes synchronously, so the answer is on disk before the consent screen
        // finishes.
        prefs(context).edit().putBoolean(KEY_COLLECT_ON, on).commit();
        checkCollectOn(context);
    }

    /**
     * Counts the push library's activity reports (KEY_ACTION_REPORT_TIMES): up to
     * MAX_ACTION_REPORT_TIMES of them, it sends the reports queued offline when there is a network,
     * then this one.
     */
    public static void checkActionTimes(Context context) {
        // These keys live in the app's default preferences, not in PREFS.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int times = sp.getInt("KEY_ACTION_REPORT_TIMES", 0);
        if (times >= MAX_ACTION_REPORT_TIMES) {
            return;
        }
        // Counted before sending, so a report whose upload fails still uses up one of the allowed
        // reports.
        sp.edit().putInt("KEY_ACTION_REPORT_TIMES", times + 1).apply();
        String offlineLog = sp.getString("KEY_ACTION_REPORT_CONTEXT", "");
        if (!TextUtils.isEmpty(offlineLog) && PushActionUtils.isNetworkAvailable(context)) {
            // The queued log is sent as it is and is not cleared here.
            NetworkManager.getInstance().pushAction(offlineLog, context);
        }
        PushActionUtils.uploadPushAction(context, false, false);
    }
}
