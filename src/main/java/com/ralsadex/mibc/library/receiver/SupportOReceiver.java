/*
 * Reacts to two system broadcasts: a date change hands the context to FAExt.checkCollectOn, and a
 * locale change starts a background thread. That thread first reports a push action through
 * PushActionUtils, sent now or queued offline depending on the hour. Then, if the device language
 * differs from the one stored under the global setting "push_lang", it fetches a fresh FCM token
 * and registers it through NetworkManager. The stored language is updated only when the app holds
 * WRITE_SECURE_SETTINGS, so without it every later locale change registers the token again.
 */
package com.ralsadex.mibc.library.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralsadex.faext.FAExt;
import com.ralsadex.mibc.library.internal.InitService;
import com.ralsadex.mibc.library.log.LogService;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.FcmRegisterEntity;
import com.ralsadex.mibc.library.net.entity.PushLogEntity;
import com.ralsadex.mibc.library.utils.PLog;
import com.ralsadex.mibc.library.utils.PushActionUtils;

import java.util.Calendar;
import java.util.Locale;

public class SupportOReceiver extends BroadcastReceiver {
    private final static String TAG = SupportOReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            PLog.i(TAG, "receive action: %s ", action);
            // Only the date-changed and locale-changed actions are handled; any other action falls
            // through the switch and does nothing.
            switch (intent.getAction()) {

                case Intent.ACTION_DATE_CHANGED:
                    FAExt.checkCollectOn(context);
                    break;
                case Intent.ACTION_LOCALE_CHANGED:
                    // The locale work runs on its own thread because it includes a blocking
                    // FirebaseInstanceId.getToken call and network registration, which must not
                    // run on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // upload right away during the day, otherwise keep it as offline log
                                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                // Hours 2 to 22 pass isOnTime as false, so the action is sent at
                                // once if a network is up. At hour 0, 1 or 23 isOnTime is true and
                                // the action is appended to the offline log instead.
                                if (hour > 1 && hour < 23) {
                                    PushActionUtils.uploadPushAction(context, true, false);
                                } else {
                                    PushActionUtils.uploadPushAction(context, true, true);

                                }
                                // isSameLang is true when both values are equal or both are null.
                                // A missing "push_lang" with a current language of "en" therefore
                                // counts as a change and triggers a token refresh.
                                if (!isSameLang(context)) {
                                    FirebaseOptions option = null;
                                    try {
                                        // FirebaseApp.getInstance throws when the default app has
                                        // not been initialized, so the catch initializes it before
                                        // its options are read below.
                                        FirebaseApp.getInstance();
                                    } catch (Exception e) {
                                        FirebaseApp.initializeApp(context);
                                    }
                                    // Options restored by InitService take priority, and the
                                    // default app's options are the fallback; the sender ID from
                                    // whichever is used scopes the token request.
                                    option = InitService.deserializeOptions(context);
                                    if (option == null) {
                                        option = FirebaseApp.getInstance().getOptions();
                                    }
                                    String token = FirebaseInstanceId.getInstance().getToken(option.getGcmSenderId(), "FCM");
                                    if (!TextUtils.isEmpty(token)) {
                                        refreshToken(token, option, context);
                                    }
                                }


                            } catch (Exception ex) {
                                // Any failure in the thread, including a Firebase or network
                                // error, is recorded and logged here so it never escapes and kills
                                // the process.
                                LogService.LogReport.record(context, -1, "sdklog", PushLogEntity.STATUS_EXCEPTION, ex);
                                PLog.printStackTrace(ex);
                            }
                        }
                    }).start();

                    break;
            }
        }
    }

    /**
     * Registers the token together with the application ID from the same options used to request
     * it. The new language is then saved so the next isSameLang check matches.
     */
    private void refreshToken(String fcmToken, FirebaseOptions option, Context context) {
        PLog.i(TAG, "token refresh : %s ", fcmToken);
        FcmRegisterEntity.Builder builder = new FcmRegisterEntity.Builder();
        FcmRegisterEntity entity = builder.token(fcmToken)
                .appId(option.getApplicationId())
                .extra(context).build();
        NetworkManager.getInstance().fcmTokenRegister(context, entity);
        // Writing Settings.Global needs WRITE_SECURE_SETTINGS, so without it the save is skipped
        // rather than throwing a SecurityException.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            Settings.Global.putString(context.getContentResolver(), "push_lang", Locale.getDefault().getLanguage());
        }
    }

    /**
     * 判断语言是否变化
     **/
    private boolean isSameLang(Context context) {
        String savedLang = Settings.Global.getString(context.getContentResolver(), "push_lang");
        String currentLang = Locale.getDefault().getLanguage();
        return TextUtils.equals(currentLang, savedLang);
    }
}
