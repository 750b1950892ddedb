/*
 * Fills a JSON object with the app key from manifest meta-data, the device id, the package name
 * and version, the OS release, the model, the brand and the default locale. Callers reach it
 * through one shared instance.
 */
package com.ralsadex.statisticsdk.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralsadex.statisticsdk.util.DeviceInfo;
import com.ralsadex.statisticsdk.util.MetaUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The "us" part of a report: the app key, the device and the app's version.
 */
public class UserInfoCollector {
    /** Manifest meta-data holding the app's key for the statistics server. */
    public static final String APP_KEY = "STATISTICS_APP_KEY";

    private static final UserInfoCollector instance = new UserInfoCollector();

    public static UserInfoCollector getInstance() {
        return instance;
    }

    public String getAppKey(Context context) {
        return MetaUtils.getMetaData(context, APP_KEY);
    }

    public void collect(Context context, JSONObject user) throws JSONException {
        // JSONObject.put with a null value removes the key, so a missing value leaves the field
        // out rather than writing null.
        user.put("k", getAppKey(context));
        user.put("d", DeviceInfo.getDeviceId(context));
        user.put("p", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            user.put("vc", info.versionCode);
            user.put("vn", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        user.put("os", Build.VERSION.RELEASE);
        user.put("mo", Build.MODEL);
        user.put("br", Build.BRAND);
        // Locale.toString gives forms such as en_US.
        user.put("l", Locale.getDefault().toString());
    }
}
