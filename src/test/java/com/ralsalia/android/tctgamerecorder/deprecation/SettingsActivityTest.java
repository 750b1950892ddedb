package com.ralsalia.android.tctgamerecorder.deprecation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Spinner;

import com.ralsalia.android.tctgamerecorder.R;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static Spinner spinner(SettingsActivity a, int row) {
        return (Spinner) a.findViewById(row).findViewById(R.id.pre_spinner);
    }

    @Test
    public void choicesAreKeptAndTheRecorderCanCloseTheScreen() {
        SettingsActivity.setMainHandler(new Handler(Looper.getMainLooper()));
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        spinner(a, R.id.settings_video_layout).setSelection(1);
        spinner(a, R.id.settings_mute_layout).setSelection(1);
        spinner(a, R.id.settings_countdown_layout).setSelection(2);
        a.findViewById(R.id.settings_camera_layout).findViewById(R.id.pre_checkbox).performClick();
        a.findViewById(R.id.settings_shortcut_layout).findViewById(R.id.pre_checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SettingsUtil.getVideoSetting(a));
        assertEquals(1, SettingsUtil.getSoundResource(a));
        assertEquals(2, SettingsUtil.getCountDown(a));
        assertTrue(SettingsUtil.usingFrontCamera(a));
        assertFalse(SettingsUtil.isShortcutEnabled(a));

        a.sendBroadcast(new Intent("com.ralsalia.android.tctgamerecorder.action").putExtra("command", "finish_activity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
