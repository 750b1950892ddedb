/*
 * Holds one notification-style message and fills it from a JSON object, turning its activity,
 * service and broadcast settings into an Intent and two action strings. MessageFactory creates an
 * instance and then calls parse. Inside parse, activityExtras must be filled before
 * resolveStartActivityIntent reads it to set the intent's extras. The object also travels between
 * processes as a Parcelable, so writeToParcel and the Parcel constructor must keep exactly the
 * same field order. Subclasses change how the launch intent is built by overriding the resolve
 * methods.
 */
package com.ralsadex.mibc.library.view.entity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Message implements Parcelable {
    public static final int ACTION_CUSTOM = 0;
    /**
     * 打开应用
     */
    public static final int ACTION_OPEN_APP = 1;
    public static final int ACTION_OPEN_BROWSER = 2;
    /**
     * 展示
     */
    public static final int ACTION_SHOW = 3;
    public static final int ACTION_SILENCE = 4;
    /**
     * 网页呈现
     */
    public static final int ACTION_WEBVIEW = 5;
    /**
     * Id that parse assigns when the JSON has no id field.
     */
    public static final int INVALID_ID = -1;
    public static final int MESSAGETYPE_BIGPICTURESTYLE = 2;
    /**
     * 消息栏样式标识  大文本
     */
    public static final int MESSAGETYPE_BIGTEXTSTYLE = 1;
    public static final int MESSAGETYPE_HANGUP = 3;
    /**
     * 消息栏样式标识  普通
     */
    public static final int MESSAGETYPE_NORMAL = 0;
    /**
     * Protocol number that MessageFactory matches to create a plain Message. It is package-private
     * so the factory can read it, and MessageV2 declares its own field that hides this one.
     */
    static final int MESSAGE_VERSION = 1;
    /**
     * Lets Android rebuild a Message from a Parcel through the protected Parcel constructor. This
     * creator always returns a plain Message.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    /**
     * 要启动的Activity类名
     */
    public String activity;
    /**
     * 消息栏/金刚位 启动应用的附加数据
     */
    public Map<String, String> activityExtras;
    /**
     * 行为，取值见 ACTION_* 常量
     */
    public int action;
    /**
     * 结束展示的时间
     */
    public long endShowTime;
    /**
     * Defaults to true both in the constructor and in parse.
     */
    public boolean clearable;
    /**
     * 消息内容
     */
    public String content;
    /**
     * 消息id
     */
    public Integer id;
    /**
     * 图标路径
     */
    public String iconUrl;
    /**
     * 图片路径
     */
    public String imageUrl;
    /**
     * Defaults to "app" in parse when the JSON gives none.
     */
    public String level;
    /**
     * 格外字段
     */
    public Map<String, String> customData;
    /**
     * 通知栏样式标识，取值见 MESSAGETYPE_* 常量
     */
    public int messageType;
    /**
     * 是否显示在锁屏上
     */
    public boolean showOnLockScreen;
    /**
     * Read from JSON with a default of false; here it is only stored and parcelled.
     */
    public boolean nonWifiConfirm;
    /**
     * 协议号
     */
    public int protocolVersion;
    /**
     * 响铃
     */
    public boolean ring;
    /**
     * Built by parse through resolveStartActivityIntent. It is null when no activity is named and
     * the app has no launch activity.
     */
    public Intent startActivityIntent;
    /**
     * 是否启动service
     */
    public boolean isStartService;
    /**
     * Set to true by parse only when the JSON holds a broadcast object; startBroadcastIntent then
     * carries that object's action.
     */
    public boolean isStartBroadcast;
    /**
     * 启动service的action
     */
    public String startServiceIntent;
    /**
     * 发送广播的action
     */
    public String startBroadcastIntent;
    /**
     * 开始展示的时间
     */
    public long startShowTime;
    /**
     * 消息标题
     */
    public String title;
    /**
     * Defaults to an empty string in parse.
     */
    public String url;
    /**
     * 震动
     */
    public boolean vibrate;

    /**
     * Sets the defaults that parse mostly overwrites; protocolVersion stays -1 here. Both maps
     * start empty and non-null, which writeToParcel depends on when it writes their sizes.
     */
    public Message() {
        ring = true;
        vibrate = true;
        clearable = true;
        action = ACTION_OPEN_APP;
        protocolVersion = -1;
        nonWifiConfirm = false;
        startShowTime = -1;
        endShowTime = -1;
        activityExtras = new HashMap<>();
        customData = new HashMap<>();
        isStartService = false;
        isStartBroadcast = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change on one side must be
     * mirrored on the other, or every later field is read from the wrong bytes.
     */
    protected Message(Parcel in) {
        // Each of these defaults is overwritten by a read below.
        ring = true;
        vibrate = true;
        clearable = true;
        action = ACTION_OPEN_APP;
        protocolVersion = -1;
        nonWifiConfirm = false;
        startShowTime = -1;
        endShowTime = -1;
        activityExtras = new HashMap<>();
        customData = new HashMap<>();
        isStartService = false;
        isStartBroadcast = false;
        // readValue pairs with writeValue, so a null id survives the round trip.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.title = in.readString();
        this.content = in.readString();
        this.ring = in.readByte() != (byte) 0;
        this.vibrate = in.readByte() != (byte) 0;
        this.clearable = in.readByte() != (byte) 0;
        this.action = in.readInt();
        this.protocolVersion = in.readInt();
        this.nonWifiConfirm = in.readByte() != (byte) 0;
        this.startShowTime = in.readLong();
        this.endShowTime = in.readLong();
        this.activity = in.readString();
        // Each map is stored as a count followed by that many key/value string pairs.
        int size = in.readInt();
        this.activityExtras = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.activityExtras.put(key, value);
        }
        this.url = in.readString();
        size = in.readInt();
        this.customData = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.customData.put(key, value);
        }
        this.level = in.readString();
        this.showOnLockScreen = in.readByte() != (byte) 0;
        this.iconUrl = in.readString();
        this.imageUrl = in.readString();
        // The Intent class loader lets the parcel rebuild the Intent; a null written by
        // writeParcelable reads back as null.
        this.startActivityIntent = in.readParcelable(Intent.class.getClassLoader());
        this.messageType = in.readInt();
        this.isStartService = in.readByte() != (byte) 0;
        this.isStartBroadcast = in.readByte() != (byte) 0;
        this.startServiceIntent = in.readString();
        this.startBroadcastIntent = in.readString();
    }

    public String toString() {
        return "Message{id=" + this.id + ", title='" + this.title + '\'' + ", content='" + this.content + '\'' + ", ring=" + this.ring + ", vibrate=" + this.vibrate + ", clearable=" + this.clearable + ", action=" + this.action + ", protocolVersion=" + this.protocolVersion + ", nonWifiConfirm=" + this.nonWifiConfirm + ", startShowTime=" + this.startShowTime + ", endShowTime=" + this.endShowTime + ", activity='" + this.activity + '\'' + ", activityExtras=" + this.activityExtras + ", url='" + this.url + '\'' + ", customData=" + this.customData + ", level='" + this.level + '\'' + ", showOnLockScreen=" + this.showOnLockScreen + ", iconUrl='" + this.iconUrl + '\'' + ", messageType='" + this.messageType + '\'' + ", imageUrl='" + this.imageUrl + '\'' + ", startServiceIntent='" + this.startServiceIntent + '\'' + ", startBroadcastIntent='" + this.startBroadcastIntent + '\'' + ", startActivityIntent=" + this.startActivityIntent + '}';
    }

    /**
     * Shifts a JSON timestamp by the device's raw time-zone offset, which leaves out daylight
     * saving, and keeps -1 unchanged as the "not set" marker. Example: 100000000 with a raw offset
     * of +8 hours (28800000 ms) gives 71200000.
     */
    private long applyTimezoneOffset(long timestamp) {
        if (-1 == timestamp) {
            return timestamp;
        }
        return timestamp - TimeZone.getDefault().getRawOffset();
    }

    /**
     * Fills each field from the JSON using an opt default when a key is absent, so a missing field
     * never throws. Subclasses change only the resolve steps it calls.
     */
    protected void parse(Context context, JSONObject data) {
        this.id = data.optInt("id", INVALID_ID);
        this.title = data.optString("title", "");
        this.content = data.optString("content", "");
        this.ring = data.optBoolean("ring", true);
        this.vibrate = data.optBoolean("vibrate", true);
        this.clearable = data.optBoolean("clearable", true);
        this.action = data.optInt("action", ACTION_OPEN_APP);
        // The default here is 1, unlike the constructor's -1, so a parsed message with no version
        // field reports version 1.
        this.protocolVersion = data.optInt("protocolVersion", MESSAGE_VERSION);
        this.nonWifiConfirm = data.optBoolean("nonWifiConfirm", false);
        // Both timestamps go through the offset shift, so a missing value stays -1.
        this.startShowTime = applyTimezoneOffset(data.optLong("startShowTime", -1));
        this.endShowTime = applyTimezoneOffset(data.optLong("endShowTime", -1));
        this.url = data.optString("url", "");
        // Adds entries to the existing map; keys already in it stay unless the JSON sets them
        // again.
        parseIntoMap(this.customData, data, "customData");
        this.level = data.optString("level", "app");
        this.showOnLockScreen = data.optBoolean("showOnLockScreen", true);
        this.iconUrl = data.optString("iconUrl", "");
        // The JSON key here is imgUrl, not imageUrl.
        this.imageUrl = data.optString("imgUrl", "");
        // Must run before resolveStartActivityIntent, which copies this map into the intent's
        // extras.
        parseIntoMap(this.activityExtras, data, "activityExtras");
        this.activity = data.optString("activity", "");
        this.startActivityIntent = resolveStartActivityIntent(context, data);
        // The service and broadcast resolvers also set isStartService and isStartBroadcast as a
        // side effect.
        this.startServiceIntent = resolveStartServiceIntent(context, data);
        this.startBroadcastIntent = resolveStartBroadcastIntent(context, data);
        this.messageType = data.optInt("messageType", MESSAGETYPE_NORMAL);
    }

    /**
     * Accepts the value under key either as a nested JSON object or as a string holding JSON. Each
     * value is stored as a string, so {"n":5} gives "n" -> "5". An absent key leaves the map
     * untouched, and a value in neither form prints a stack trace and adds nothing.
     */
    void parseIntoMap(Map<String, String> map, JSONObject data, String key) {
        if (data.has(key)) {
            try {
                // getJSONObject throws when the value is not an object, which sends control to the
                // string fallback.
                JSONObject jObj = data.getJSONObject(key);
                Iterator<String> it = jObj.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    map.put(k, jObj.optString(k, ""));
                }
            } catch (JSONException e) {
                // the value may also be given as a JSON string
                try {
                    JSONObject jObj = new JSONObject(data.getString(key));
                    Iterator<String> it = jObj.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        map.put(k, jObj.optString(k, ""));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * An empty or missing activity name falls back to the app's launch intent. Otherwise the name
     * is treated as a class inside this app's own package, and the activityExtras entries are
     * copied onto the result as string extras.
     */
    protected Intent resolveStartActivityIntent(Context context, JSONObject data) {
        Intent result;
        String activityName = data.optString("activity", "");
        if (TextUtils.isEmpty(activityName)) {
            result = createLaunchIntent(context);
        } else {
            result = createExplicitIntent(context.getPackageName(), activityName);
        }
        // Without a launch activity there is no intent to carry the extras.
        if (result != null) {
            for (Map.Entry<String, String> entry : this.activityExtras.entrySet()) {
                result.putExtra(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Returns null when the JSON has no service object. Otherwise it sets isStartService and
     * returns the object's action, which is an empty string if action is absent.
     */
    protected String resolveStartServiceIntent(Context context, JSONObject data) {
        String servicename = null;
        JSONObject objectService = data.optJSONObject("service");
        if (objectService != null) {
            this.isStartService = true;
            servicename = objectService.optString("action", "");
        }
        return servicename;
    }

    /**
     * Unlike the service resolver, this returns an empty string rather than null when no broadcast
     * object exists. isStartBroadcast, not the returned string, tells whether one was given.
     */
    protected String resolveStartBroadcastIntent(Context context, JSONObject data) {
        JSONObject objectBroadcast = data.optJSONObject("broadcast");
        String broadcastName = "";
        if (objectBroadcast != null) {
            this.isStartBroadcast = true;
            broadcastName = objectBroadcast.optString("action", "");
        }
        return broadcastName;
    }

    /**
     * Returns null when the package manager finds no launch activity for this package. setFlags
     * replaces the intent's existing flags with NEW_TASK and SINGLE_TOP; NEW_TASK allows starting
     * it from a context that is not an activity.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    /**
     * Builds an intent aimed at one named component in pkg, with NEW_TASK so a non-activity
     * context can start it.
     */
    public static Intent createExplicitIntent(String pkg, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, className));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * categories must be non-null because it is iterated directly. An empty pkg leaves the intent
     * free to match any package.
     */
    Intent createImplicitIntent(String pkg, String actionName, List<String> categories) {
        Intent intent = new Intent();
        intent.setAction(actionName);
        for (String category : categories) {
            intent.addCategory(category);
        }
        resolveIntentPackage(intent, pkg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Restricts the intent to a package only when one is given.
     */
    private void resolveIntentPackage(Intent intent, String targetPackage) {
        if (!TextUtils.isEmpty(targetPackage)) {
            intent.setPackage(targetPackage);
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the same order the Parcel constructor reads them. Both maps must be
     * non-null, since their sizes are written first.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type marker, so a null id can be written and read back.
        dest.writeValue(this.id);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeByte(this.ring ? (byte) 1 : (byte) 0);
        dest.writeByte(this.vibrate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.clearable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.action);
        dest.writeInt(this.protocolVersion);
        dest.writeByte(this.nonWifiConfirm ? (byte) 1 : (byte) 0);
        dest.writeLong(this.startShowTime);
        dest.writeLong(this.endShowTime);
        dest.writeString(this.activity);
        dest.writeInt(this.activityExtras.size());
        for (Map.Entry<String, String> entry : this.activityExtras.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeString(this.url);
        dest.writeInt(this.customData.size());
        for (Map.Entry<String, String> entry : this.customData.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeString(this.level);
        dest.writeByte(this.showOnLockScreen ? (byte) 1 : (byte) 0);
        dest.writeString(this.iconUrl);
        dest.writeString(this.imageUrl);
        // Passes flags on, so the Intent is written with the same parcelable flags as this object.
        dest.writeParcelable(this.startActivityIntent, flags);
        dest.writeInt(this.messageType);
        dest.writeByte(this.isStartService ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStartBroadcast ? (byte) 1 : (byte) 0);
        dest.writeString(this.startServiceIntent);
        dest.writeString(this.startBroadcastIntent);
    }
}
