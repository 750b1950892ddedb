/*
 * Builds a new map of request fields describing the app and the device: version code, SDK level,
 * model and language.
 */
package com.net.core.unit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

/**
 * Common fields of every request. Each call returns a new map that the caller adds to.
 */
public class HttpBaseParam {
    public static HashMap<String, String> getHttpBaseParam(Context context) {
        HashMap<String, String> param = new HashMap<>();
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This is "0" when the package lookup failed.
        param.put("version_code", String.valueOf(versionCode));
        param.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        param.put("model", String.valueOf(Build.MODEL));
        // This is only the language code of the default locale, without the country.
        param.put("language", Locale.getDefault().getLanguage());
        return param;
    }
}
