/*
 * Stores the application context statically and hands it to SettingInfoProvider, so init must run
 * before getContext or any provider method.
 */
package com.ralsadex.settings;

import android.content.Context;

public class LauncherSetting {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
        SettingInfoProvider.init(mContext);
    }

    public static Context getContext() {
        return mContext;
    }

}
