/*
 * Builds a device-activity event and turns it into a nested JSON payload. A caller creates a
 * Builder, sets appId and action, calls extra(Context) to capture device, app, network, location
 * and time values, and then calls build(). toJsonString() places the action and the local time in
 * an operationp array and the device values in a basep object. It uses InfoUtil.concatJsonDefault,
 * so missing values appear as "0" instead of being dropped. The same JSON string drives equals and
 * hashCode.
 */
package com.ralsadex.mibc.library.net.entity;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.ralsadex.mibc.library.utils.LocationUtils;
import com.ralsadex.mibc.library.utils.NetWorkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActionEntity {

    private String androidid;
    private String imei;
    private String mac;
    private String imsi;
    private String model;
    private String brand;
    private String source; //pkg
    private String system_setting_area; // country
    private String lang;
    /**
     * Stays 0 when extra() is never called and becomes -1 after a failed package lookup. It is
     * serialized through String.valueOf, so "-1" is written as it is rather than replaced by "0".
     */
    private int app_version_code;
    private String app_version;
    /**
     * The API level as decimal text, such as "30".
     */
    private String os_version;
    private String SDK; //sdkVersion
    private static final int protocolVersion = 2;
    private String network;
    /**
     * Decimal degrees as text, or "0" when no location was available.
     */
    private String lng;
    private String lat;
    /**
     * Milliseconds since the epoch, as text.
     */
    private String timestamp; //当前时间戳
    private String appid;
    /**
     * Formatted in the default time zone.
     */
    private String user_time; //yyyy-MM-dd HH:mm:ss
    private String action;
    /**
     * Written under the lowercase key heightxwidth.
     */
    private String heightXwidth; //屏幕宽x高

    @Override
    public String toString() {
        // Shows the raw field values, so unset fields print as null here but appear as "0" in the
        // JSON.
        return "PushActionEntity{" +
                " androidid='" + androidid + '\'' +
                ", imei='" + imei + '\'' +
                ", mac='" + mac + '\'' +
                ", imsi='" + imsi + '\'' +
                ", appId='" + appid + '\'' +
                ", user_time='" + user_time + '\'' +
                ", model='" + model + '\'' +
                ", brand='" + brand + '\'' +
                ", lang='" + lang + '\'' +
                ", lng='" + lng + '\'' +
                ", lat='" + lat + '\'' +
                ", source='" + source + '\'' +
                ", system_setting_area='" + system_setting_area + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", network='" + network + '\'' +
                ", action='" + action + '\'' +
                ", app_version_code=" + app_version_code +
                ", app_version='" + app_version + '\'' +
                ", osVersionCode=" + os_version +
                ", heightXwidth='" + heightXwidth + '\'' +
                ", protocolVersion=" + protocolVersion +
                ", SDK=" + SDK +
                '}';
    }

    /**
     * Two entities count as equal when their JSON strings match. timestamp and user_time are part
     * of the JSON, so two builds from separate moments usually differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PushActionEntity)) {
            return false;
        }
        PushActionEntity entity = (PushActionEntity) obj;
        boolean isEquals;
        try {
            // concatJsonDefault maps null, "", "null" and "0" to the same "0", so entities that
            // differ only among those values compare equal. timestamp and user_time come from
            // extra(), so entities built at different moments almost never match.
            isEquals = toJsonString().equals(entity.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
            isEquals = super.equals(obj);
        }
        return isEquals;
    }

    /**
     * The hash of the JSON string, so equal entities hash alike.
     */
    @Override
    public int hashCode() {
        try {
            return toJsonString().hashCode();
        } catch (JSONException e) {
            return super.hashCode();
        }
    }

    public String toJsonString() throws JSONException {
        JSONObject object = new JSONObject();
        // The app key is a fixed literal, so it is the same in every payload.
        InfoUtil.concatJsonDefault(object, "appkey", "YOUR_APP_KEY");

        // Produces {"appkey":…, "operationp":[{"user_time":…,
        // "fields":[{"name":"user_time","value":…},{"name":"action","value":…}],
        // "eventname":"t_device_activity"}], "basep":{…}}. user_time appears both directly on the
        // operation and inside fields.
        JSONArray arrayOperationp = new JSONArray();
        JSONObject objectOperationp = new JSONObject();
        InfoUtil.concatJsonDefault(objectOperationp, "user_time", user_time);

        JSONArray arrayFields = new JSONArray();
        JSONObject objectAction = new JSONObject();
        InfoUtil.concatJsonDefault(objectAction, "name", "action");
        InfoUtil.concatJsonDefault(objectAction, "value", action);

        JSONObject objectUser_time = new JSONObject();
        InfoUtil.concatJsonDefault(objectUser_time, "name", "user_time");
        InfoUtil.concatJsonDefault(objectUser_time, "value", user_time);

        // JSONArray keeps the order of put calls, so fields lists user_time before action.
        arrayFields.put(objectUser_time);
        arrayFields.put(objectAction);
        objectOperationp.put("fields", arrayFields);

        InfoUtil.concatJsonDefault(objectOperationp, "eventname", "t_device_activity");

        arrayOperationp.put(objectOperationp);
        object.put("operationp", arrayOperationp);

        JSONObject objectBasep = new JSONObject();
        InfoUtil.concatJsonDefault(objectBasep, "imei", imei);
        // String.valueOf never yields an empty string or "null", so a version code of 0 or -1 is
        // sent literally rather than defaulted.
        InfoUtil.concatJsonDefault(objectBasep, "app_version_code", String.valueOf(app_version_code));
        InfoUtil.concatJsonDefault(objectBasep, "app_version", app_version);
        InfoUtil.concatJsonDefault(objectBasep, "lang", lang);
        InfoUtil.concatJsonDefault(objectBasep, "source", source);
        InfoUtil.concatJsonDefault(objectBasep, "os_version", os_version);
        InfoUtil.concatJsonDefault(objectBasep, "system_setting_area", system_setting_area);
        InfoUtil.concatJsonDefault(objectBasep, "model", model);
        InfoUtil.concatJsonDefault(objectBasep, "brand", brand);
        InfoUtil.concatJsonDefault(objectBasep, "timestamp", timestamp);
        InfoUtil.concatJsonDefault(objectBasep, "appid", appid);
        InfoUtil.concatJsonDefault(objectBasep, "network", network);
        InfoUtil.concatJsonDefault(objectBasep, "lng", lng);
        InfoUtil.concatJsonDefault(objectBasep, "lat", lat);
        InfoUtil.concatJsonDefault(objectBasep, "heightxwidth", heightXwidth);
        InfoUtil.concatJsonDefault(objectBasep, "androidid", androidid);
        InfoUtil.concatJsonDefault(objectBasep, "mac", mac);
        InfoUtil.concatJsonDefault(objectBasep, "sdk", SDK);
        InfoUtil.concatJsonDefault(objectBasep, "imsi", imsi);
        object.put("basep", objectBasep);
        return object.toString();
    }

    /**
     * Wraps one entity created in the constructor. The setters mutate it in place and build()
     * returns that same object, so setter calls made after build() still change it. extra() does
     * not touch appid or action, so the call order is free.
     */
    public static class Builder {
        private PushActionEntity entity;

        public Builder() {
            entity = new PushActionEntity();
        }

        public Builder appId(String appid) {
            entity.appid = appid;
            return this;
        }

        public Builder action(String action) {
            entity.action = action;
            return this;
        }

        public Builder extra(Context context) {
            entity.androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            entity.imei = InfoUtil.imei(context);
            entity.mac = InfoUtil.mac(context);
            entity.imsi = InfoUtil.imsi(context);
            entity.model = Build.MODEL;
            entity.lang = Locale.getDefault().getLanguage();
            entity.app_version_code = InfoUtil.appVersionCode(context);
            entity.app_version = InfoUtil.appVersionName(context);
            entity.os_version = Build.VERSION.SDK_INT + "";

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            entity.heightXwidth = metrics.widthPixels + "x" + metrics.heightPixels;
            entity.SDK = "v7.0.0.0.0213.0_00_1124";
            entity.brand = Build.BRAND;

            // Captured when extra() runs, not at build or serialization time, so serializing later
            // still sends this moment.
            entity.timestamp = String.valueOf(System.currentTimeMillis());
            entity.network = NetWorkUtils.getNetWorkType(context);

            // A null location stores "0" for both coordinates, the same text concatJsonDefault
            // would write for a missing value.
            Location location = LocationUtils.getLocation(context);
            if (location != null) {
                entity.lat = String.valueOf(location.getLatitude());
                entity.lng = String.valueOf(location.getLongitude());
            } else {
                entity.lat = "0";
                entity.lng = "0";
            }
            // Uses the default locale and time zone, and a new formatter is created on every
            // extra() call.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            entity.user_time = format.format(new Date());
            // The country code from the default locale, such as "US". It can be empty, and an
            // empty value becomes "0" in the JSON.
            entity.system_setting_area = Locale.getDefault().getCountry();
            entity.source = context.getPackageName();
            return this;
        }

        public PushActionEntity build() {
            return entity;
        }
    }

}
