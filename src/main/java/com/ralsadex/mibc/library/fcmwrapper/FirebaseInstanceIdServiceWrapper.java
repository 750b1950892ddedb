/*
 * Reacts to a Firebase instance ID token refresh by requesting the FCM token for a sender ID and
 * sending that token, with the app ID, to NetworkManager for registration. The sender ID comes
 * from options stored by InitService, or from the default FirebaseApp's options when none are
 * stored. Any exception is written to the Android log and reported through LogService as an sdklog
 * exception with message ID -1, so the callback never throws.
 */
package com.ralsadex.mibc.library.fcmwrapper;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ralsadex.mibc.library.internal.InitService;
import com.ralsadex.mibc.library.log.LogService;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.FcmRegisterEntity;
import com.ralsadex.mibc.library.net.entity.PushLogEntity;
import com.ralsadex.mibc.library.utils.PLog;

public class FirebaseInstanceIdServiceWrapper extends FirebaseInstanceIdService {

    private static final String TAG = FirebaseInstanceIdServiceWrapper.class.getName();

    @Override
    public void onTokenRefresh() {
        try {
            super.onTokenRefresh();
            PLog.i(TAG, "donTokenRefresh");
            // Stored options take precedence, so the token is requested for the sender ID that
            // InitService last fetched from the network.
            FirebaseOptions options = InitService.deserializeOptions(this);
            if(options == null) {
                options = FirebaseApp.getInstance().getOptions();
            }
            String defaultToken = FirebaseInstanceId.getInstance().getToken(options.getGcmSenderId(), "FCM");
            String token = FirebaseInstanceId.getInstance().getToken();
            PLog.i(TAG, "default token: %s  ,  getToken : %s", defaultToken, token );
            // A null or empty token skips registration, and nothing here retries it.
            if(!TextUtils.isEmpty(defaultToken)) {
                refreshToken(defaultToken, options);
            }
        } catch(Exception ignore) {
           Log.w(TAG, Log.getStackTraceString(ignore));
           LogService.LogReport.record(this, -1, "sdklog", PushLogEntity.STATUS_EXCEPTION, ignore);
        }
    }

    private void refreshToken(String defaultToken, FirebaseOptions options) {
        PLog.i(TAG, "refresh  token : %s ", defaultToken);
        // Builds the same token and app ID entity as InitService, but sends it without comparing
        // against the last registered hash.
        FcmRegisterEntity.Builder builder = new FcmRegisterEntity.Builder();
        FcmRegisterEntity entity = builder.token(defaultToken).appId(options.getApplicationId()).extra(this).build();
        NetworkManager.getInstance().fcmTokenRegister(this,entity);
    }
}
