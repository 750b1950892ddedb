/*
 * Sink for settings analytics events: a channel with an item map, a bare key, or a key and value.
 */
package com.ralsadex.settings.report;

import java.util.HashMap;

public interface ISettingsReport {


    void onEvent(String appChannel, HashMap<String, String> channelItem);

    void onEvent(String key);

    void onEvent(String key, String value);
}
