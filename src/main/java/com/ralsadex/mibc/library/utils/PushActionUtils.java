/*
 * Reports push-related actions and checks connectivity. uploadPushAction builds an action entity
 * from the stored Firebase application ID and a code picked by the caller's flags and the app's
 * foreground state. It either sends the entity through NetworkManager or appends its JSON to an
 * offline log kept in default SharedPreferences. logActive hands activity tracking to FAExt on a
 * new thread, and only while the screen is on.
 */
package com.ralsadex.mibc.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralsadex.faext.FAExt;
import com.ralsadex.mibc.PushLifecycleHandler;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.PushActionEntity;

public class PushActionUtils {
    private static String TAG = PushActionUtils.class.getSimpleName();

    /**
     * The code is "30" whenever isLocaleChanged is set, otherwise "10" in the foreground and "20"
     * in the background. The app ID defaults to "0" when none is stored. Any exception is logged
     * and swallowed.
     */
    public static void uploadPushAction(Context context, boolean isLocaleChanged, boolean isOnTime) {
        try {
            PushActionEntity.Builder builder = new PushActionEntity.Builder();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String appId   = sp.getString("FIREBASEAPPLICATIONID", "0");
            String action;
            if (isLocaleChanged) {
                action = "30";
            } else if(PushLifecycleHandler.isApplicationInForeground()) {
                action = "10";
            } else {
                action = "20";
            }
            PLog.i(TAG, "uploadPushAction action =  %s ", action);
            builder.appId(appId).action(action).extra(context);
            // Entries are queued when isOnTime is true or no network is connected. Each new entry
            // joins the stored string with "|", so after two queued actions the value is
            // "{json1}|{json2}".
            if(isOnTime || !isNetworkAvailable(context)) {
                String offlineLog = sp.getString("KEY_ACTION_REPORT_CONTEXT", "");
                if(TextUtils.isEmpty(offlineLog)) {
                    offlineLog = builder.build().toJsonString();
                } else {
                    offlineLog += "|" + builder.build().toJsonString();
                }
                sp.edit().putString("KEY_ACTION_REPORT_CONTEXT", offlineLog).apply();
                PLog.i(TAG, "offline log = %s : ", offlineLog);
            } else {
                NetworkManager.getInstance().pushAction(builder.build());
            }

        } catch (Exception ex) {
            PLog.printStackTrace(ex);
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when the
     * ConnectivityManager or its list is null or empty.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (con != null) {
            NetworkInfo[] objs = con.getAllNetworkInfo();
            if (objs != null && objs.length > 0) {
                for (int i = 0; i < objs.length; i++) {
                    if (objs[i].getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                        break;
                    }
                }

            }
        }
        return result;
    }

    public static void logActive(final Context context) {
        PLog.i(TAG, "logActive  ");
        // Nothing is checked while the screen is off; otherwise the check runs off the calling
        // thread.
        if(ContextUtils.isScreenOn(context)) {
            new Thread() {
                @Override
                public void run() {
                    FAExt.checkActionTimes(context);
                }
            }.start();
        }
    }
}
