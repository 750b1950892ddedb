/*
 * Checks that the quick settings tile follows whether a RecordService instance exists. With none,
 * the tile is inactive and a click starts MainActivity. Once one is created, the tile is active,
 * and a click stops that service and turns the tile inactive straight away.
 */
package com.ralsalia.android.tctgamerecorder.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.service.quicksettings.Tile;

import com.ralsalia.android.tctgamerecorder.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsServiceTest {

    @Test
    public void tileShowsWhetherTheRecorderRunsAndStartsOrStopsIt() {
        QuickSettingsService tile = Robolectric.buildService(QuickSettingsService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Only create is called on the recorder service, and that is enough for the next
        // onStartListening to show the tile as active.
        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class).create();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(RecordService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The recorder service built for this test is torn down at the end.
        recorder.destroy();
    }
}
