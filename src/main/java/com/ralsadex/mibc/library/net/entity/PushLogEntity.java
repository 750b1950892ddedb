/*
 * Assembles one push event log record (event type, message id, status, time, app id, optional SDK
 * log text and exception class name) and flattens it into a single JSON object whose keys match
 * the field names. The nested Builder fills a single instance. extra(context) adds device, locale,
 * app version and OS details. Until it runs, those string fields stay null and the int fields stay
 * 0. toJsonString is the form sent onward, and toString is for debugging.
 */
package com.ralsadex.mibc.library.net.entity;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// 日志数据结构
public class PushLogEntity {
    // 日志类型
    public static final String TYPE_CLICK = "click";
    /**
     * Values meant for the type field; Builder.type stores any string without checking it against
     * these.
     */
    public static final String TYPE_SHOW = "show";
    public static final String TYPE_SEND = "send";
    public static final String TYPE_RECEIVE = "receive";
    public static final String TYPE_SDK_LOG = "sdklog";

    // 日志状态
    public static final int STATUS_SUCCESS = 0;
    /**
     * Failure codes for status; the Builder starts status at -1, which matches none of these, so a
     * record built without status() serializes status as -1.
     */
    public static final int STATUS_FAILED_PARSE = 1;
    public static final int STATUS_FAILED_EXPIRED = 2;
    public static final int STATUS_FAILED_UNSUPPORTED_VERSION = 3;
    public static final int STATUS_EXCEPTION = 101;

    // 通知信息
    private String type;
    private int messageId;
    private int status;
    /**
     * Wall-clock milliseconds, stamped when the Builder is constructed rather than when build() is
     * called.
     */
    private long logTime;

    // 设备信息
    private String androidId;
    /**
     * Null unless Builder.extra(context) has run.
     */
    private String imei;
    private String mac;
    private String imsi;

    // 应用信息
    private String appId;
    private String uuid;
    private String model;
    private String language;
    private int appVersionCode;
    private String appVersionName;
    private int osVersionCode;
    private String osVersionName;

    /**
     * Set only through the Builder's sdkLog and exceptionClass methods; null otherwise.
     */
    private String sdkLog;
    private String exceptionClass;

    @Override
    public String toString() {
        return "PushLogEntity{" +
                "type='" + type + '\'' +
                ", messageId=" + messageId +
                ", status=" + status +
                ", logTime=" + logTime +
                ", androidId='" + androidId + '\'' +
                ", imei='" + imei + '\'' +
                ", mac='" + mac + '\'' +
                ", imsi='" + imsi + '\'' +
                ", appId='" + appId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", model='" + model + '\'' +
                ", language='" + language + '\'' +
                ", appVersionCode=" + appVersionCode +
                ", appVersionName='" + appVersionName + '\'' +
                ", osVersionCode=" + osVersionCode +
                ", osVersionName='" + osVersionName + '\'' +
                ", sdkLog='" + sdkLog + '\'' +
                ", exceptionClass='" + exceptionClass + '\'' +
                '}';
    }

    public String getType() {
        return type;
    }

    /**
     * Writes all 18 fields under keys equal to their field names, so the primitive fields always
     * carry a value (0, or -1 for status by default). Any JSONException from InfoUtil.concatJson
     * propagates to the caller.
     */
    public String toJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        InfoUtil.concatJson(jsonObject, "type", type);
        InfoUtil.concatJson(jsonObject, "messageId", messageId);
        InfoUtil.concatJson(jsonObject, "status", status);
        InfoUtil.concatJson(jsonObject, "logTime", logTime);
        InfoUtil.concatJson(jsonObject, "androidId", androidId);
        InfoUtil.concatJson(jsonObject, "imei", imei);
        InfoUtil.concatJson(jsonObject, "mac", mac);
        InfoUtil.concatJson(jsonObject, "imsi", imsi);
        InfoUtil.concatJson(jsonObject, "appId", appId);
        InfoUtil.concatJson(jsonObject, "uuid", uuid);
        InfoUtil.concatJson(jsonObject, "model", model);
        InfoUtil.concatJson(jsonObject, "language", language);
        InfoUtil.concatJson(jsonObject, "appVersionCode", appVersionCode);
        InfoUtil.concatJson(jsonObject, "appVersionName", appVersionName);
        InfoUtil.concatJson(jsonObject, "osVersionCode", osVersionCode);
        InfoUtil.concatJson(jsonObject, "osVersionName", osVersionName);
        InfoUtil.concatJson(jsonObject, "sdkLog", sdkLog);
        InfoUtil.concatJson(jsonObject, "exceptionClass", exceptionClass);
        return jsonObject.toString();
    }

    /**
     * Each setter writes straight into the one entity created in the constructor, so the setters
     * can be called in any order.
     */
    public static class Builder {
        private PushLogEntity entity;

        public Builder() {
            entity = new PushLogEntity();
            entity.logTime = System.currentTimeMillis();
            // Sentinel meaning no status was set, kept apart from STATUS_SUCCESS (0).
            entity.status = -1;
        }

        public Builder type(String type) {
            entity.type = type;
            return this;
        }

        public Builder messageId(int messageId) {
            entity.messageId = messageId;
            return this;
        }

        public Builder status(int status) {
            entity.status = status;
            return this;
        }

        public Builder appId(String appId) {
            entity.appId = appId;
            return this;
        }

        public Builder sdkLog(String log) {
            entity.sdkLog = log;
            return this;
        }

        public Builder exceptionClass(String clazz) {
            entity.exceptionClass = clazz;
            return this;
        }

        /**
         * Reads the secure-settings Android ID, identifiers and app version from InfoUtil, the
         * device model and the default locale's language.
         */
        public Builder extra(Context context) {
            entity.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            entity.imei = InfoUtil.imei(context);
            entity.mac = InfoUtil.mac(context);
            entity.imsi = InfoUtil.imsi(context);
            entity.uuid = InfoUtil.uuid(context);
            entity.model = android.os.Build.MODEL;
            entity.language = Locale.getDefault().getLanguage();
            entity.appVersionCode = InfoUtil.appVersionCode(context);
            entity.appVersionName = InfoUtil.appVersionName(context);
            // The numeric API level and the release string are both kept, unlike PushMsgEntity,
            // which keeps only the API level as text.
            entity.osVersionCode = Build.VERSION.SDK_INT;
            entity.osVersionName = Build.VERSION.RELEASE;
            return this;
        }

        /**
         * Returns the builder's own instance without copying, so setters called on the builder
         * afterwards still change the returned entity.
         */
        public PushLogEntity build() {
            return entity;
        }
    }
}
