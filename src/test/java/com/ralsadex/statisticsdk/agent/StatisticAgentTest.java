/*
 * Drives StatisticAgent through its message handler: send posts a message, then idles the looper
 * of the thread named "statisticHandler" so the work is done before any assertion. Sessions, pages
 * and events are stored as day files under files/log through StatisticsFileStore, with update
 * events kept apart. A resume that finds a report due uploads to StandInServer and clears what was
 * sent. setUp connects wifi, sets the session timeout to zero and clears the agent, and received()
 * counts only requests made since setUp.
 */
package com.ralsadex.statisticsdk.agent;

import static com.ralsadex.statisticsdk.agent.StatisticAgent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralsadex.statisticsdk.bean.EventItem;
import com.ralsadex.statisticsdk.flatdata.BatchRecord;
import com.ralsadex.statisticsdk.flatdata.history.HistoryReport;
import com.ralsadex.statisticsdk.util.ConfigUtil;
import com.ralsadex.statisticsdk.util.PreferenceUtils;
import com.ralsadex.statisticsdk.util.StatisticsFileStore;
import com.ralsadex.statisticsdk.util.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** Sessions, pages and events kept in files/log and uploaded to the (stand-in) statistics server. */
@RunWith(RobolectricTestRunner.class)
public class StatisticAgentTest {

    private Application app;
    private int before;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The server keeps requests from earlier tests, so this count marks where the current
        // test's requests begin.
        before = StandInServer.received("/").size();
        app = RuntimeEnvironment.getApplication();
        // the SDK is configured by the manifest's application (RecorderApplication's setup)
        network(ConnectivityManager.TYPE_WIFI);
        PreferenceUtils.saveLong(app, "sessionTimeout", 0); // every resume starts a session
        send(MSG_CLEAR, null); // the agent outlives the test app: drop what an earlier test left in it
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network's type decides whether uploads are attempted: on mobile nothing is
        // sent.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Only the handler thread's looper is idled, and the main looper is left alone.
     */
    private static void send(int what, Object obj) {
        StatisticAgent.getInstance().sendMessage(what, obj);
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if ("statisticHandler".equals(l.getThread().getName())) shadowOf(l).idle();
        }
    }

    /**
     * One resume, page and pause cycle, and with the zero timeout each one is stored as its own
     * session.
     */
    private void session(String page) {
        send(MSG_RESUME, app);
        send(MSG_PAGE_START, page);
        send(MSG_PAGE_END, page);
        send(MSG_PAUSE, app);
    }

    /** The reports the stand-in server took during this test. */
    private List<String> received() {
        List<String> all = StandInServer.received("/");
        // A view of the list from the snapshot taken in setUp onward.
        return all.subList(before, all.size());
    }

    private void reportDue() {
        // Moving the last report time eight days back makes the next resume find a report due.
        AgentConfig.setLastReportTime(app, System.currentTimeMillis() - 8 * Unit.DAY.millis);
    }

    private BatchRecord stored() {
        return StatisticsFileStore.getInstance().readStatistics(app);
    }

    private File dayFile(String prefix) {
        // Day files are named with a prefix, an underscore and STATISTICS_FILE, and today's prefix
        // comes from ConfigUtil.
        return new File(app.getFilesDir(), "log/" + prefix + "_" + StatisticsFileStore.STATISTICS_FILE);
    }

    @Test
    public void sessionPageAndEventsAreStoredThenUploadedAndCleared() throws Exception {
        send(MSG_RESUME, app);
        send(MSG_PAGE_START, "Main");
        // The map becomes the event's items, and the upload shows "hd" under the event's "i"
        // array.
        send(MSG_EVENT, new EventItem("rec_start", 3, (short) 1, Collections.singletonMap("q", "hd")));
        send(MSG_EVENT, new EventItem("rec_stop", 0, (short) 1, null));
        // Two identical update events are merged into one with a count of 2, stored apart from the
        // records.
        send(MSG_UPDATE, new EventItem("share", 0, (short) 2, null));
        send(MSG_UPDATE, new EventItem("share", 0, (short) 2, null));
        send(MSG_PAGE_END, "Main");
        send(MSG_PAUSE, app);

        BatchRecord batch = stored();
        assertEquals(1, batch.eventsLength());
        assertEquals("Main", batch.events(0).items(0).name());
        // The two records are rec_start and rec_stop, and the share updates are not among them.
        assertEquals(2, batch.recordsLength());
        assertEquals("rec_stop", batch.records(1).name());
        HistoryReport updates = StatisticsFileStore.getInstance().loadUpdateEvents(app);
        assertEquals(1, updates.eventsLength());
        assertEquals(2, updates.events(0).count());
        assertEquals(1, received().size()); // the first-install report only
        assertFalse(PreferenceUtils.getBooleanWithDefault(app, "firstInstall", true));

        reportDue();
        send(MSG_RESUME, app);
        assertEquals(2, received().size());
        JSONObject report = new JSONObject(received().get(1));
        assertTrue(report.getLong("date") > 0);
        JSONObject se = report.getJSONArray("se").getJSONObject(0);
        assertEquals("Main", se.getJSONArray("pg").getJSONObject(0).getString("n"));
        JSONArray ev = report.getJSONArray("ev");
        // Three events: the two records, then the merged share with n of 2.
        assertEquals(3, ev.length());
        assertEquals("rec_start", ev.getJSONObject(0).getString("c"));
        assertEquals("hd", ev.getJSONObject(0).getJSONArray("i").getJSONObject(0).getString("v"));
        assertEquals("share", ev.getJSONObject(2).getString("c"));
        assertEquals(2, ev.getJSONObject(2).getInt("n"));
        assertEquals("5f3a9c1e7b", report.getJSONObject("us").getString("k"));
        // After a successful upload both the stored batch and the update events are gone.
        assertNull(stored());
        assertNull(StatisticsFileStore.getInstance().loadUpdateEvents(app));
        send(MSG_PAUSE, app);
    }

    @Test
    public void unsentReportsStayForTheNextTry() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE); // wifi only
        session("A");
        reportDue();
        session("B");
        // Nothing is sent on mobile, not even the first-install report, so firstInstall stays
        // true.
        assertEquals(0, received().size());
        assertTrue(PreferenceUtils.getBooleanWithDefault(app, "firstInstall", true));

        network(ConnectivityManager.TYPE_WIFI);
        PreferenceUtils.saveString(app, "serverDomain", "https://statistics.backend.example:9"); // server down
        session("C");
        assertEquals(0, received().size());
        // Sessions A, B and C all stay stored after the failed tries.
        assertEquals(3, stored().eventsLength());

        // With serverDomain blank again, uploads reach StandInServer: the first-install report,
        // then one batch holding all three sessions.
        PreferenceUtils.saveString(app, "serverDomain", "");
        send(MSG_RESUME, app);
        assertEquals(2, received().size());
        assertEquals(3, new JSONObject(received().get(1)).getJSONArray("se").length());
        assertNull(stored());
        send(MSG_PAUSE, app);
    }

    @Test
    public void appExitClosesOpenPages() {
        send(MSG_RESUME, app);
        send(MSG_PAGE_START, "Open");
        send(MSG_ABORT, app);
        // An abort stores an end time for the page still open. It must not be the constant checked
        // below and must not be earlier than the start.
        long end = stored().events(0).items(0).endTime();
        assertNotEquals(-8099484176161439744L, end);
        assertTrue(end >= stored().events(0).items(0).startTime());
    }

    @Test
    public void theSaveAfterAnUploadHoldsOnlyNewData() throws Exception {
        session("SentPage");
        reportDue();
        session("NextPage"); // its resume uploads SentPage's batch
        assertEquals(2, received().size());
        // ISO_8859_1 maps each byte to one char, so the page names can be found in the binary
        // file.
        String saved = new String(Files.readAllBytes(dayFile(ConfigUtil.getStatisticsPrefix()).toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(saved.contains("NextPage"));
        assertFalse(saved.contains("SentPage"));
    }

    @Test
    public void anEmptyOlderFileDoesNotHoldBackTheOthers() throws Exception {
        session("Older");
        File today = dayFile(ConfigUtil.getStatisticsPrefix());
        assertTrue(dayFile("20200101").createNewFile()); // left empty by a failed save
        // Copies of today's file act as two older days with real data.
        Files.copy(today.toPath(), dayFile("20200102").toPath());
        Files.copy(today.toPath(), dayFile("20200103").toPath());
        assertTrue(dayFile("20200104").createNewFile());
        reportDue();
        send(MSG_RESUME, app); // flushes the older days, then sends today's
        // Four requests: the first-install report from the earlier session, the two older copies
        // and today's file, while the empty files add none.
        assertEquals(4, received().size());
        assertFalse(dayFile("20200102").exists());
        assertFalse(dayFile("20200103").exists());
        send(MSG_PAUSE, app);
    }
}
