/*
 * Robolectric tests that drive the push library through the entry points the app uses. These are
 * the messaging and instance-id service wrappers, PushLifecycleHandler and InitService for
 * start-up, broadcasts for alarms and locale changes, and LogService and NetworkManager for logs
 * and settings. Outcomes are read from three places. The first is the request bodies StandInServer
 * keeps per PushEndpoints path. The second is the shadow NotificationManager and AlarmManager and
 * the recorded activity and service starts. The third is the token registration code kept in the
 * library's preferences. setUp clears the received bodies and sets up a FirebaseApp whose
 * application id is APP_ID.
 */
package com.ralsadex.mibc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.ralsadex.mibc.library.fcmwrapper.FirebaseInstanceIdServiceWrapper;
import com.ralsadex.mibc.library.fcmwrapper.FirebaseMessagingServiceWrapper;
import com.ralsadex.mibc.library.internal.InitService;
import com.ralsadex.mibc.library.log.LogService;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.net.entity.PushMsgEntity;
import com.ralsadex.mibc.library.net.entity.PushSettingsEntity;
import com.ralsadex.mibc.library.view.DataConsumptionActivity;
import com.ralsadex.mibc.library.view.PushInternalBroadcastReceiver;
import com.ralsadex.mibc.library.view.WebActivity;
import com.ralsadex.mibc.library.view.entity.Message;
import com.ralsadex.mibc.library.view.entity.MessageFactory;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.PushEndpoints;
import standin.StandInServer;

/** The push library as the app joins it, against the stand-in push server and collector. */
@RunWith(RobolectricTestRunner.class)
public class PushLibraryTest {
    /**
     * The second entry of the options kept for the app's package. Registration and log bodies are
     * matched against this id.
     */
    private static final String APP_ID = PushEndpoints.OPTIONS.get("com.ralsalia.soundrecorder")[1];
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.RECEIVED.clear();
        app = RuntimeEnvironment.getApplication();
        // Registration bodies are later expected to carry this application id as appId.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId(APP_ID).setGcmSenderId("104857600").build());
    }

    /** Waits until a kept body of path holds all parts. */
    private static boolean received(String path, String... parts) throws InterruptedException {
        // Polls up to 100 rounds of 100 ms, about 10 seconds. The sleep sits in the loop update,
        // so the first check runs at once.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            // The list is copied because bodies may be added while it is being scanned.
            for (String body : new ArrayList<>(StandInServer.received(path))) {
                // A null body never matches, even when no parts are given.
                boolean all = body != null;
                for (String p : parts) all &= body != null && body.contains(p);
                if (all) return true;
            }
        }
        return false;
    }

    private static String result(String code) {
        // For code 30 this yields "name":"message_result","value":"30", the field pair that
        // collector bodies are searched for.
        return "\"name\":\"message_result\",\"value\":\"" + code + "\"";
    }

    /** Runs the LogService starts recorded so far. */
    private void runLogService() {
        Intent i;
        // Drains every recorded service start but runs only those aimed at LogService, so any
        // other start is consumed and skipped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (LogService.class.getName().equals(i.getComponent().getClassName())) {
                // Robolectric only records service starts, so each LogService is built with a copy
                // of the intent and run through create and one startCommand.
                Robolectric.buildService(LogService.class, new Intent(i)).create().startCommand(0, 1);
            }
        }
    }

    private void deliver(String data) {
        FirebaseMessagingServiceWrapper service = Robolectric.buildService(FirebaseMessagingServiceWrapper.class).create().get();
        // The whole message JSON travels as the single data field named data.
        service.onMessageReceived(new RemoteMessage.Builder("104857600@fcm").addData("data", data).build());
    }

    private Notification awaitNotification(int id) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits about 10 seconds at most, because the notification may be posted after
        // onMessageReceived returns. It returns null on timeout.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(id) == null; i++) Thread.sleep(100);
        return shadowOf(nm).getNotification(id);
    }

    private int registrationCode() {
        // -1 means no registration code has been stored.
        return app.getSharedPreferences("com.ralsadex.push.library", Context.MODE_PRIVATE).getInt("SPF_KEY_TOKEN_REGISTRATION_CODE", -1);
    }

    @Test
    public void theLifecycleHandlerStartsTheLibraryWhichRegistersTheTokenAndRefreshesIt() throws Exception {
        // a fresh process: the library starts once per process
        for (Class<?> c : new Class<?>[]{InitService.class, PushLifecycleHandler.class}) {
            // InitService keeps its start flag in INIT and PushLifecycleHandler keeps its flag in
            // sStarted. Both are cleared so this test sees a first start.
            java.lang.reflect.Field f = c.getDeclaredField(c == InitService.class ? "INIT" : "sStarted");
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        app.registerActivityLifecycleCallbacks(new PushLifecycleHandler());
        // Setting up an activity fires the lifecycle callbacks, which must mark the app as
        // foreground and record an InitService start.
        Robolectric.buildActivity(WebActivity.class).setup();
        assertTrue(PushLifecycleHandler.isApplicationInForeground());
        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(InitService.class.getName(), init.getComponent().getClassName());
        // The recorded start is only an intent, so the service is run by hand with it.
        Robolectric.buildService(InitService.class, init).create().startCommand(0, 1);

        assertTrue(received(PushEndpoints.REGISTRATION, "\"appId\":\"" + APP_ID + "\"", "\"token\":\""));
        // The code is polled rather than read once, because it may be stored after the
        // registration body has arrived.
        for (int i = 0; i < 50 && registrationCode() == -1; i++) Thread.sleep(100);
        assertTrue(registrationCode() != -1);
        // the resumed activity was reported as foreground activity (10)
        assertTrue(received(PushEndpoints.COLLECTOR, "t_device_activity", "\"value\":\"10\""));

        Robolectric.buildService(FirebaseInstanceIdServiceWrapper.class).create().get().onTokenRefresh();
        // Exactly two registrations are expected: one from start-up and one from this refresh. The
        // count is checked without waiting, so the refresh's body must already be kept when
        // onTokenRefresh returns.
        assertEquals(2, StandInServer.received(PushEndpoints.REGISTRATION).size());
    }

    @Test
    public void aRegistrationTheServerRefusesIsNotStored() {
        FirebaseOptions unknown = new FirebaseOptions.Builder().setApplicationId("1:1:android:unknown").setGcmSenderId("1").build();
        // Options with an unknown application id replace the saved ones. After a refresh, no
        // registration body may be kept and no code stored.
        InitService.serializeOptions(app, unknown);
        Robolectric.buildService(FirebaseInstanceIdServiceWrapper.class).create().get().onTokenRefresh();
        assertTrue(StandInServer.received(PushEndpoints.REGISTRATION).isEmpty());
        assertEquals(-1, registrationCode());
    }

    @Test
    public void eachKindOfMessageIsShownOrHandedOnAndReported() throws Exception {
        // Action 3 with messageType absent, 1, 2 and 3 must give a plain, big-text, picture and
        // full-screen notification, each posted under the message id.
        deliver("{\"protocolVersion\":1,\"id\":11,\"title\":\"Plain\",\"content\":\"c\",\"action\":3}");
        deliver("{\"protocolVersion\":1,\"id\":12,\"title\":\"Long\",\"content\":\"c\",\"action\":3,\"messageType\":1}");
        // protocolVersion 2 gives activity as an object with className, while the version 1
        // messages below give a plain class name.
        deliver("{\"protocolVersion\":2,\"id\":13,\"title\":\"Picture\",\"content\":\"c\",\"action\":3,\"messageType\":2,"
                + "\"activity\":{\"className\":\"" + WebActivity.class.getName() + "\"},\"imgUrl\":\"https://api.backend.example/push/images/p.png\"}");
        deliver("{\"protocolVersion\":1,\"id\":14,\"title\":\"Full\",\"content\":\"c\",\"action\":3,\"messageType\":3}");
        assertEquals("Plain", awaitNotification(11).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.BigTextStyle.class.getName(), awaitNotification(12).extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(awaitNotification(13).extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(awaitNotification(14).fullScreenIntent);
        // Message 13 must produce two collector reports with push id 13, one with result 30 and
        // one with result 40.
        assertTrue(received(PushEndpoints.COLLECTOR, "\"name\":\"push_id\",\"value\":\"13\"", result("30")));
        assertTrue(received(PushEndpoints.COLLECTOR, "\"name\":\"push_id\",\"value\":\"13\"", result("40")));

        final List<Intent> local = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        };
        // The local broadcasts expected for action 0 and for action 1 with the Control extra.
        IntentFilter filter = new IntentFilter("ACTION_MESSAGE");
        filter.addAction("ACTION_CONTROLNOTIFICATION");
        LocalBroadcastManager.getInstance(app).registerReceiver(r, filter);
        deliver("{\"protocolVersion\":1,\"id\":15,\"action\":0,\"customData\":{\"coupon\":\"ABC\"}}");
        deliver("{\"protocolVersion\":1,\"id\":17,\"action\":1,\"activity\":\"" + WebActivity.class.getName()
                + "\",\"activityExtras\":{\"Control\":\"true\"}}");
        // Idling delivers the local broadcasts in order: first message 15's custom data as extras,
        // then the control broadcast for message 17.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ABC", local.get(0).getStringExtra("coupon"));
        assertEquals("ACTION_CONTROLNOTIFICATION", local.get(1).getAction());

        while (shadowOf(app).getNextStartedService() != null) ;
        deliver("{\"protocolVersion\":1,\"id\":16,\"action\":4,\"service\":{\"action\":\"com.example.SyncService\"}}");
        Intent started;
        // LogService starts queued by reports are skipped to reach the service named in the
        // message.
        do started = shadowOf(app).getNextStartedService();
        while (started != null && started.getComponent().getClassName().equals(LogService.class.getName()));
        assertEquals("com.example.SyncService", started.getComponent().getClassName());
    }

    @Test
    public void malformedMessageDataShowsNothingAndSendsAnErrorLog() throws Exception {
        // The data is cut off in the middle of the JSON. The expected outcome is an sdklog report
        // naming JSONException and no notification at all.
        deliver("{\"protocolVersion\":1,\"id\":21,\"title\":");
        // The error log is carried by LogService, which has to be run by hand.
        runLogService();
        assertTrue(received(PushEndpoints.SDK_LOG, "\"type\":\"sdklog\"", "JSONException"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aTimedMessageIsShownAtItsStartTimeAndDismissedAtItsEnd() throws Exception {
        // The test writes message times as the current time plus the zone's raw offset, so the
        // offset is added to now.
        long offset = TimeZone.getDefault().getRawOffset();
        long now = System.currentTimeMillis();
        deliver("{\"protocolVersion\":1,\"id\":31,\"title\":\"Later\",\"action\":1,\"activity\":\"" + WebActivity.class.getName()
                + "\",\"startShowTime\":" + (now + offset + 60000) + ",\"endShowTime\":" + (now + offset + 120000) + "}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(31));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A future start and an end give two alarms. They are told apart by whether the saved
        // intent's action ends in SHOW.
        assertEquals(2, alarms.getScheduledAlarms().size());
        Intent show = null, dismiss = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getAction().endsWith("SHOW")) show = i; else dismiss = i;
        }
        // Sending the saved show intent directly plays the alarm firing, without advancing the
        // clock.
        app.sendBroadcast(show);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = awaitNotification(31);
        assertNotNull(n);
        // the message kept for the alarm still opens its activity when clicked
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The dismiss intent must then remove notification 31.
        app.sendBroadcast(dismiss);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(31));
    }

    @Test
    public void aMessageIsShownOnlyInsideItsTimeWindow() throws Exception {
        // now is in the same offset form as above. Message 34 started a minute ago with no end,
        // and message 35 ended a minute ago with no start.
        long now = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        deliver("{\"protocolVersion\":1,\"id\":34,\"title\":\"Started\",\"action\":3,\"startShowTime\":" + (now - 60000) + "}");
        deliver("{\"protocolVersion\":1,\"id\":35,\"title\":\"Ended\",\"action\":3,\"endShowTime\":" + (now - 60000) + "}");
        assertNotNull(awaitNotification(34));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(35));
    }

    @Test
    public void aParcelledSilentMessageStillStartsItsServiceAndBroadcast() throws Exception {
        // MessageFactory builds the Message straight from JSON without delivery. Its action 4
        // carries both a service and a broadcast.
        Message msg = MessageFactory.message(app, new JSONObject("{\"protocolVersion\":1,\"id\":36,\"action\":4,"
                + "\"service\":{\"action\":\"com.example.SyncService\"},\"broadcast\":{\"action\":\"com.example.SYNC\"}}"));
        // the timed show's intent as another process hands it over
        Parcel p = Parcel.obtain();
        new Intent(PushInternalBroadcastReceiver.ACTION_SPECIFIC_TIME_SHOW)
                .putExtra(PushInternalBroadcastReceiver.EXTRA_MESSAGE, msg).writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(p);
        // Unparcelling the Message extra needs a class loader that can find Message.
        delivered.setExtrasClassLoader(Message.class.getClassLoader());
        new PushInternalBroadcastReceiver().onReceive(app, delivered);
        boolean sent = false;
        for (int i = 0; i < 50 && !sent; i++, Thread.sleep(100)) {
            // Polls about 5 seconds for a com.example.SYNC broadcast, copying the broadcast list
            // before each scan.
            for (Intent b : new ArrayList<>(shadowOf(app).getBroadcastIntents())) sent |= "com.example.SYNC".equals(b.getAction());
        }
        assertTrue(sent);
        assertEquals("com.example.SyncService", shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theTokenRegistersWhenThePlatformRefusesTheSubscriberId() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // from Android 10 an app without privileged permission is refused it all the same
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Robolectric.buildService(FirebaseInstanceIdServiceWrapper.class).create().get().onTokenRefresh();
        assertTrue(received(PushEndpoints.REGISTRATION, "\"appId\":\"" + APP_ID + "\""));
    }

    @Test
    public void equalCollectorReportsAreOneInASet() {
        PushMsgEntity a = new PushMsgEntity.Builder().pushId("7").messageResult("40").build();
        PushMsgEntity b = new PushMsgEntity.Builder().pushId("7").messageResult("40").build();
        // Two entities with the same push id and result must be equal and hash alike, so the set
        // keeps one.
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    @Test
    public void clicksOpenTheMessagesTargetAndAreReported() throws Exception {
        // The assertions below expect action 2 to open a browser, action 2 with nonWifiConfirm to
        // ask first through DataConsumptionActivity, and action 5 to open WebActivity.
        deliver("{\"protocolVersion\":1,\"id\":41,\"title\":\"Site\",\"action\":2,\"url\":\"www.example.com/a\"}");
        deliver("{\"protocolVersion\":1,\"id\":42,\"title\":\"Metered\",\"action\":2,\"nonWifiConfirm\":true,\"url\":\"https://example.com/b\"}");
        deliver("{\"protocolVersion\":1,\"id\":43,\"title\":\"Page\",\"action\":5,\"url\":\"https://example.com/c\"}");
        // Clicks go in id order 41, 42, 43, so the starts read below come back as 43, 42, 41.
        for (int id = 41; id <= 43; id++) awaitNotification(id).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // the most recent first
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/c", web.getStringExtra("url"));
        // WebActivity must show the message title in its action bar.
        assertEquals("Page", Robolectric.buildActivity(WebActivity.class, web).setup().get().getActionBar().getTitle().toString());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DataConsumptionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("https://example.com/b", ask.getStringExtra("url"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/a", browser.getDataString());
        // Only the WebActivity click is checked for a result 50 report.
        assertTrue(received(PushEndpoints.COLLECTOR, "\"name\":\"push_id\",\"value\":\"43\"", result("50")));
    }

    @Test
    public void aLocaleChangeIsReportedAndReRegistersTheTokenOnce() throws Exception {
        // a fresh process: the app's PushLifecycleHandler starts the library with the first activity
        ReflectionHelpers.setStaticField(PushLifecycleHandler.class, "sStarted", false);
        Robolectric.buildActivity(WebActivity.class).setup();
        TimeZone tz = TimeZone.getDefault();
        // noon, local time: the report is sent at once
        int hour = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY);
        // Shifts the default zone by (12 - UTC hour) hours. For example, a UTC hour of 15 gives -3
        // hours, so local time is in the noon hour.
        TimeZone.setDefault(new SimpleTimeZone((12 - hour) * 3600000, "noon"));
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            // The locale change must produce a t_device_activity report with value 30 and a
            // registration body that carries a language field.
            assertTrue(received(PushEndpoints.COLLECTOR, "t_device_activity", "\"value\":\"30\""));
            assertTrue(received(PushEndpoints.REGISTRATION, "\"appId\":\"" + APP_ID + "\"", "\"language\""));
            // After a second's wait there must still be exactly one registration, so the change
            // may not register twice.
            Thread.sleep(1000);
            assertEquals(1, StandInServer.received(PushEndpoints.REGISTRATION).size());
        } finally {
            // The default zone is shared by the whole process, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(tz);
        }
    }

    @Test
    public void logsAndSettingsReachTheServer() throws Exception {
        // The exception's class name and message must both appear in the body sent to the SDK log
        // path.
        LogService.LogReport.record(app, -1, "sdklog", 101, new IOException("socket closed"));
        runLogService();
        assertTrue(received(PushEndpoints.SDK_LOG, "\"type\":\"sdklog\"", "socket closed", "java.io.IOException"));
        // a later plain report keeps its own path and app id
        LogService.LogReport.record(app, 51, "show", 0);
        runLogService();
        // The plain report must go to the LOG path with messageId 51 and the app id.
        assertTrue(received(PushEndpoints.LOG, "\"type\":\"show\"", "\"messageId\":51", "\"appId\":\"" + APP_ID + "\""));

        PushSettingsEntity.Builder on = new PushSettingsEntity.Builder().token("t0k3n").appId(APP_ID).allowed(true);
        // With a token and appId set, pushSettings must return true and its body must reach
        // SETTING. The same call without them must return false.
        assertTrue(NetworkManager.getInstance().pushSettings(on.extra(app).build()));
        assertTrue(received(PushEndpoints.SETTING, "\"token\":\"t0k3n\"", "\"allowed\":true"));
        assertFalse(NetworkManager.getInstance().pushSettings(new PushSettingsEntity.Builder().allowed(true).extra(app).build()));
    }
}
