/*
 * Builds the string maps sent as request parameters for feedback, update and remote configuration
 * calls. Each builder starts from HttpBaseParam's shared map or a fresh one, then adds the
 * compression flag, the package name and its own fields. The feedback builder also adds a
 * timestamp and an MD5 signature, which getFeedbackSign computes over the same description,
 * contact, country and timestamp values.
 */
package com.ralsadex.settings.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.net.core.unit.HttpBaseParam;
import com.net.core.unit.TelephonyManagerUtil;
import com.ralsadex.settings.md5.DigestUtils;
import com.ralsadex.settings.utils.SettingUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Construct network parameters
 */

public class ParamsAssist {
    /**
     * Starts from the shared base params when isNeedBaseParam is set, and from an empty map otherwise.
     * The feedback fields are added on top either way.
     */
    public static HashMap<String, String> getFeedbackParam(Context context, boolean isNeedBaseParam, boolean isCompress, String description, String contact, long timestamp, String issueType) {
        HashMap<String, String> baseParam;
        if (isNeedBaseParam) {
            baseParam = HttpBaseParam.getHttpBaseParam(context);
        } else {
            baseParam = new HashMap();
        }
        // The server compression hint is sent as "1" or "0".
        String compressFlag = isCompress ? "1" : "0";
        TelephonyManagerUtil telephonyManagerUtil = TelephonyManagerUtil.getInstance(context);
        String country = telephonyManagerUtil.getNetworkCountryIso();
        baseParam.put("expect_server_compress", compressFlag);
        baseParam.put("inner_package_name", context.getPackageName());
        baseParam.put("description", description);
        baseParam.put("issueType", issueType);
        // A null contact is left out of the map; an empty one is still sent, though the signature
        // skips it.
        if (contact != null) {
            baseParam.put("contact", contact);
        }
        baseParam.put("country", country);
        String timestampString = "";
        try {
            timestampString=String.valueOf(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sign=getFeedbackSign(context,description,contact,country,timestamp);
        baseParam.put("timestamp",timestampString);
        baseParam.put("sign",sign);
        return baseParam;
    }
    /**
     * Joins description, contact, country, timestamp and package name with '&', ends the text with
     * the key string, and returns the MD5 hex of the result. A null or empty contact or country is
     * dropped together with its separator, while a null description appends "null". Example:
     * description "hi", contact null, country "us", timestamp 1000 and package p give
     * "hi&us&1000&p&" followed by the key. If hashing throws IOException, the result is an empty
     * string.
     */
    public static String getFeedbackSign(Context context,String description,String contact,String country,long timestamp){
        String keyString="YOUR_FEEDBACK_SIGN_KEY";
        StringBuffer stringBuilder=new StringBuffer();
        String cipherText="";


        stringBuilder.append(description).append("&");
        if (contact != null&&!contact.isEmpty()) {
            stringBuilder.append(contact).append("&");
        }
        if (country != null&&!country.isEmpty()) {
            stringBuilder.append(country).append("&");
        }
        stringBuilder.append(timestamp).append("&");
        stringBuilder.append(context.getPackageName()).append("&");
        stringBuilder.append(keyString);

        try {
            cipherText = DigestUtils.md5HexString(stringBuilder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cipherText;
    }

    public static HashMap<String, String> getUpdateParam(Context context, boolean isNeedBaseParam, boolean isCompress) {
        HashMap<String, String> baseParam;
        if (isNeedBaseParam) {
            baseParam = HttpBaseParam.getHttpBaseParam(context);
        } else {
            baseParam = new HashMap();
        }
        String compressFlag = isCompress ? "1" : "0";
        baseParam.put("expect_server_compress", compressFlag);
        baseParam.put("channel", SettingUtil.getChannel());
        baseParam.put("inner_package_name", context.getPackageName());
        // The version code is 0 when the package lookup fails.
        baseParam.put("inner_version_code", String.valueOf(getVersionCode(context)));
        return baseParam;
    }

    public static HashMap<String, String> getServiceConfigurationParams(Context context, boolean isNeedBaseParam, boolean isCompress, String key) {
        HashMap<String, String> baseParam;
        if (isNeedBaseParam) {
            baseParam = HttpBaseParam.getHttpBaseParam(context);
        } else {
            baseParam = new HashMap();
        }
        String compressFlag = isCompress ? "1": "0";
        baseParam.put("expect_server_compress", compressFlag);
        baseParam.put("inner_package_name", context.getPackageName());
        // The keys entry is added only for a non-null key; with a null key the request goes
        // without it.
        if (key != null) {
            baseParam.put("keys", key);
        }
        return baseParam;
    }

    /**
     * Reads this package's version code and returns 0 if the package info cannot be found.
     */
    public static int getVersionCode(Context context) {
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

}
