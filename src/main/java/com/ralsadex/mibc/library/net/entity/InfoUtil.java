/*
 * Collects device, SIM, network and app identifiers for the entity builders, and supplies the JSON
 * helpers those builders serialize with. Device strings come from three sources: system properties
 * read through reflection on android.os.SystemProperties, TelephonyManager and WifiManager calls
 * gated on runtime permissions, and a per-install UUID kept in SharedPreferences. Failures are
 * swallowed and turned into null, an empty string or -1, and the concatJson overloads then drop or
 * replace those values. A static list of model, CU and device triples lets isInWhiteList match the
 * current device against its system properties.
 */
package com.ralsadex.mibc.library.net.entity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoUtil {

    /**
     * Holds one model, cuRef and device triple. It serves both for whitelist entries and for the
     * current device's own values.
     */
    public static class WhiteListInfo {
        public String model;
        public String cuRef;
        public String device;

        public WhiteListInfo(String model, String cuRef, String device) {
            this.model = model;
            this.cuRef = cuRef;
            this.device = device;
        }

        /**
         * Argument order matters: entry is the pattern and deviceInfo is the text searched. Each
         * of the device's three values must contain the entry's value, so a device cuRef "X-ABC-1"
         * matches an entry cuRef "ABC". An empty entry value matches anything, and a null field in
         * either argument throws NullPointerException.
         */
        public static boolean isEqual(WhiteListInfo entry, WhiteListInfo deviceInfo) {
            if (entry == null || deviceInfo == null) {
                return false;
            }
            return deviceInfo.cuRef.contains(entry.cuRef)
                    && deviceInfo.device.contains(entry.device)
                    && deviceInfo.model.contains(entry.model);
        }
    }

    /**
     * A shared, mutable static list filled once by the static block. getmWhiteList returns this
     * list itself, so anything a caller adds or removes affects every later isInWhiteList call.
     */
    private static List<WhiteListInfo> mWhiteList = new ArrayList<>();

    static {
        mWhiteList.add(new WhiteListInfo("Orange-Rise52", "5044P-2GRGBE3", "BUZZ6T4G"));
        mWhiteList.add(new WhiteListInfo("Orange-Rise52", "5044P-2GRGFR3", "BUZZ6T4G"));
        mWhiteList.add(new WhiteListInfo("Orange-Rise52", "5044P-2GRGPL3", "BUZZ6T4G"));
        mWhiteList.add(new WhiteListInfo("Orange-Rise52", "5044P-2GRGRO3", "BUZZ6T4G"));
        mWhiteList.add(new WhiteListInfo("Orange-Rise52", "5044P-2GRGES3", "BUZZ6T4G"));
    }

    public static List<WhiteListInfo> getmWhiteList() {
        return mWhiteList;
    }

    /**
     * Calls SystemProperties.get(String) through reflection. Any failure, including a missing
     * class or a null result whose toString throws, returns "", so callers never receive null.
     */
    private static String getSystemProperties(String key) {
        String value = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = get.invoke(null, key).toString();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 获取CUREF
     */
    public static String CU() {
        // getSystemProperties never returns null, so trim() cannot throw here, and a missing
        // property gives "".
        String sw_com_ref = getSystemProperties("ro.tct.curef");
        return sw_com_ref.trim();
    }

    /**
     * @return operator ota version
     */
    public static String CU_VERSION() {
        // Prefers ro.def.ota.ver. Only when that property is empty is a version rebuilt from
        // ro.tct.sys.ver.
        String ota_ver = getSystemProperties("ro.def.ota.ver");
        String sysVer = getSystemProperties("ro.tct.sys.ver");
        String sw_version = "";
        try {
            // Takes characters 1-3, then 6, then 4-7 of sysVer. For example, "ABCDEFGHIJ" gives
            // "BCD" + "G" + "EFGH" = "BCDGEFGH". A value shorter than 8 characters throws here and
            // leaves sw_version empty.
            sw_version = sysVer.substring(1, 4) + sysVer.substring(6, 7) + sysVer.substring(4, 8);
        } catch (IndexOutOfBoundsException e) {
        }

        if (TextUtils.isEmpty(ota_ver)) {
            ota_ver = sw_version;
        }

        return ota_ver;
    }

    /**
     * Reads the IMEI through the hidden 'getImei' method (slot 0 on multi-SIM
     * devices). Requires 'android.permission.READ_PHONE_STATE', otherwise
     * returns null.
     *
     * @param context
     * @return IMEI
     */
    public static String imei(Context context) {
        String strIMEI = null;

        // Without READ_PHONE_STATE, no telephony call is made and the result stays null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            com.ralsadex.mibc.library.refect.TelephonyManager tm = new com.ralsadex.mibc.library.refect.TelephonyManager(telephonyManager);
            if (tm != null) {
                // Multi-SIM devices read slot 0 through the slot-taking getImei, and other devices
                // use the no-argument form.
                if (tm.isMultiSimEnabled()) {
                    strIMEI = imei(0, context);
                } else {
                    strIMEI = newImei(context);
                }
            }
        }
        return strIMEI;
    }

    /**
     * Looks up TelephonyManager.getImei(int) by reflection. Any failure, such as a missing method
     * or a SecurityException wrapped in InvocationTargetException, is logged and yields null. This
     * method does no permission check of its own, so a direct caller must check the permission
     * first.
     */
    public static String imei(int slotId, Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = null;
        try {
            Class<?> teleM = Class.forName("android.telephony.TelephonyManager");
            Method method = teleM.getMethod("getImei", int.class);
            IMEI = (String) method.invoke(telephonyManager, slotId);
        } catch (Exception e) {
            Log.e("RegulatoryActivity", "catch Exception in getImei()");
        }
        return IMEI;
    }

    /**
     * Works like the slot version but calls the no-argument getImei, with the same logging and the
     * same null on failure.
     */
    public static String newImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = null;
        try {
            Class<?> teleM = Class.forName("android.telephony.TelephonyManager");
            Method method = teleM.getMethod("getImei");
            IMEI = (String) method.invoke(telephonyManager);
        } catch (Exception e) {
            Log.e("RegulatoryActivity", "catch Exception in getImei()");
        }
        return IMEI;
    }

    /**
     * get SIM card mobile sign number
     *
     * @param context
     * @return imsi
     */
    public static String imsi(Context context) {
        String subscriberId = null;
        // Returns null when the permission is not granted, or when getSubscriberId throws
        // SecurityException.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Log.e("com.ralsadex.mibc", "getImsi");
            try {
                subscriberId = telephonyManager.getSubscriberId();
            } catch (SecurityException e) {
                // From Android 10 only privileged apps may read it; others get null.
            }
        }
        return subscriberId;
    }

    /**
     * get the uniquest sign number
     *
     * @param context
     * @return serial num
     */
    public static String serialNo(Context context) {
        String serial;
        // Build.getSerial() is only called from API 26 on and with the permission granted.
        // Otherwise, or when the platform refuses it (from Android 10 it needs a privileged
        // permission), the deprecated Build.SERIAL field is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                serial = Build.SERIAL;
            }
        } else {
            serial = Build.SERIAL;
        }
        return serial;
    }

    /**
     * get WIFI MAC address
     *
     * @param context
     * @return mac
     */
    public static String mac(Context context) {
        // Tries the wlan0 interface first. WifiManager is asked only when that result is null or
        // empty, and only if ACCESS_WIFI_STATE is granted; otherwise the result is null.
        String mac = getWifiMacAddress();
        if (TextUtils.isEmpty(mac)) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                mac = wifiInf.getMacAddress();
            } else {
                mac = null;
            }
        }
        return mac;
    }

    /**
     * 获取wlan0网卡的MAC地址
     *
     * @return
     */
    private static String getWifiMacAddress() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            // Scans every interface for the name wlan0, ignoring case. The first match decides the
            // result: a null hardware address returns null without checking any other interface.
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return null;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two uppercase hex digits followed by a colon, and a
                    // negative byte still prints as two digits, such as 0xFF. For example, bytes
                    // 0x0A and 0x1B give "0A:1B:", then "0A:1B" after the trailing colon is
                    // removed, then "0a:1b" after lowercasing.
                    buf.append(String.format("%02X:", aMac));
                }
                // An empty address array leaves the buffer empty, and this check avoids deleting a
                // character from an empty builder.
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString().toLowerCase();
            }
        } catch (Exception e) {
        }
        // Reached when no interface is named wlan0 or when listing the interfaces throws.
        return null;
    }

    /**
     * @param context
     * @return UUID.randomUUID().toString()
     */
    public static String uuid(Context context) {
        // Generates a random UUID on first use and stores it under SPF_KEY_APP_UUID, so later
        // calls in the same install return the same value. Clearing app data produces a new one.
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new value
        // at once for later reads.
        SharedPreferences spf = context.getSharedPreferences("com.ralsadex.push.library", Context.MODE_PRIVATE);
        String uuid = spf.getString("SPF_KEY_APP_UUID", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            spf.edit().putString("SPF_KEY_APP_UUID", uuid).apply();
        }
        return uuid;
    }

    // versionCode
    public static int appVersionCode(Context context) {
        // -1 marks a failed package lookup. The int concatJson overload treats any negative value
        // as missing.
        int versionCode = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    // versionName
    public static String appVersionName(Context context) {
        // Stays null if the lookup fails, and concatJson then omits it.
        String versionName = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Skips the key when the value is null, empty, or the text "null" in any letter case, such as
     * "NULL". A skipped key is only logged.
     */
    static void concatJson(JSONObject json, String name, String value) throws JSONException {
        if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
            Log.i("concatJson", name + " is invalid: " + value);
        } else {
            json.put(name, value);
        }
    }

    /**
     * Uses the same test as concatJson but writes "0" instead of leaving the key out, so every key
     * passed in appears in the object.
     */
    static void concatJsonDefault(JSONObject json, String name, String value) throws JSONException {
        if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
            Log.i("concatJson", name + " is invalid: " + value);
            json.put(name, "0");
        } else {
            json.put(name, value);
        }
    }

    /**
     * Negative values count as unset and are left out, while zero is written.
     */
    static void concatJson(JSONObject json, String name, int value) throws JSONException {
        if (value < 0) {
            Log.i("concatJson", name + " is invalid: " + value);
        } else {
            json.put(name, value);
        }
    }

    static void concatJson(JSONObject json, String name, long value) throws JSONException {
        if (value < 0) {
            Log.i("concatJson", name + " is invalid: " + value);
        } else {
            json.put(name, value);
        }
    }

    /**
     * Booleans have no invalid value and are always written.
     */
    static void concatJson(JSONObject json, String name, boolean value) throws JSONException {
        json.put(name, value);
    }

    /**
     * Returns null when the telephony service is unavailable or the call throws.
     */
    public static String getNetworkOperatorName(Context context) {
        String str = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                str = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            return str;
        }
        return str;
    }

    /**
     * Builds a WhiteListInfo from the live CU, model and device properties. It returns true on the
     * first list entry whose three values are each contained in the device's values, and false
     * when the list is empty or nothing matches. An exception from one comparison only skips that
     * entry.
     */
    public static boolean isInWhiteList() {
        String CU = InfoUtil.CU();
        String model = InfoUtil.getSystemProperties("ro.product.model");
        String device = InfoUtil.getSystemProperties("ro.product.device");
        InfoUtil.WhiteListInfo deviceInfo = new InfoUtil.WhiteListInfo(model, CU, device);
        boolean isInWhiteList = false;
        List<InfoUtil.WhiteListInfo> lists = InfoUtil.getmWhiteList();
        for (InfoUtil.WhiteListInfo whiteListInfo : lists) {
            try {
                if (WhiteListInfo.isEqual(whiteListInfo, deviceInfo)) {
                    isInWhiteList = true;
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        return isInWhiteList;
    }
}
