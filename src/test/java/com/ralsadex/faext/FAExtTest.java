/*
 * Robolectric tests for FAExt's consent gating and its activity reports. They watch two outlets.
 * The first is the statistics agent's private eventOffsets list, read by reflection, for events
 * logged through FAExt. The second is the bodies StandInServer keeps for the collector path, for
 * t_device_activity reports. setUp empties what the server has received, so collector counts start
 * fresh in each test. Agent counts are always compared with a reading taken earlier in the same
 * test, because the agent singleton keeps its list across tests.
 */
package com.ralsadex.faext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.ralsadex.mibc.PushLifecycleHandler;
import com.ralsadex.mibc.library.view.PushInternalBroadcastReceiver;
import com.ralsadex.statisticsdk.agent.StatisticAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.PushEndpoints;
import standin.StandInServer;

/** Consent-gated events handed to the statistics SDK, and the push library's activity reports. */
@RunWith(RobolectricTestRunner.class)
public class FAExtTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.RECEIVED.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /** The events the statistics agent has taken in so far. */
    private static int agentEvents() throws Exception {
        // eventOffsets is private, so its size is read by reflection and used as the number of
        // events the agent has taken in.
        Field f = StatisticAgent.class.getDeclaredField("eventOffsets");
        f.setAccessible(true);
        return ((List<?>) f.get(StatisticAgent.getInstance())).size();
    }

    private static int awaitAgentEvents(int atLeast) throws Exception {
        // Polls every 100 ms for at most 50 rounds, about 5 seconds, because the count may grow
        // after logEvent returns. It returns the count even when the target is not reached, so the
        // caller's assertEquals reports the real number.
        for (int i = 0; i < 50 && agentEvents() < atLeast; i++) Thread.sleep(100);
        return agentEvents();
    }

    private static long activityReports() {
        // The received list is copied before it is streamed, so bodies arriving from other
        // requests during the count cannot disturb the iteration.
        return new ArrayList<>(StandInServer.received(PushEndpoints.COLLECTOR)).stream().filter(b -> b.contains("t_device_activity")).count();
    }

    @Test
    public void eventsReachTheStatisticsSdkOnlyAfterTheUserAgrees() throws Exception {
        // With no answer saved yet, checkCollectOn leaves collection off, so the logged event must
        // leave the agent count unchanged after a 300 ms wait.
        FAExt.checkCollectOn(app);
        Bundle params = new Bundle();
        params.putString("content_type", "count");
        int before = agentEvents();
        FAExt.getInstance(app).logEvent("record_start", params);
        Thread.sleep(300);
        assertEquals(before, agentEvents());

        // asked once, at the first launch
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        FAExt.checkCollectOnWhenLaunch(main);
        // Called twice so the test can check that the consent screen starts only once: the second
        // getNextStartedActivity must return null.
        FAExt.checkCollectOnWhenLaunch(main);
        assertEquals(InformedConsentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());

        InformedConsentActivity consent = Robolectric.buildActivity(InformedConsentActivity.class).setup().get();
        assertEquals(app.getString(com.ralsadex.mibc.library.R.string.faext_consent_title), consent.getActionBar().getTitle().toString());
        ViewGroup buttons = (ViewGroup) ((ViewGroup) consent.findViewById(android.R.id.content)).getChildAt(0);
        // The content view's first child holds the buttons. Clicking the one at index 1 must
        // finish the activity and let the next event reach the agent.
        buttons.getChildAt(1).performClick();
        assertTrue(consent.isFinishing());
        FAExt.getInstance(app).logEvent("record_start", params);
        assertEquals(before + 1, awaitAgentEvents(before + 1));
    }

    @Test
    public void aDateChangeReAppliesTheSavedAnswerThroughTheReceiverTheLibraryRegisters() throws Exception {
        // a fresh process: the app's PushLifecycleHandler starts the library with the first activity
        Field started = PushLifecycleHandler.class.getDeclaredField("sStarted");
        started.setAccessible(true);
        // Clearing the static flag makes PushLifecycleHandler start the library again when the
        // activity below is set up.
        started.setBoolean(null, false);
        Robolectric.buildActivity(Activity.class).setup();
        // from API 26 the system hands DATE_CHANGED to no receiver of the manifest
        Intent dateChanged = new Intent(Intent.ACTION_DATE_CHANGED);
        // Every PushInternalBroadcastReceiver found for DATE_CHANGED is unregistered, so the
        // broadcast below has to be handled by another receiver the library registered.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(dateChanged)) {
            if (r instanceof PushInternalBroadcastReceiver) app.unregisterReceiver(r);
        }
        FAExt.checkCollectOn(app);
        // checkCollectOn has just run with no answer, so collection is off. The agreed answer is
        // then written straight to the preferences with commit, bypassing FAExt, so only the
        // date-change handling can turn collection on.
        app.getSharedPreferences(FAExt.PREFS, Context.MODE_PRIVATE).edit().putBoolean(FAExt.KEY_COLLECT_ON, true).commit();
        int before = agentEvents();
        app.sendBroadcast(dateChanged);
        // Idling the main looper runs the receiver before the event is logged.
        shadowOf(Looper.getMainLooper()).idle();
        FAExt.getInstance(app).logEvent("record_start", null);
        assertEquals(before + 1, awaitAgentEvents(before + 1));
    }

    @Test
    public void activityReportsAreQueuedOfflineSentLaterAndCounted() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both mobile and Wi-Fi are marked disconnected, so the report from checkActionTimes
            // must be kept under KEY_ACTION_REPORT_CONTEXT in the default preferences.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        FAExt.checkActionTimes(app);
        assertTrue(sp.getString("KEY_ACTION_REPORT_CONTEXT", "").contains("t_device_activity"));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        FAExt.checkActionTimes(app);
        // Once Wi-Fi is connected, the second call must deliver both the queued report and the new
        // one: two collector bodies and a stored count of 2.
        for (int i = 0; i < 50 && activityReports() < 2; i++) Thread.sleep(100);
        assertEquals(2, activityReports());
        assertEquals(2, sp.getInt("KEY_ACTION_REPORT_TIMES", 0));

        // no more than 100 reports until the library starts again
        sp.edit().putInt("KEY_ACTION_REPORT_TIMES", 100).apply();
        FAExt.checkActionTimes(app);
        Thread.sleep(500);
        assertEquals(2, activityReports());
    }
}
