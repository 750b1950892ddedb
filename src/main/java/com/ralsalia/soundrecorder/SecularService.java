/*
 * Runs a started-only background service that reports a statistics event with a one-day interval
 * when it starts and on every screen on or screen off broadcast. onCreate registers the screen
 * receiver, and onDestroy unregisters it and then asks the application object to start the service
 * again. The receiver pairing depends on onCreate having run before onDestroy. Binding is refused.
 */
package com.ralsalia.soundrecorder;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralsalia.soundrecorder.utils.StatisticsUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SecularService extends Service{

    private static final String TAG = "SecularService";
    /**
     * Both screen actions reach this same handler. The interval 86400*1000 is 86,400,000 ms, which
     * is one day.
     */
    private BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StatisticsUtil.commitEventIntervalTime(86400*1000, "soundrecorder_background_active_num");
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service exists only through
        // startService calls.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StatisticsUtil.commitEventIntervalTime(86400*1000, "soundrecorder_background_active_num");
        Log.i("trace2", "SecularService:---onStartCommand");
        // Keeps the default restart mode that Service chooses for started services.
        return super.onStartCommand(intent, flags, startId);
    }

    private void restartService() {
        Log.i("trace2", "SecularService-------restartService");
        new Timer().schedule(new TimerTask(){
            public void run() {
                Log.i("trace2", "SecularService-------restartService-------2");
                Intent intent = new Intent();
                intent.setClass(SecularService.this, SecularService.class);
                try{
                    SoundRecorderApplication.getInstance().startService(intent);
                }catch (Exception e){

                }
            }
        }, 5);
    }

    /**
     * Starts the service through the application context from
     * SoundRecorderApplication.getInstance(), not through this dying service. Any exception from
     * startService is swallowed, such as the one thrown when the system refuses a background
     * start.
     */
    private void restartServiceNew() {
        Log.i("trace2", "SecularService-------restartServiceNew");
        Intent intent = new Intent();
        intent.setClass(SecularService.this, SecularService.class);
        try{
            SoundRecorderApplication.getInstance().startService(intent);
        }catch (Exception e){

        }
    }

    @Override
    public void onDestroy() {
        Log.i("trace2", "SecularService:---onDestory");
        // Unregistering a receiver that was never registered throws, so this relies on the
        // registration made in onCreate.
        unregisterReceiver(mScreenStateReceiver);
        restartServiceNew();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The filter covers only screen on and screen off, so the receiver sees only those
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenStateReceiver, filter);
    }
}
