/*
 * Checks that analytics from three sources end up in the statistics SDK's file store: UmengApi
 * events sent between onResume and onPause, an event sent through SettingsReportManager, and the
 * event SecularService reports when started. The store is read back by polling, because the test
 * does not wait on any write.
 */
package com.ralsalia.soundrecorder.umengUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralsadex.settings.report.SettingsReportManager;
import com.ralsadex.statisticsdk.flatdata.BatchRecord;
import com.ralsadex.statisticsdk.util.StatisticsFileStore;
import com.ralsalia.soundrecorder.SecularService;
import com.ralsalia.soundrecorder.SoundRecorderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's analytics reach the statistics SDK: UmengApi's events, the settings library's sink and the daily background event. */
@RunWith(RobolectricTestRunner.class)
public class UmengApiTest {

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and stops at the first read that yields
     * any records, so all expected events must be in that one batch.
     */
    private static List<String> storedEvents(Application app) throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100 && names.isEmpty(); i++) {
            Thread.sleep(50);
            BatchRecord batch = StatisticsFileStore.getInstance().readStatistics(app);
            for (int j = 0; batch != null && j < batch.recordsLength(); j++) {
                names.add(batch.records(j).name());
            }
        }
        return names;
    }

    @Test
    public void eventsOfAppSettingsAndBackgroundServiceAreStoredBySdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms Robolectric created the app's own Application class rather than a plain one.
        assertTrue(app instanceof SoundRecorderApplication);
        UmengApi.onResume(app);
        UmengApi.onEvent("soundrecorder_launch_num");
        SettingsReportManager.getInstance().onEvent("feedback_rating_five_stars");
        ServiceController<SecularService> secular = Robolectric.buildService(SecularService.class).create();
        // Two start commands on one service instance; the frequency check below requires that they
        // produce a single background event, not two.
        secular.startCommand(0, 1);
        secular.startCommand(0, 2);
        UmengApi.onPause(app);

        List<String> names = storedEvents(app);
        // The list is passed as the failure message so a missing event shows what was stored
        // instead.
        assertTrue(names.toString(), names.contains("soundrecorder_launch_num"));
        assertTrue(names.toString(), names.contains("feedback_rating_five_stars"));
        assertEquals(names.toString(), 1, Collections.frequency(names, "soundrecorder_background_active_num"));
    }
}
