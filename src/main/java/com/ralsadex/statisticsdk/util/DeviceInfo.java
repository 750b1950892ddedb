/*
 * Reads raw device identifiers from the platform. The readers return null rather than throwing
 * when a value cannot be had, and getFakeId returns a random id it saves. getDeviceId passes the
 * choice among them to DeviceIdHelper.
 */
package com.ralsadex.statisticsdk.util;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.UUID;

/**
 * Raw device identifiers; DeviceIdHelper caches and picks among them.
 */
public class DeviceInfo {

    public static String getDeviceId(Context context) {
        return DeviceIdHelper.getDeviceId(context);
    }

    /** Null without READ_PHONE_STATE or where the platform withholds it. */
    public static String getImei(Context context) {
        // The permission check handles the common refusal up front; the catch below covers
        // platforms that refuse even with the permission.
        if (!PermissionUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress() {
        try {
            // Only the interface named wlan0 is read. A device without it, or one that hides its
            // address, gives null.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two lowercase hex digits joined by colons: bytes 0x0a, 0xff
                // give "0a:ff", since %02x on a Byte adds 256 to negative values.
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** A random id made once and kept, for devices that give none of the others. */
    public static String getFakeId(Context context) {
        String id = PreferenceUtils.getString(context, "fakeId");
        // An empty stored value counts as none yet; the UUID saved here is what every later call
        // returns.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            PreferenceUtils.saveString(context, "fakeId", id);
        }
        return id;
    }
}
