package com.ralsadex.mibc.library.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.PushMsgEntity;
import com.ralsadex.mibc.library.view.entity.Message;

/**
 * The fields are static and overwritten on each call, so each call fills them and hands them to
 * its builder under the class lock, and calls from different threads do not mix their values.
 */
public class PushMsgUtils {
    private final static String TAG = PushMsgUtils.class.getSimpleName();
    private static String appId;
    private static String pushtype;
    private static String pushId;
    private static String messageType;
    private static String lockScreenStatus;

    public static void uploadPushMsg(Context context, Message message, String result) {
        try {
            Log.e(TAG, "uploadPushMsg ");
            PushMsgEntity.Builder builder = new PushMsgEntity.Builder();
            synchronized (PushMsgUtils.class) {
                appId = PreferenceManager.getDefaultSharedPreferences(context).getString("FIREBASEAPPLICATIONID", "0");
                pushtype = String.valueOf(message.action);
                pushId = String.valueOf(message.id);
                messageType = String.valueOf(message.messageType);
                lockScreenStatus = "";
                // The lock screen status is "1" when the message is shown on the lock screen and "2"
                // otherwise.
                if (message.showOnLockScreen) {
                    lockScreenStatus = "1";
                } else {
                    lockScreenStatus = "2";
                }

                builder.appId(appId).pushType(pushtype).pushId(pushId)
                        .messageType(messageType).lockScreenStatus(lockScreenStatus)
                        .messageResult(result).extra(context);
            }
            // build() returns the same instance both times, so the entity that is logged is the
            // one that is sent.
            PLog.i(TAG, "uploadPushMsg result: %s", builder.build().toString());
            NetworkManager.getInstance().pushMsg(builder.build(),context);
        } catch (Exception ex) {
            PLog.printStackTrace(ex);
        }
    }
}
