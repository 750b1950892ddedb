/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (Firebase is not
 * served by any registry here): an Android Service that calls onTokenRefresh() off the main thread
 * when it is started with com.google.firebase.INSTANCE_ID_EVENT.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            new Thread() {
                @Override
                public void run() {
                    onTokenRefresh();
                    stopSelf(startId);
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
