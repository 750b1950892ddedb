/*
 * Picks one device identifier: the first non-empty value among IMEI, Android ID, MAC address and
 * DeviceInfo's fallback id, in that order. Each of the first three is read from the private
 * preferences file id_file, and DeviceInfo is queried only when the stored value is missing or
 * empty; the fresh value is then saved through saveId.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class DeviceIdHelper {

    public static final String ANDROID_ID_KEY = "android_id";
    public static final String MAC_ID_KEY = "mac_id";
    public static final String IMEI_ID_KEY = "imei_id";
    private static final String PREFS_FILE = "id_file";

    private static final String TAG = "GetDeviceID";
    /**
     * Holds the application context from the latest saveId call.
     */
    private static Context appContext;
    private static String imei;
    private static String macId;
    private static String androidId;
    private static String fakeId;

    public static String getDeviceId(Context context) {
        String deviceId;
        // All four sources are read before choosing, so every call also caches MAC and Android ID
        // even when IMEI wins.
        imei = getImei(context);
        macId = getMacId(context);
        androidId = getAndroidId(context);
        fakeId = DeviceInfo.getFakeId(context);
        // isEmpty treats null and "" alike; for example, IMEI "" and Android ID "a1b2" yield
        // "a1b2".
        if (!TextUtils.isEmpty(imei)) {
            deviceId = imei;
            Log.d(TAG, imei);
        } else if (!TextUtils.isEmpty(androidId)) {
            deviceId = androidId;
            Log.d(TAG, androidId);
        } else if (!TextUtils.isEmpty(macId)) {
            deviceId = macId;
            Log.d(TAG, macId);
        } else {

            deviceId = fakeId;
            Log.d(TAG, fakeId);
        }

        return deviceId;
    }

    public static String getImei(Context context) {
        String localId = context.getSharedPreferences(PREFS_FILE, 0).getString(IMEI_ID_KEY, "");
        // An empty stored value counts as absent, so a source that keeps giving "" is queried on
        // every call.
        if (!localId.equals("")) {
            Log.i(TAG, "从本地获取" + localId);
            return localId;
        } else {
            localId = DeviceInfo.getImei(context);
            saveId(IMEI_ID_KEY, localId, context);
            Log.i(TAG, "IMEA保存成功" + localId);
            return localId;
        }
    }

    public static String getAndroidId(Context context) {
        String localId = context.getSharedPreferences(PREFS_FILE, 0).getString(ANDROID_ID_KEY, "");
        if (!localId.equals("")) {
            Log.d(TAG, "从本地获取" + localId);
            return localId;
        } else {
            localId = DeviceInfo.getAndroidId(context);
            saveId(ANDROID_ID_KEY, localId, context);
            Log.d(TAG, "Android_id保存成功" + localId);
            return localId;
        }
    }

    public static String getMacId(Context context) {
        String localId = context.getSharedPreferences(PREFS_FILE, 0).getString(MAC_ID_KEY, "");
        if (!localId.equals("")) {
            Log.d(TAG, "从本地获取" + localId);
            return localId;
        } else {
            localId = DeviceInfo.getMacAddress();
            saveId(MAC_ID_KEY, localId, context);
            Log.d(TAG, "MAC保存成功" + localId);
            return localId;
        }
    }

    public static void saveId(String key, String id, Context context) {
        appContext = context.getApplicationContext();

        // A null id leaves the key missing, and failed writes are swallowed; either way the getter
        // still returns the fresh value.
        if (id != null) {
            try {
                SharedPreferences idFile = appContext.getSharedPreferences(PREFS_FILE, 0);
                idFile.edit().putString(key, id).commit();
            } catch (Exception ex) {
            }
        }
    }

}
