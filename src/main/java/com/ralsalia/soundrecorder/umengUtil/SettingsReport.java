package com.ralsalia.soundrecorder.umengUtil;

import com.ralsadex.settings.report.ISettingsReport;

import java.util.Collections;
import java.util.HashMap;

/**
 * The settings library's report sink: its events go the same way as the app's (UmengApi).
 */
public class SettingsReport implements ISettingsReport {

    @Override
    public void onEvent(String appChannel, HashMap<String, String> channelItem) {
        UmengApi.onEvent(appChannel, channelItem);
    }

    @Override
    public void onEvent(String key) {
        UmengApi.onEvent(key);
    }

    @Override
    public void onEvent(String key, String value) {
        // The single-value form becomes a one-entry map under the key "value", so it goes out as
        // an ordinary event with parameters.
        UmengApi.onEvent(key, Collections.singletonMap("value", value));
    }
}
