/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (Firebase is not
 * served by any registry here): an Android Service that, started with
 * com.google.firebase.MESSAGING_EVENT, hands the intent's extras as a RemoteMessage to
 * onMessageReceived() off the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            final RemoteMessage message = new RemoteMessage(extras != null ? extras : new Bundle());
            new Thread() {
                @Override
                public void run() {
                    onMessageReceived(message);
                    stopSelf(startId);
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
