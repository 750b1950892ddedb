/*
 * Resolves SDK settings from the host app, taking the server domain from AgentConfig first and
 * from the manifest's application meta-data when that is empty.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ralsadex.statisticsdk.agent.AgentConfig;

public class MetaUtils {

    public static final String SERVER_DOMAIN_KEY = "SERVER_DOMAIN";

    public static String getServerDomain(Context context)
    {
        String serverDomain = AgentConfig.getServerDomain(context);
        // isEmpty covers both null and "", so either one falls back to the SERVER_DOMAIN meta-data
        // entry.
        if (TextUtils.isEmpty(serverDomain))
            return getMetaData(context, SERVER_DOMAIN_KEY);
        else
            return serverDomain;
    }

    public static String getMetaData(Context context, String key) {
        Object value = null;
        // Stays null when the package lookup fails, the app has no meta-data or the key is absent,
        // so callers must handle null.
        String metaData = null;

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            String pkgName = context.getPackageName();
            applicationInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    // Bundle.get returns the raw typed value; toString turns an integer meta-data
                    // value such as 8080 into "8080".
                    value = applicationInfo.metaData.get(key);
                }
            }
            if (value != null) {
                metaData = value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogUtil.warn("MetaUtils:Could not read the name"
                    +key+"in the manifest file.");
            return metaData;
        }
        return metaData;
    }
}
