/*
 * Carries a push token, an app id and an allowed flag, plus device identifiers added by
 * extra(context), and flattens them into one JSON object keyed by field name. The Builder fills a
 * single instance and build() returns it without copying.
 */
package com.ralsadex.mibc.library.net.entity;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSettingsEntity {
    private String token;
    private String appId;
    private String androidId;
    private String imei;
    private String mac;
    private String uuid;
    /**
     * Stays false unless Builder.allowed(true) is called.
     */
    private boolean allowed;

    @Override
    public String toString() {
        // The label printed here, FcmSettingsEntity, is not the class name, so search logs for
        // that label.
        return "FcmSettingsEntity{" +
                "token='" + token + '\'' +
                ", appId='" + appId + '\'' +
                ", androidId='" + androidId + '\'' +
                ", imei='" + imei + '\'' +
                ", mac='" + mac + '\'' +
                ", uuid='" + uuid + '\'' +
                ", allowed=" + allowed +
                '}';
    }

    /**
     * Writes seven keys. The identifiers are null unless extra ran, and any JSONException
     * propagates.
     */
    public String toJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        InfoUtil.concatJson(jsonObject, "token", token);
        InfoUtil.concatJson(jsonObject, "androidId", androidId);
        InfoUtil.concatJson(jsonObject, "imei", imei);
        InfoUtil.concatJson(jsonObject, "mac", mac);
        InfoUtil.concatJson(jsonObject, "appId", appId);
        InfoUtil.concatJson(jsonObject, "uuid", uuid);
        InfoUtil.concatJson(jsonObject, "allowed", allowed);
        return jsonObject.toString();
    }

    public static class Builder {
        PushSettingsEntity entity;

        public Builder() {
            entity = new PushSettingsEntity();
        }

        public Builder token(String token) {
            entity.token = token;
            return this;
        }

        public Builder appId(String appId) {
            entity.appId = appId;
            return this;
        }

        public Builder allowed(boolean allowed) {
            entity.allowed = allowed;
            return this;
        }

        /**
         * Sets only the Android ID, IMEI, MAC and UUID; unlike the other entities' extra methods,
         * it reads no IMSI, model or version.
         */
        public Builder extra(Context context) {
            entity.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            entity.imei = InfoUtil.imei(context);
            entity.mac = InfoUtil.mac(context);
            entity.uuid = InfoUtil.uuid(context);
            return this;
        }

        public PushSettingsEntity build() {
            return entity;
        }
    }
}
