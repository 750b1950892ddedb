/*
 * Process-wide entry point for reporting settings events. Each onEvent forwards to the
 * ISettingsReport given to setSettingsReport, and does nothing while none is set.
 */
package com.ralsadex.settings.report;

import java.util.HashMap;

public class SettingsReportManager {
    public static SettingsReportManager getInstance() {
        return instance;
    }

    /**
     * Created when the class initializes, so getInstance never returns null.
     */
    private static SettingsReportManager instance = new SettingsReportManager();
    private ISettingsReport mSettingsReport;

    public void onEvent(String appChannel, HashMap<String, String> channelItem) {
        if (mSettingsReport != null) {
            mSettingsReport.onEvent(appChannel, channelItem);
        }
    }

    public void onEvent(String event) {
        if (mSettingsReport != null) {
            mSettingsReport.onEvent(event);
        }
    }


    public void onEvent(String event,String key){
        if(mSettingsReport!=null){
            mSettingsReport.onEvent(event,key);
        }
    }

    public ISettingsReport getSettingsReport() {
        return mSettingsReport;
    }

    /**
     * Passing null makes all reporting a no-op again.
     */
    public void setSettingsReport(ISettingsReport settingsReport) {
        this.mSettingsReport = settingsReport;
    }

}
