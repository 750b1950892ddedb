/*
 * Reacts to five broadcasts that drive push notifications: a scheduled show, a scheduled dismiss,
 * a tap on a notification, a date change and a locale change. Show builds the message from the
 * intent's parcel, or from JSON kept in default SharedPreferences, and hands it to
 * PushNotification on a new thread. A tap reports the click and then opens a browser, an app
 * activity or WebActivity according to the message's action. A locale change reports a push action
 * and, when the language differs from the one saved in global settings, fetches an FCM token and
 * registers it. Date change only calls FAExt.checkCollectOn.
 */
package com.ralsadex.mibc.library.view;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.ralsadex.faext.FAExt;
import com.ralsadex.mibc.library.internal.InitService;
import com.ralsadex.mibc.library.log.LogService;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.FcmRegisterEntity;
import com.ralsadex.mibc.library.net.entity.PushLogEntity;
import com.ralsadex.mibc.library.utils.PLog;
import com.ralsadex.mibc.library.utils.PushActionUtils;
import com.ralsadex.mibc.library.utils.PushMsgUtils;
import com.ralsadex.mibc.library.view.entity.Message;

import java.util.Calendar;
import java.util.Locale;

public class PushInternalBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = PushInternalBroadcastReceiver.class.getSimpleName();
    /**
     * Common Extra Key
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * The same key is read as a String id for ACTION_SPECIFIC_TIME_SHOW and as an int notification
     * id for ACTION_SPECIFIC_TIME_DISMISS, so senders must put the matching type for each action.
     */
    public static final String EXTRA_MESSAGE_ID = "message_id";
    /**
     * the broadcast action to show the notification
     */
    public static final String ACTION_SPECIFIC_TIME_SHOW = "com.ralsadex.mibc.library.ACTION_TIME_SHOW";
    /**
     * the broadcast action to dismiss the notification
     */
    public static final String ACTION_SPECIFIC_TIME_DISMISS = "com.ralsadex.mibc.library.ACTION_TIME_DISMISS";
    /**
     * the broadcast action that user has click notification
     */
    public static final String ACTION_CLICK_FROM_NOTIFICATION = "ACTION_CLICK_FROM_NOTIFICATION";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        PLog.i(TAG, "receive action: %s ", action);
        switch (intent.getAction()) {
            case ACTION_SPECIFIC_TIME_SHOW:
                // When the parcelable is missing on Android N and later, the message is looked up
                // by id in default SharedPreferences; below N a missing parcel leaves nothing to
                // show.
                Message message = intent.getParcelableExtra(EXTRA_MESSAGE);
                if (message == null) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String msgId = intent.getStringExtra(EXTRA_MESSAGE_ID);
                        PLog.i(TAG, "receive message is msgId %s  ", msgId);

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String messageStr = sharedPreferences.getString(msgId, "");
                        if (TextUtils.isEmpty(messageStr)) {
                            PLog.i(TAG, "receive message is null  ");
                            return;
                        }
                        // The entry is removed before parsing, so a repeated broadcast with the
                        // same id finds an empty string and returns early instead of showing the
                        // notification twice.
                        sharedPreferences.edit().remove(msgId).apply();

                        try {
                            final Message storedMessage = PushNotification.messageGson().fromJson(messageStr,Message.class);
                            // handleMessage runs on a separate thread because onReceive runs on
                            // the main thread; a parse failure is caught above and no thread is
                            // started.
                            new Thread() {
                                @Override
                                public void run() {
                                    PushNotification notification = new PushNotification();
                                    notification.handleMessage(context, storedMessage);
                                }
                            }.start();
                        } catch (Exception e) {
                            PLog.printStackTrace(e);
                        }
                    }
                } else {
                    PLog.i(TAG, "receive message is %s  ", message.toString());
                    new Thread() {
                        @Override
                        public void run() {
                            PushNotification notification = new PushNotification();
                            notification.handleMessage(context, message);
                        }
                    }.start();
                }
                break;
            case ACTION_SPECIFIC_TIME_DISMISS:
                // -11 is the fallback when no int extra is present, and in that case nothing is
                // cancelled.
                int msgId = intent.getIntExtra(EXTRA_MESSAGE_ID, -11);
                PLog.i(TAG, "receive DISMISS message is msgId %d  ", msgId);
                if (msgId != -11) {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(msgId);
                }
                break;
            case ACTION_CLICK_FROM_NOTIFICATION:
                Message notifyMsg = intent.getParcelableExtra(EXTRA_MESSAGE);
                if (notifyMsg != null) {
                    PLog.i(TAG, "receive message is %s  ", notifyMsg.toString());
                    handleNotificationClickEvent(context, notifyMsg);
                }

                break;
            case Intent.ACTION_DATE_CHANGED:
                FAExt.checkCollectOn(context);
                break;
            case Intent.ACTION_LOCALE_CHANGED:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            // The third argument is true only for hours 0, 1 and 23; for example
                            // hour 1 fails hour > 1 and takes the else branch, while hour 2
                            // passes.
                            if (hour > 1 && hour < 23) {
                                PushActionUtils.uploadPushAction(context, true, false);
                            } else {
                                PushActionUtils.uploadPushAction(context, true, true);
                            }

                            // The token refresh is skipped when the current language equals the
                            // saved "push_lang"; the upload above still runs on every locale
                            // change.
                            if(isSameLang(context)){
                                return;
                            }

                            try {
                                // getInstance throws when the default FirebaseApp has not been
                                // initialized, so the catch initializes it before its options are
                                // needed below.
                                FirebaseApp.getInstance();
                            } catch (Exception e) {
                                FirebaseApp.initializeApp(context);
                                Log.d(TAG, "============PushInternalBroadcastReceiver================initializeApp===EXCEPTION===="+e);
                            }

                            // Options stored by InitService take precedence; the default app's
                            // options are only the fallback when none can be deserialized.
                            FirebaseOptions options = InitService.deserializeOptions(context);
                            if(options == null){
                                options=  FirebaseApp.getInstance().getOptions();
                            }
                            // getToken is a blocking call, which is one reason this whole branch
                            // runs on its own thread; an empty token skips registration.
                            String token = FirebaseInstanceId.getInstance().getToken(options.getGcmSenderId(), "FCM");
                            Log.i(TAG, "default token:" + token);
                            if (!TextUtils.isEmpty(token)) {
                                refreshToken(token, options, context);
                            }

                        }catch (Exception e){
                            // Any failure in this branch is recorded with id -1 and stops the
                            // remaining steps; the final log line still runs.
                            LogService.LogReport.record(context, -1, "sdklog", PushLogEntity.STATUS_EXCEPTION, e);
                            Log.d(TAG, "============PushInternalBroadcastReceiver================Exception======="+e);
                        }

                        Log.d(TAG, "============PushInternalBroadcastReceiver================refreshToken====done===");
                    }
                }).start();
                break;
            default:

                break;

        }
    }

    /**
     * When click notification.to handle message according to the action of message
     *
     * @param context   the context
     * @param msg 数据对象
     */
    private void handleNotificationClickEvent(final Context context, final Message msg) {

        PLog.i(TAG, "click  notification");

        // The click report with code "50" is sent on its own thread so it does not delay opening
        // the target below.
        new Thread() {
            @Override
            public void run() {
                PushMsgUtils.uploadPushMsg(context, msg, "50");
            }
        }.start();

        switch (msg.action) {
            case Message.ACTION_OPEN_BROWSER:
                // With nonWifiConfirm set and no connected Wi-Fi, the user is sent to a
                // confirmation screen instead of the browser opening directly.
                if (msg.nonWifiConfirm && !isWifiConnected(context)) {
                    showMeteredNetworkUsageDialog(context, msg.url);
                    break;
                }
                openBrowser(context, msg.url);
                break;
            case Message.ACTION_OPEN_APP:
                try {
                    if (msg.startActivityIntent != null) {
                        // resolveActivity is checked first so startActivity is only called when
                        // some activity can handle the intent; otherwise the tap opens nothing.
                        ResolveInfo resolveinfo = context.getPackageManager().resolveActivity(msg.startActivityIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (resolveinfo != null) {
                            context.startActivity(msg.startActivityIntent);
                        }
                    }
                } catch (Exception ignore) {
                    LogService.LogReport.record(context, -1, "sdklog", PushLogEntity.STATUS_EXCEPTION, ignore);
                    PLog.printStackTrace(ignore);
                }
                break;
            case Message.ACTION_WEBVIEW:
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("title", msg.title);
                intent.putExtra("url", msg.url);
                intent.putExtra(EXTRA_MESSAGE, msg);
                // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP
                // reuses an existing WebActivity in that task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                break;
            default:
                break;
        }

        // The click is recorded after the switch for every action, including unknown ones handled
        // by the default branch.
        LogService.LogReport.record(context, msg.id.intValue(), "click", -1);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, started in a new task because the caller
     * is not an activity.
     */
    private void openBrowser(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getScheme())) {
            uri = Uri.parse("http://" + url);
        }
        Intent intentStartBrowser = new Intent(Intent.ACTION_VIEW, uri);
        intentStartBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentStartBrowser);
    }

    /**
     * Check if there is any connectivity to a Wifi network
     * @param context the context
     * @return whether the active network is a connected Wifi network
     */
    private boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or it is not connected; returns true only
        // for a connected network of TYPE_WIFI.
        return !(networkInfo == null || !networkInfo.isConnected()) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }


    /**
     * 显示网络使用提醒Dialog.
     * @param context the context
     * @param url the url to open once confirmed
     */
    private void showMeteredNetworkUsageDialog(Context context, String url) {
        Intent intent = new Intent(context, DataConsumptionActivity.class);
        // MULTIPLE_TASK together with NEW_TASK lets a new task be created even if one for this
        // activity already exists.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("url", url);
        // A null result means the activity is not declared in the manifest, so an error is logged
        // instead of startActivity throwing.
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
            context.startActivity(intent);
        } else {
            Log.e(TAG, "have you declared DataConsumptionActivity in your AndroidManifest.xml?");
        }
    }

    /**
     * Refresh Token
     *
     * @param options the FirebaseOptions
     * @param token   the token
     */
    private void refreshToken(String token, FirebaseOptions options, Context ctx) {
        Log.i(TAG, "token refresh");
        FcmRegisterEntity.Builder builder = new FcmRegisterEntity.Builder();
        // The entity carries the token, the Firebase application id and extra fields built from
        // the context, and is passed to NetworkManager for registration.
        FcmRegisterEntity entity = builder.token(token).appId(options.getApplicationId()).extra(ctx).build();
        NetworkManager.getInstance().fcmTokenRegister(ctx, entity);

        // The language is saved only when WRITE_SECURE_SETTINGS is granted; without it "push_lang"
        // is never written here, so isSameLang keeps returning false and every locale change
        // repeats the registration.
        if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED){
            Settings.Global.putString(ctx.getContentResolver(),"push_lang", Locale.getDefault().getLanguage());
        }

    }

    /**
     * Compares the current default language with the one last saved by refreshToken;
     * TextUtils.equals returns false when nothing is saved yet and the current language is
     * non-null.
     */
    private boolean isSameLang(Context ctx){
        String savedLang = Settings.Global.getString(ctx.getContentResolver(),"push_lang");

        String currentLang = Locale.getDefault().getLanguage();

        return TextUtils.equals(currentLang, savedLang);
    }
}
