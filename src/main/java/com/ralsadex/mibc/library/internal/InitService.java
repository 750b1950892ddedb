/*
 * On a background IntentService thread, fetches the Firebase options for this package from the
 * network, stores them, initializes FirebaseApp with them and registers the resulting FCM token.
 * start uses a static flag so that only its first call in a process launches the service.
 * serializeOptions writes the options to a private preferences file, and deserializeOptions, used
 * by the token refresh service, rebuilds them from it. Registration is skipped when the token is
 * empty, or when the built entity's JSON hash equals the code stored under
 * SPF_KEY_TOKEN_REGISTRATION_CODE.
 */
package com.ralsadex.mibc.library.internal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.FcmRegisterEntity;
import com.ralsadex.mibc.library.utils.PLog;

public class InitService extends IntentService {


    /**
     * Set before the service is started and never cleared here, so only the first start call in a
     * process launches the service.
     */
    private static boolean INIT = false;
    private static final String TAG = "InitService";

    public InitService() {
        // The name passed to IntentService becomes the name of its worker thread.
        super(TAG);
    }

    public static void start(Context context) {
        PLog.i(TAG, "INIT = %s", INIT);
        if(!INIT) {
            INIT = true;
            Intent intent = new Intent(context, InitService.class);
            context.startService(intent);
        }
    }



    @Override
    public void onCreate() {
        PLog.i(TAG, "onCreate");
        super.onCreate();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PLog.i(TAG, "onHandleIntent");
        // Runs on the IntentService worker thread, so this synchronous fetch stays off the main
        // thread.
        FirebaseOptions options = NetworkManager.getInstance().fetchOptions(getPackageName()) ;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int reportTime = sp.getInt("KEY_ACTION_REPORT_TIMES", 100);
        PLog.i(TAG, "reportTime=%d ", reportTime);
        // The default of 100 also matches when the key was never written, so the first run stores
        // 0 and any other stored value is left as it is.
        if(100 == reportTime) {
            sp.edit().putInt("KEY_ACTION_REPORT_TIMES", 0).apply();
        }

        // When no options come back, nothing is stored, initialized or registered, and the service
        // just finishes.
        if(options != null) {
            PLog.i(TAG, "fresh app id: %s", options.getApplicationId());

            sp.edit().putString("FIREBASEAPPLICATIONID", options.getApplicationId()).apply();

                // Saved before registration, so the token refresh service can rebuild these
                // options even if the steps below fail.
                serializeOptions(this, options);
                 try {
                     FcmRegisterEntity entity = buildFreshFcmRegisterEntity(options);
                     if(entity!=null) {
                         NetworkManager.getInstance().fcmTokenRegister(this, entity);
                     }
                 } catch(Exception ex) {
                     PLog.e(TAG, Log.getStackTraceString(ex));
                     try {
                        FirebaseApp.initializeApp(getApplicationContext(), options);
                     } catch(Exception ignore) {}
                 }

        }

    }

    /**
     * Initializes FirebaseApp with the fetched options, requests the FCM token for their sender ID
     * and stores it under FIREBASE_TOKEN. It returns an entity only when the token is non-empty
     * and the hash of the entity's JSON string differs from the stored code, whose default of -1
     * normally lets the first registration through. Every failure, including one from
     * initializeApp, is logged and becomes null.
     */
    private FcmRegisterEntity buildFreshFcmRegisterEntity(FirebaseOptions options) throws Exception {
        try {
            FirebaseApp.initializeApp(this, options);
            // The token is requested for the "FCM" scope of the fetched sender ID, and the plain
            // getToken value is only logged.
            final String defaultToken = FirebaseInstanceId.getInstance().getToken(options.getGcmSenderId(), "FCM");
            PLog.i(TAG, "default token: %s  ,  getToken : %s", defaultToken, FirebaseInstanceId.getInstance().getToken());
            if(!TextUtils.isEmpty(defaultToken)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                sp.edit().putString("FIREBASE_TOKEN", defaultToken).apply();

                SharedPreferences spf = getSharedPreferences("com.ralsadex.push.library", MODE_PRIVATE);
                int previousCodeId = spf.getInt("SPF_KEY_TOKEN_REGISTRATION_CODE", -1);
                FcmRegisterEntity.Builder builder = new FcmRegisterEntity.Builder();
                FcmRegisterEntity entity = builder.token(defaultToken).appId(options.getApplicationId()).extra(this).build();
                // only register again when the entity differs from the last registered one
                if(entity.toJsonString().hashCode()!=previousCodeId) {
                    return entity;
                }

            }
        } catch(Exception e) {
            PLog.e(TAG, "buildFreshFcmRegisterEntity : %s", e.getMessage());
        }
        return null;
    }

    /**
     * Each field goes under its own options_ key, and the apply call updates the in-memory values
     * at once while it writes to disk asynchronously.
     */
    public static void serializeOptions(Context context, FirebaseOptions options) {
      context.getSharedPreferences("com.ralsadex.push.library", MODE_PRIVATE)
                .edit()
                .putString("options_ApiKey", options.getApiKey())
                .putString("options_ApplicationId", options.getApplicationId())
                .putString("options_DatabaseUrl", options.getDatabaseUrl())
                .putString("options_GcmSenderId", options.getGcmSenderId())
                .putString("options_StorageBucket", options.getStorageBucket())
                .apply();
    }

    /**
     * Only the presence of options_ApplicationId decides whether options are rebuilt, and null is
     * returned when it is absent; any other missing field comes back as an empty string.
     */
    public static  FirebaseOptions deserializeOptions(Context context) {
        FirebaseOptions options = null;
        SharedPreferences spf = context.getSharedPreferences("com.ralsadex.push.library", MODE_PRIVATE);
        if(spf.contains("options_ApplicationId")) {
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.setApiKey(spf.getString("options_ApiKey", ""))
                    .setApplicationId(spf.getString("options_ApplicationId", ""))
                    .setDatabaseUrl(spf.getString("options_DatabaseUrl", ""))
                    .setGcmSenderId(spf.getString("options_GcmSenderId", ""))
                    .setStorageBucket(spf.getString("options_StorageBucket", ""));
            options = builder.build();
        }
        return options;
    }


}
