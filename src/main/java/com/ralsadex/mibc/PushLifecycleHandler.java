package com.ralsadex.mibc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.ralsadex.mibc.library.internal.InitService;
import com.ralsadex.mibc.library.receiver.SupportOReceiver;
import com.ralsadex.mibc.library.utils.PushActionUtils;

/**
 * The push library's hook into the host app: registered for the application's activity callbacks,
 * it starts the library with the first activity, reports activity as activities resume, and tells
 * whether the app is in the foreground.
 */
public class PushLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Counted since the process started and never reset. With 3 resumes and 2 pauses, one activity
     * is in front. Lifecycle callbacks arrive on the main thread.
     */
    private static int sResumed;
    private static int sPaused;
    private static boolean sStarted;

    public static boolean isApplicationInForeground() {
        return sResumed > sPaused;
    }

    /**
     * Starts InitService once per process and, from API 26 on (where DATE_CHANGED reaches only
     * receivers registered at run time), registers SupportOReceiver for it. LOCALE_CHANGED still
     * reaches the manifest's receiver there, so it is not registered again.
     */
    private static synchronized void startLibrary(Context context) {
        // Every created activity calls this; only the first call in the process goes past here.
        if (sStarted) {
            return;
        }
        sStarted = true;
        InitService.start(context);
        if (Build.VERSION.SDK_INT >= 26) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            // Registered on the application context, so the receiver stays registered for the life
            // of the process.
            context.registerReceiver(new SupportOReceiver(), filter);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The application context is passed, so neither the service nor the receiver holds this
        // activity.
        startLibrary(activity.getApplicationContext());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++sResumed;
        // Logged on every resume, including a return from another activity of the app.
        PushActionUtils.logActive(activity.getApplicationContext());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++sPaused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
