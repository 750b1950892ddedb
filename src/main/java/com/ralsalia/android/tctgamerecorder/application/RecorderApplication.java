/*
 * Sets up the statistics agent when the application process starts, before any activity runs:
 * reports are sent over Wi-Fi only, debug mode is on, activities are not traced automatically, and
 * the reporting period is seven days.
 */
package com.ralsalia.android.tctgamerecorder.application;

import android.app.Application;
import android.util.Log;

import com.ralsadex.statisticsdk.agent.StatisticsAgent;
import com.ralsadex.statisticsdk.util.Unit;

public class RecorderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("ViewMe_YY", "RecorderApplication onCreate");
        StatisticsAgent.init(getApplicationContext());
        StatisticsAgent.setWifiOnly(getApplicationContext(), true);
        StatisticsAgent.setDebugMode(true);
        StatisticsAgent.setAutoTraceActivity(false);
        StatisticsAgent.setPeriod(7, Unit.DAY);
    }
}
