/*
 * Builds a device registration record for a push token and turns it into a flat JSON object. A
 * caller creates a Builder, sets token and appId, calls extra(Context) to fill the device and app
 * fields from system services and InfoUtil, and then calls build(). toJsonString() is the single
 * serialized form, and equals and hashCode are built on it. Each field passes through
 * InfoUtil.concatJson, so empty or "null" strings and negative numbers are left out of the JSON
 * rather than written with a placeholder.
 */
package com.ralsadex.mibc.library.net.entity;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written only by the nested Builder and there are no setters, so an instance changes
 * only through the Builder that created it.
 */
public class FcmRegisterEntity {

    //设备注册信息
    private String token;
    private String androidId;
    private String imei;
    private String mac;
    private String imsi;
    private String appId;
    private String uuid;
    private String model;
    private String serialNo;
    private String language;
    private String brand;
    /**
     * Stays 0 when extra() is never called, and 0 is still written to the JSON. It becomes -1
     * after a failed package lookup, and concatJson then drops it.
     */
    private int appVersionCode;
    private String appVersionName;
    private int osVersionCode;
    private String osVersionName;
    /**
     * Width then height in pixels, taken from the current display metrics.
     */
    private String screenResolution;
    /**
     * Filled from system properties by InfoUtil.CU() and CU_VERSION(). A missing property gives an
     * empty string, which concatJson omits.
     */
    private String cu;
    private String cuVersion;
    //协议版本
    private static final int protocolVersion = 2;
    //SDK版本
    private String sdkVersion;
    private String operator;

    @Override
    public String toString() {
        // Prints every field, including protocolVersion, and shows unset fields as null, whereas
        // toJsonString omits them.
        return "FcmRegisterEntity{" +
                "token='" + token + '\'' +
                ", androidId='" + androidId + '\'' +
                ", imei='" + imei + '\'' +
                ", mac='" + mac + '\'' +
                ", imsi='" + imsi + '\'' +
                ", appId='" + appId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", model='" + model + '\'' +
                ", brand='" + brand + '\'' +
                ", serialNo='" + serialNo + '\'' +
                ", language='" + language + '\'' +
                ", appVersionCode=" + appVersionCode +
                ", appVersionName='" + appVersionName + '\'' +
                ", osVersionCode=" + osVersionCode +
                ", osVersionName='" + osVersionName + '\'' +
                ", screenResolution='" + screenResolution + '\'' +
                ", cu='" + cu + '\'' +
                ", cuVersion='" + cuVersion + '\'' +
                ", protocolVersion=" + protocolVersion +
                ", sdkVersion=" + sdkVersion +
                ", operator=" + operator +
                '}';
    }

    /**
     * Two entities count as equal when their JSON strings match, so fields that
     * toJsonString() drops do not affect equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FcmRegisterEntity)) {
            return false;
        }
        FcmRegisterEntity entity = (FcmRegisterEntity) obj;
        boolean isEquals;
        try {
            // Compares serialized forms, so an entity with a null field equals one whose same
            // field is "" or "null", because concatJson omits all three.
            isEquals = toJsonString().equals(entity.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
            // If either side fails to serialize, this falls back to reference identity.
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

    /**
     * Serializes anew on every call, so each equals call does two full serializations and each
     * hashCode call does one.
     */
    public String toJsonString() throws JSONException {
        JSONObject object = new JSONObject();
        InfoUtil.concatJson(object, "token", token);
        InfoUtil.concatJson(object, "androidId", androidId);
        InfoUtil.concatJson(object, "imei", imei);
        InfoUtil.concatJson(object, "mac", mac);
        InfoUtil.concatJson(object, "imsi", imsi);
        InfoUtil.concatJson(object, "appId", appId);
        InfoUtil.concatJson(object, "uuid", uuid);
        InfoUtil.concatJson(object, "model", model);
        InfoUtil.concatJson(object, "serialNo", serialNo);
        InfoUtil.concatJson(object, "language", language);
        // The int overload skips -1, the value left by a failed version lookup.
        InfoUtil.concatJson(object, "appVersionCode", appVersionCode);
        InfoUtil.concatJson(object, "appVersionName", appVersionName);
        InfoUtil.concatJson(object, "osVersionCode", osVersionCode);
        InfoUtil.concatJson(object, "osVersionName", osVersionName);
        InfoUtil.concatJson(object, "screenResolution", screenResolution);
        InfoUtil.concatJson(object, "cu", cu);
        InfoUtil.concatJson(object, "cuVersion", cuVersion);
        // protocolVersion is the constant 2 and is never negative, so it is present in every
        // output.
        InfoUtil.concatJson(object, "protocolVersion", protocolVersion);
        InfoUtil.concatJson(object, "sdkVersion", sdkVersion);
        InfoUtil.concatJson(object, "operator", operator);
        InfoUtil.concatJson(object, "brand", brand);
        return object.toString();
    }

    /**
     * Wraps one entity created in the constructor. The setters mutate it in place and build()
     * returns that same object, so setter calls made after build() still change the returned
     * entity.
     */
    public static class Builder {
        private FcmRegisterEntity entity;

        public Builder() {
            this.entity = new FcmRegisterEntity();
        }

        public Builder token(String fcmToken) {
            entity.token = fcmToken;
            return this;
        }

        public Builder appId(String appid) {
            entity.appId = appid;
            return this;
        }

        // extra info
        public Builder extra(Context context) {
            // The helpers that check permissions return null when a permission is missing, and
            // concatJson then omits those fields. token and appId are not touched here, so extra()
            // can be called before or after the setters.
            entity.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            entity.imei = InfoUtil.imei(context);
            entity.mac = InfoUtil.mac(context);
            entity.imsi = InfoUtil.imsi(context);
            entity.uuid = InfoUtil.uuid(context);
            entity.model = Build.MODEL;
            entity.serialNo = InfoUtil.serialNo(context);
            // Language code only, such as "en", without the country.
            entity.language = Locale.getDefault().getLanguage();
            entity.appVersionCode = InfoUtil.appVersionCode(context);
            entity.appVersionName = InfoUtil.appVersionName(context);
            entity.osVersionCode = Build.VERSION.SDK_INT;
            entity.osVersionName = Build.VERSION.RELEASE;

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For example, widthPixels 1080 and heightPixels 2340 give "1080x2340". The values
            // follow the current orientation.
            entity.screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
            entity.cu = InfoUtil.CU();
            entity.cuVersion = InfoUtil.CU_VERSION();
            entity.operator = InfoUtil.getNetworkOperatorName(context);
            // A fixed SDK version string, the same one that PushActionEntity reports.
            entity.sdkVersion = "v7.0.0.0.0213.0_00_1124";
            entity.brand = Build.BRAND;
            return this;
        }

        public FcmRegisterEntity build() {
            return entity;
        }
    }
}
