package com.ralsadex.settings.report;

import java.util.HashMap;

public class SettingsReportManager {
    public static SettingsReportManager getInstance() {
        return instance;
    }

    /**
     * Eager singleton, created when the class loads.
     */
    private static SettingsReportManager instance = new SettingsReportManager();
    /**
     * Until a sink is set, every onEvent call is silently dropped.
     */
    private ISettingsReport mSearchReport;

    public void onEvent(String appChannel, HashMap<String, String> channelItem) {
        if (mSearchReport != null) {
            mSearchReport.onEvent(appChannel, channelItem);
        }
    }

    public void onEvent(String event) {
        if (mSearchReport != null) {
            mSearchReport.onEvent(event);
        }
    }


    public void onEvent(String event,String key){
        if(mSearchReport!=null){
            mSearchReport.onEvent(event,key);
        }
    }

    public ISettingsReport getSearchPeport() {
        return mSearchReport;
    }

    /**
     * Passing null turns reporting off again.
     */
    public void setSearchPeport(ISettingsReport mSearchPeport) {
        this.mSearchReport = mSearchPeport;
    }

}
