/*
 * Sends push and SDK log reports to the server from a started service that has its own
 * HandlerThread. LogReport.record packs a report into Intent extras and starts the service. Each
 * start is queued to ServiceHandler, which builds a PushLogEntity on the worker thread, hands it
 * to NetworkManager.pushLog and then stops the service by start ID. Plain reports and exception
 * reports share this path: plain reports get the FirebaseApp application ID, and exception reports
 * carry a stack trace and an exception class instead.
 */
package com.ralsadex.mibc.library.log;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.PushLogEntity;
import com.ralsadex.mibc.library.utils.PLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogService extends Service {

    private static final String TAG = LogService.class.getName();
    /**
     * Both fields are set in onCreate, and onStart and onDestroy rely on onCreate having run
     * first.
     */
    private volatile ServiceHandler mServiceHandler;
    private  volatile Looper mServiceLooper;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reports run on this dedicated thread, one at a time in arrival order, so the network
        // calls stay off the main thread.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // arg1 carries the start ID, so that after each report stopSelf ends the service only if
        // no later start has arrived.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);

        // 指定 Service 被 Kill 掉后，也不需要重启了
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread, and any messages still queued are dropped.
        mServiceLooper.quit();
    }

    @WorkerThread
    private void onHandleIntent(Intent intent) {
        try {
            // Missing extras fall back to -1 for the id and status, and to null for the type.
            int messageId = intent.getIntExtra(LogReport.PARAM_MESSAGE_ID, -1);
            String type = intent.getStringExtra(LogReport.PARAM_TYPE);
            int status = intent.getIntExtra(LogReport.PARAM_STATUS, -1);

        /*only sdk log ,this key value is not null*/
            String sdkLog = intent.getStringExtra(LogReport.PARAM_SDK_LOG);
            String exceptionClass = intent.getStringExtra(LogReport.PARAM_EXCEPTION_CLASS);
            PushLogEntity.Builder builder = new PushLogEntity.Builder();
            builder.messageId(messageId).type(type).status(status).extra(this);

            // If the default FirebaseApp is not initialized, getInstance throws, the catch below
            // logs it at debug level, and no report is sent.
            if (sdkLog == null) {
                //means show behaviour ,not sdk log. we should add appId
                builder.appId(FirebaseApp.getInstance().getOptions().getApplicationId());
            }

            if (sdkLog != null) {
                builder.sdkLog(sdkLog);
                builder.exceptionClass(exceptionClass);
            }

            NetworkManager.getInstance().pushLog(builder.build());
        } catch (Exception ex) {
            Log.d(TAG, "onHandleIntent============exception=====" + ex);
        }
    }

    /**
     * Every failure, including a refused startService, is swallowed, so a caller never gets an
     * error from reporting.
     */
    static synchronized void log(Context context, int messageId, String type, int status)  {
        try {
            // One Intent is shared across every call, under the class lock; a plain report drops the
            // SDK log an earlier exception report left on it, so it keeps its own path and app ID.
            if (mIntent == null) {
                mIntent = new Intent();
                mIntent.setClass(context.getApplicationContext(), LogService.class);
            }
            mIntent.removeExtra(LogReport.PARAM_SDK_LOG);
            mIntent.removeExtra(LogReport.PARAM_EXCEPTION_CLASS);
        mIntent.putExtra(LogReport.PARAM_MESSAGE_ID, messageId)
                .putExtra(LogReport.PARAM_TYPE, type)
                .putExtra(LogReport.PARAM_STATUS, status);
            context.startService(mIntent);
        }catch (Exception e){
        }
    }

    /**
     * Uses the same shared Intent with the stack trace and class name added. A null exception
     * throws inside the try, and that report is silently dropped.
     */
    static synchronized void log(Context context, int messageId, String type, int status,Exception exception){
        try {
            if (mIntent == null) {
                mIntent = new Intent();
                mIntent.setClass(context.getApplicationContext(), LogService.class);
            }
            mIntent.putExtra(LogReport.PARAM_MESSAGE_ID, messageId)
                    .putExtra(LogReport.PARAM_TYPE, type)
                    .putExtra(LogReport.PARAM_STATUS, status)
                    .putExtra(LogReport.PARAM_SDK_LOG, getStackTrace(exception))
                    .putExtra(LogReport.PARAM_EXCEPTION_CLASS, exception.getClass().toString());
            context.startService(mIntent);
        }catch (Exception e){
            }
    }

   /**
    * Created lazily on the first log call and guarded by the class lock of both synchronized log
    * methods, so startService receives this same object each time.
    */
   private static Intent mIntent;

    private final class ServiceHandler extends Handler {

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread, one message at a time.
            onHandleIntent((Intent)msg.obj);
            // Stops the service once its latest report is handled.
            stopSelf(msg.arg1);
        }
    }

    public static class LogReport {
        /**
         * Extra keys shared by the log methods, which write them, and onHandleIntent, which reads
         * them.
         */
        private static final String PARAM_MESSAGE_ID = "messageId";
        private static final String PARAM_TYPE = "type";
        private static final String PARAM_STATUS = "status";
        private static final String PARAM_SDK_LOG = "sdkLog";
        private static final String PARAM_EXCEPTION_CLASS = "exceptionClass";


        public static void record(Context context, int messageId, String type, int status)  {
            PLog.i(TAG, "type = %s, status = %d ",type, status);
            log(context, messageId, type, status);
        }

        /**
         * Reports an exception: its stack trace and class travel as the sdkLog and exceptionClass
         * extras.
         */
        public static void record(Context context, int messageId, String type, int status, Exception exception) {
            log(context, messageId, type, status, exception);
        }
    }

        /**
         * Prints the full stack trace, causes included, into an in-memory writer and returns it as
         * one string for the sdkLog extra.
         */
        public static String getStackTrace(Exception e) {
            StringWriter writer = new StringWriter();
            PrintWriter pWriter = new PrintWriter(writer);
            e.printStackTrace(pWriter);
            StringBuffer error = writer.getBuffer();
            return error.toString();
        }
}
