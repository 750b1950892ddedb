/*
 * Decides when and how a pushed Message is presented. handleMessageDelay compares the message's
 * start and end times, where -1 means unset, with the clock. It either hands the message to
 * handleMessage now or sets exact RTC_WAKEUP alarms that send it to PushInternalBroadcastReceiver
 * to show or dismiss it later, and it records an expired failure when the end has passed.
 * handleMessage sends the message as a local control or custom broadcast, starts a service or
 * broadcast for a silent action, or builds and posts a system notification. The message id is
 * reused as notification id, channel id and PendingIntent request code.
 */
package com.ralsadex.mibc.library.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ralsadex.mibc.library.AndroidIDEncryptUtil;
import com.ralsadex.mibc.library.R;
import com.ralsadex.mibc.library.log.LogService;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.PushLogEntity;
import com.ralsadex.mibc.library.utils.PLog;
import com.ralsadex.mibc.library.utils.PushMsgUtils;
import com.ralsadex.mibc.library.view.entity.Message;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Push relevant notification information display
 */
public class PushNotification {
    private static final String TAG = PushNotification.class.getSimpleName();
    /**
     * Names of the hidden AppOpsManager field and method that isNotificationEnabled looks up by
     * reflection.
     */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    /**
     * Entry point for a received message. The permission check only reports code "41" and does not
     * stop processing. After the show decision, a separate step handles dismissal, so a message
     * can get both a show alarm and a dismiss alarm. Edge case: with end=2000 and current=2000 the
     * message is not shown and not recorded as expired, and a dismiss alarm is set for 2000.
     */
    public void handleMessageDelay(Context context, Message message) {
        PLog.i(TAG, " handleMessageDelay ");
        // The version guard matches the KitKat requirement declared on isNotificationEnabled.
        if (Build.VERSION.SDK_INT >= 19) {
            if (!isNotificationEnabled(context)) {
                PLog.i(TAG, " isNotificationEnabled ");
                PushMsgUtils.uploadPushMsg(context, message, "41");
            }
        }
        // The clock is read once so that the show and dismiss decisions compare against the same
        // instant.
        long current = System.currentTimeMillis();
        if (shouldSpecificTimeShow(message)) {
            PLog.i(TAG, " shouldSpecificTimeShow, message.startShowTime -  current = %d", message.startShowTime - current);
            // A future start schedules an alarm. Inside the window [start, end) it shows now, and
            // so does a started message without an end time. Past the end, or exactly at it,
            // nothing is shown. Example: start=1000, end=2000, current=2000 is not shown.
            if (message.startShowTime > current) {
                registerSpecificTimeShow(context, message);
            } else if (message.startShowTime <= current
                    && (!shouldSpecificTimeDismiss(message) || current < message.endShowTime)) {
                handleMessage(context, message);
            }
        } else if (!shouldSpecificTimeDismiss(message) || current < message.endShowTime) {
            // Without a start time it shows now, unless its end has already come.
            handleMessage(context, message);
        }

        if (shouldSpecificTimeDismiss(message)) {
            PLog.i(TAG, " shouldSpecificTimeDismiss ");
            // The comparison is strict, so end=1999 with current=2000 records
            // STATUS_FAILED_EXPIRED, while end=2000 registers the dismiss alarm.
            if (message.endShowTime < current) {//discard the data for invalid
                LogService.LogReport.record(context, message.id, "show", PushLogEntity.STATUS_FAILED_EXPIRED);
            } else {
                registerSpecificTimeDismiss(context, message);
            }
        }
    }

    /**
     * Whether the message has a scheduled show time
     */
    private boolean shouldSpecificTimeShow(Message message) {
        // Only the exact sentinel -1 means unset; any other value, including 0, counts as a start
        // time and takes the scheduled branch.
        return message.startShowTime != -1;
    }

    /**
     * A non-permanent notification need dismiss
     */
    private boolean shouldSpecificTimeDismiss(Message message) {
        // As with the start time, only -1 means the message has no end time and stays until the
        // user clears it.
        return message.endShowTime != -1;
    }

    /**
     * Schedules an alarm to show the message at its start time
     */
    private void registerSpecificTimeShow(Context context, Message message) {
        PLog.i(TAG, "registerSpecificTimeShow message is %s  ", message.toString());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PushInternalBroadcastReceiver.class);
        intent.setAction("com.ralsadex.mibc.library.ACTION_TIME_SHOW");
        // On API 24+ the message is not put into the alarm intent. Its JSON from messageGson is
        // stored in default SharedPreferences under the id string, and only that string travels as
        // "message_id", so a reader must look the JSON up under the same key.
        if (Build.VERSION.SDK_INT >= 24) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putString(String.valueOf(message.id), messageGson().toJson(message)).apply();
            intent.putExtra("message_id", String.valueOf(message.id));
        } else {
            intent.putExtra("EXTRA_MESSAGE", message);
        }
        // The show and dismiss alarms share message.id as request code but carry different
        // actions, so the two PendingIntents don't match and neither replaces the other.
        PendingIntent pi = PendingIntent.getBroadcast(context, message.id,
                intent, PendingIntent.FLAG_ONE_SHOT);
        // From API 19 plain set may be batched and fire late, so setExact is used to keep the
        // start time.
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, message.startShowTime, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, message.startShowTime, pi);
        }
    }

    /**
     * Schedules an alarm to dismiss the message at its end time
     */
    private void registerSpecificTimeDismiss(Context context, Message message) {
        PLog.i(TAG, " registerSpecificTimeDismiss ");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PushInternalBroadcastReceiver.class);
        intent.setAction("com.ralsadex.mibc.library.ACTION_TIME_DISMISS");
        // Here "message_id" holds an int, while the show path on API 24+ stores a String under the
        // same key, so a receiver has to read the type that matches the action.
        intent.putExtra("message_id", message.id);
        PendingIntent pi = PendingIntent.getBroadcast(context, message.id,
                intent, PendingIntent.FLAG_ONE_SHOT);
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, message.endShowTime, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, message.endShowTime, pi);
        }
    }

    /**
     * Dispatches a message as control data, custom data, silent action or notification
     */
    @WorkerThread
    public void handleMessage(Context context, Message message) {
        PLog.i(TAG, "handleMessage");
        if (message == null) {
            PLog.w(TAG, "handleMessage is null");
            return;
        }
        if (isControlNotification(message, context)) {
            sendControlData(context, message);
        } else if (isCustomMessage(message)) {
            sendCustomData(context, message);
        } else if (isActionSilence(message)) {
            PLog.i(TAG, "service = : %s ", message.toString());
            if (message.isStartService) {
                gotoStartService(context, message);
                // The flag is cleared on the passed object, so handling the same Message instance
                // again does not start the service a second time. The broadcast flag is not
                // cleared.
                message.isStartService = false;
                PLog.i(TAG, "service = :  isStartService");
            }
            if (message.isStartBroadcast) {
                gotoStartBroadcast(context, message);
            }
        } else if (isShowNotification(context)) {
            PLog.i(TAG, " isShowNotification ");
            fireNotification(context, message);
        }
    }

    /**
     * show notification control
     */
    private boolean isShowNotification(Context context) {
        // A missing key counts as true. When the value is false, ordinary messages are dropped
        // without any record.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("ISSHOWNOTIFICATION", true);
    }

    /**
     * A message counts as control only when its action is ACTION_OPEN_APP and startActivityIntent
     * has a String extra "Control" equal to "true". The "true".equals form also handles a missing
     * extra.
     */
    private boolean isControlNotification(Message message, Context context) {
        PLog.i(TAG, "isControlNotification ");
        boolean isControlNotification = false;
        if (message.action == Message.ACTION_OPEN_APP) {
            if (message.startActivityIntent != null) {
                if ("true".equals(message.startActivityIntent.getStringExtra("Control"))) {
                    PLog.i(TAG, "Control =  true ");
                    isControlNotification = true;
                }
            }
        }
        return isControlNotification;
    }

    private boolean isCustomMessage(Message message) {
        return message.action == Message.ACTION_CUSTOM;
    }

    private boolean isActionSilence(Message message) {
        return message.action == Message.ACTION_SILENCE;
    }

    /**
     * Broadcasts custom data locally
     */
    private void sendCustomData(Context context, Message message) {
        // customData must be non-null, since its entries are read directly. Each entry becomes a
        // String extra. The whole message is added last, so a custom key equal to the message key
        // is overwritten.
        Intent intent = new Intent("ACTION_MESSAGE");
        for (Map.Entry<String, String> entry : message.customData.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.putExtra("com.ralsadex.push.library_message", message);
        // LocalBroadcastManager delivers only to receivers registered with it inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * control data
     */
    private void sendControlData(Context context, Message message) {
        Intent intent = new Intent("ACTION_CONTROLNOTIFICATION");
        intent.putExtra("com.ralsadex.push.library_message", message);
        Log.d(TAG, "service1111a = : " + intent.getAction());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * sending broadcast
     */
    private void gotoStartBroadcast(Context context, Message message) {
        // The message's broadcast intent is copied and then sent as a normal system broadcast, not
        // a local one.
        Intent intent = new Intent(message.startBroadcastIntent);
        context.sendBroadcast(intent);
        Log.d(TAG, "IntenterBoradCastReceiver");
    }

    /**
     * build notification
     */
    private void fireNotification(Context context, Message message) {
        // Any exception while building or posting is logged and swallowed. In that case neither
        // the success record nor the "40" upload happens, because both follow notify.
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                // Because message.id is the notification id, a later message with the same id
                // replaces the posted notification instead of adding one.
                nm.notify(message.id, buildAndroidONotification(context, message));
            } else {
                nm.notify(message.id, buildNotificationFrom(context, message).build());
            }
            LogService.LogReport.record(context, message.id, "show", PushLogEntity.STATUS_SUCCESS);
            PushMsgUtils.uploadPushMsg(context, message, "40");
        } catch (Exception e) {
            PLog.printStackTrace(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildAndroidONotification(Context context, Message message) {
        // Each message gets its own high-importance channel whose id is the message id string. For
        // an id whose channel already exists, Android updates only the name and description and
        // keeps the user's importance setting.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = String.valueOf(message.id);// The user-visible name of the channel.
        CharSequence name = message.title;
        // The user-visible description of the channel.
        String description = message.content;
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.enableLights(true);

        mChannel.enableVibration(true);
        mNotificationManager.createNotificationChannel(mChannel);
        NotificationCompat.Builder builder = buildNotificationFrom(context, message);
        builder.setChannelId(id);
        return builder.build();
    }

    /**
     * Builds the shared notification for all API levels. clearable=false makes it ongoing, and
     * showOnLockScreen chooses public or secret visibility. The small and large icons come from
     * the same resource. The caller sets the channel on API 26+.
     */
    private NotificationCompat.Builder buildNotificationFrom(Context context, Message message) {
        int icon = findIconResFrom(context, message);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(message.title)
                .setContentText(message.content)
                .setAutoCancel(true)
                .setColor(findColorFrom(context, message))
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setContentIntent(buildPendingIntentFrom(context, message))
                .setShowWhen(true)
                .setOngoing(!message.clearable)
                .setVisibility(message.showOnLockScreen ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);
        PLog.i(TAG, "message.type : %d", message.messageType);
        // Other message types get no style here. The hang-up type adds a full-screen intent, which
        // is not a style, so it survives the picture step below.
        switch (message.messageType) {
            case Message.MESSAGETYPE_BIGTEXTSTYLE:
                NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                textStyle.bigText(message.content);
                textStyle.setBigContentTitle(message.title);
                builder.setStyle(textStyle);
                break;
            case Message.MESSAGETYPE_BIGPICTURESTYLE:
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(message.title);
                bigPictureStyle.bigPicture(BitmapFactory.decodeResource(context.getResources(), icon));
                builder.setStyle(bigPictureStyle);
                break;
            case Message.MESSAGETYPE_HANGUP:
                builder.setFullScreenIntent(buildPendingIntentFrom(context, message), true);
                break;
        }

        // Sound and vibration bits are ORed together. Vibration is added only when the VIBRATE
        // permission is granted. Example: ring=true and vibrate=true without the permission gives
        // DEFAULT_SOUND alone. With 0, setDefaults is skipped.
        int defaults = 0;
        if (message.ring) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (message.vibrate &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE)
                        == PackageManager.PERMISSION_GRANTED) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (defaults != 0) {
            builder.setDefaults(defaults);
        }

        // loadPicture runs in the calling thread, which is why handleMessage is marked as a
        // worker-thread method. The large icon is replaced only by a downloaded one; the big
        // picture style is used only with a non-null picture.
        if (isCustomPicExist(message)) {
            Bitmap largeIcon = NetworkManager.getInstance().loadPicture(message.iconUrl);
            // Both URLs are requested whenever either one is non-empty. A non-null picture
            // replaces any style chosen by the switch, including big text.
            Bitmap picture = NetworkManager.getInstance().loadPicture(message.imageUrl);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            if (picture != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(message.title)
                        .setSummaryText(message.content)
                        .bigLargeIcon(largeIcon)
                        .bigPicture(picture)
                );
            }
        }
        return builder;
    }

    /**
     * start service
     */
    private void gotoStartService(Context context, Message message) {
        // startServiceIntent is a class name string, not an Intent. Empty or the literal text
        // "null" means there is no service to start.
        if (TextUtils.isEmpty(message.startServiceIntent) || "null".equalsIgnoreCase(message.startServiceIntent)) {
            return;
        }
        ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager
                .getRunningServices(30);
        // Only the 30 running services listed are checked. The service is started once, unless
        // it is among them.
        boolean running = false;
        // The loop has no break, but a later match can only set the same flag, so the result is
        // unchanged.
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName()
                    .equals(message.startServiceIntent)) {
                Log.d(TAG, "service = : " + message.toString() + "0");
                running = true;
            }
        }
        if (!running) {
                Intent intent = new Intent();
                Log.d(TAG, "service = : " + message.toString() + "1");
                Log.d(TAG, "message.startServiceIntent = : "
                        + message.startServiceIntent + "1");
                // The explicit component pairs this app's package name with the given class name,
                // so the class is resolved within this application's package.
                intent.setComponent(new ComponentName(context.getPackageName(), message.startServiceIntent));
                context.startService(intent);
        }
    }

    /**
     * Gson for a Message kept for a timed show. Its Intent can't be reflected by Gson, so it is
     * written as its intent: URI.
     */
    static Gson messageGson() {
        // A new Gson is built on each call. Other Message fields go through Gson's default
        // reflection.
        return new GsonBuilder().registerTypeAdapter(Intent.class, new TypeAdapter<Intent>() {
            @Override
            public void write(JsonWriter out, Intent intent) throws IOException {
                // JsonWriter.value with a null String writes JSON null, which read turns back into
                // a null Intent.
                out.value(intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
            }

            @Override
            public Intent read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                try {
                    return Intent.parseUri(in.nextString(), Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    // A malformed URI surfaces as an IOException, so Gson callers see a JSON
                    // failure instead of a URISyntaxException.
                    throw new IOException(e);
                }
            }
        }).create();
    }

    private boolean isCustomPicExist(Message msg) {
        // Either URL alone is enough to trigger both downloads in buildNotificationFrom.
        return !TextUtils.isEmpty(msg.imageUrl) || !TextUtils.isEmpty(msg.iconUrl);
    }

    /**
     * A "system" level gets a fixed ARGB constant. Otherwise the color resource comes from the
     * manifest metadata key. A missing metadata bundle or the -1 default throws, the exception is
     * logged, and 0 is returned, which Notification treats as COLOR_DEFAULT.
     */
    private int findColorFrom(Context context, Message message) {
        int res = 0;
        try {
            if ("system".equalsIgnoreCase(message.level)) {
                res = 0xFF303F9F;
            } else {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                int colorId = info.metaData.getInt("com.google.firebase.messaging.default_notification_color", -1);
                res = ContextCompat.getColor(context, colorId);
            }
        } catch (Exception ignore) {
            PLog.printStackTrace(ignore);
        }
        return res;
    }

    /**
     * Fallback order for a non-system level: a positive metadata icon, then a positive application
     * icon, then the library drawable. Example: with no metadata entry the lookup gives -1, so the
     * app's launcher icon is used. Any exception also falls back to the library drawable.
     */
    private int findIconResFrom(Context context, Message message) {
        int launcherId;
        if ("system".equalsIgnoreCase(message.level)) {
            launcherId = R.drawable.push_ic_notify_smartphone_24dp;
        } else {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    launcherId = info.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
                    PLog.i(TAG, "notification  icon  res  = %d ", launcherId);
                    if (launcherId > 0) {
                        return launcherId;
                    }
                }
                launcherId = context.getApplicationInfo().icon;
                PLog.i(TAG, "notification  icon  launcherId  = %d ", launcherId);
                if (launcherId > 0)
                    return launcherId;
                launcherId = R.drawable.push_ic_notify_smartphone_24dp;
            } catch (Exception ignore) {
                PLog.printStackTrace(ignore);
                launcherId = R.drawable.push_ic_notify_smartphone_24dp;
            }
        }
        return launcherId;
    }

    /**
     * The click broadcast carries the whole message to PushInternalBroadcastReceiver. Its action
     * differs from the alarm actions, so sharing message.id as request code does not make it match
     * them.
     */
    private PendingIntent buildPendingIntentFrom(Context context, Message message) {
        Intent intent = new Intent(context, PushInternalBroadcastReceiver.class);
        intent.setAction("ACTION_CLICK_FROM_NOTIFICATION");
        intent.putExtra("EXTRA_MESSAGE", message);
        return PendingIntent.getBroadcast(context, message.id, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * check package on system
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        // Scans the installed-package list linearly and stops at the first exact name match. A
        // null packageName throws, because equals is called on it.
        boolean hasInstalled = false;
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> packagesList = manager.getInstalledPackages(0);
        for (PackageInfo info : packagesList) {
            if (packageName.equals(info.packageName)) {
                hasInstalled = true;
                break;
            }
        }
        return hasInstalled;
    }

    /**
     * Reads the ANDROID_ID secure setting and returns AndroidIDEncryptUtil.encrypt of it, logging
     * both values.
     */
    private String getEncryptedAndroidId(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("pushdev", "androidId============================" + androidId);
        String ret = AndroidIDEncryptUtil.encrypt(androidId);
        Log.d("ret", "androidId============================" + ret);
        return ret;
    }

    /**
     * Get notification permission
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean isNotificationEnabled(Context context) {
        // Uses reflection because checkOpNoThrow(int, int, String) and OP_POST_NOTIFICATION are
        // not public API. It returns true only when the op mode for this app's uid and package is
        // MODE_ALLOWED. Any failure, such as a member that can't be found, leaves false, so
        // callers read errors as blocked.
        boolean isOpened = false;
        try {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the object passed to get is ignored and the op code value is
            // returned.
            int value = (int) opPostNotificationValue.get(Integer.class);
            isOpened = ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            PLog.printStackTrace(e);
        }
        return isOpened;
    }
}
