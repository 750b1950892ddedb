package com.ralsalia.soundrecorder.utils;

import android.content.Context;

import com.ralsadex.settings.utils.SettingUtil;

/**
 * Opens this app's store page; the settings library's gotoAppDetail does the work.
 */
public class OpenThirdPartyActivityUtils {

    /**
     * Which page opens is up to SettingUtil.gotoAppDetail.
     */
    public static void openGooglePlayRate(Context context) {
        SettingUtil.gotoAppDetail(context);
    }
}
