/*
 * Receives downstream FCM messages, logs their header fields and data, and turns the JSON under
 * the "data" key into a Message that PushNotification shows later. A user preference in the
 * default SharedPreferences can turn display off, in which case the message is dropped before
 * parsing. Parsing failures are sorted by exception type into different LogService statuses. Each
 * failure path returns early, so only a fully parsed message reaches handleMessageDelay.
 */
package com.ralsadex.mibc.library.fcmwrapper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralsadex.mibc.library.log.LogService;
import com.ralsadex.mibc.library.net.entity.PushLogEntity;
import com.ralsadex.mibc.library.utils.PLog;
import com.ralsadex.mibc.library.utils.PushMsgUtils;
import com.ralsadex.mibc.library.view.PushNotification;
import com.ralsadex.mibc.library.view.entity.Message;
import com.ralsadex.mibc.library.view.entity.MessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingServiceWrapper extends FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingServiceWrapper.class.getName();
    /**
     * Created once in onCreate and reused for every message this service instance receives.
     */
    private PushNotification pushNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        pushNotification = new PushNotification();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // A multi-line dump of the message metadata that only the PLog line below uses.
        String payload = new StringBuilder()
                                    .append("to:")
                                    .append(message.getTo())
                                    .append("\n")
                                    .append("from:")
                                    .append(message.getFrom())
                                    .append("\n")
                                    .append("messageId:")
                                    .append(message.getMessageId())
                                    .append("\n")
                                    .append("messageType:")
                                    .append(message.getMessageType())
                                    .append("\n")
                                    .append("sendTime:")
                                    .append(message.getSentTime())
                                    .append("\n")
                                    .append("ttl:")
                                    .append(message.getTtl())
                                    .append("\n")
                                    .append("collapseKey:")
                                    .append(message.getCollapseKey())
                                    .append("\n")
                                    .append("data:")
                                    .append(message.getData())
                                    .append("\n")
                                    .toString();
        PLog.i(TAG, "receive message:   %s ", payload);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The switch defaults to true, so notifications show until something stores false under
        // this key.
        boolean switchOn = sharedPreferences.getBoolean("ISSHOWNOTIFICATION", true);
        if(!switchOn) {
            PLog.w(TAG, "enable push ");
           return;
        }
        JSONObject json = null;
        Message msg =null;
        try {
            // If the "data" entry is missing, the constructor gets a null string and throws, which
            // ends in one of the catch blocks below.
            json = new JSONObject(message.getData().get("data"));
            msg = MessageFactory.message(this, json);
            // The receipt is uploaded and a "receive" event recorded only after MessageFactory
            // succeeds, using the JSON "id" or Message.INVALID_ID when the id is absent.
            PushMsgUtils.uploadPushMsg(this, msg, "30");
            LogService.LogReport.record(this, json.optInt("id", Message.INVALID_ID), "receive", -1);
        } catch(IllegalArgumentException ex) {
            PLog.i(TAG, "parse downstream message failed: %s", Log.getStackTraceString(ex));
            if(json!=null) {
                LogService.LogReport.record(this, json.optInt("id", Message.INVALID_ID), "show", PushLogEntity.STATUS_FAILED_UNSUPPORTED_VERSION);
            }
            LogService.LogReport.record(this, -1, "sdklog", PushLogEntity.STATUS_EXCEPTION, ex);
            return;
        } catch(JSONException ex) {
            PLog.i(TAG, "parse downstream message failed: %s", Log.getStackTraceString(ex));
            if(json!=null) {
                LogService.LogReport.record(this, json.optInt("id", Message.INVALID_ID), "show", PushLogEntity.STATUS_FAILED_PARSE);
            }
            LogService.LogReport.record(this, -1,  "sdklog", PushLogEntity.STATUS_EXCEPTION, ex);
            return;
        } catch(Exception e) {
            PLog.i(TAG, "parse downstream message failed: %s ", e.getMessage());
            LogService.LogReport.record(this, -1,  "sdklog", PushLogEntity.STATUS_EXCEPTION, e);
            return;
        }
        // Reached only when parsing, upload and the receive record all succeeded, and display
        // timing is left to PushNotification.
        pushNotification.handleMessageDelay(this, msg);
    }


}
