/*
 * Application subclass that publishes itself as a static singleton and starts the app's shared
 * helpers and reporting once per process. onCreate runs the parent setup first, then stores the
 * instance, then hands it to FAExt and the other initializers. getInstance returns null until
 * onCreate has run, and SecularService uses it to restart itself.
 */
package com.ralsalia.soundrecorder;

import android.util.Log;

import com.net.core.service.config.ServiceRemoteConfigInstance;
import com.ralsadex.faext.FAExt;
import com.ralsadex.mibc.PushLifecycleHandler;
import com.ralsadex.settings.LauncherSetting;
import com.ralsadex.settings.report.SettingsReportManager;
import com.ralsalia.android.tctgamerecorder.application.RecorderApplication;
import com.ralsalia.soundrecorder.umengUtil.SettingsReport;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.DebugUtils;
import com.ralsalia.soundrecorder.utils.FeedbackUtil;

public class SoundRecorderApplication extends RecorderApplication{
    private static SoundRecorderApplication instance;

    public FAExt mFAExt;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new PushLifecycleHandler());
        Log.i("trace2", "application---1");
        // Must be assigned before FAExt.getInstance(instance) on the next line, otherwise that
        // call would receive null.
        instance = this;
        mFAExt = FAExt.getInstance(instance);
        DebugUtils.syncDebugStatus(this);
        UmengApi.init(this, true, false);
        LauncherSetting.init(this);
        ServiceRemoteConfigInstance.getInstance(this).refresh(this);
        FeedbackUtil.init();
        SettingsReportManager.getInstance().setSettingsReport(new SettingsReport());
    }

    public static SoundRecorderApplication getInstance(){
        return instance;
    }
}
