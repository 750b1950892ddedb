/*
 * Drives the first-run guide through Robolectric and checks both ways out of it. Next moves the
 * pager to its second page, where the same button becomes Enter. Enter or Skip then clears the
 * first-run flag kept by SettingsUtil, starts MainActivity and finishes the guide.
 */
package com.ralsalia.android.tctgamerecorder.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ralsalia.android.tctgamerecorder.MainActivity;
import com.ralsalia.android.tctgamerecorder.R;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void nextThenEnterOrSkipEndTheFirstRunAndOpenTheRecorder() {
        GuideActivity g = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = g.findViewById(R.id.guide_view_pager);
        TextView next = g.findViewById(R.id.id_next);
        next.performClick();
        // The page change is posted to the main looper, so the looper is run before the page index
        // and button label are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(g.getString(R.string.guide_button_enter), next.getText().toString());
        // Reaching the last page leaves the first-run flag set; only leaving the guide clears it.
        assertTrue(SettingsUtil.isFirstTimeRun(g));

        next.performClick();
        assertFalse(SettingsUtil.isFirstTimeRun(g));
        assertEquals(MainActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        assertTrue(g.isFinishing());

        // The flag is set again so that the second guide starts as a first run, and Skip is
        // checked from that same state.
        SettingsUtil.setFirstTimeRun(g, true);
        GuideActivity s = Robolectric.buildActivity(GuideActivity.class).setup().get();
        s.findViewById(R.id.id_skip).performClick();
        assertFalse(SettingsUtil.isFirstTimeRun(s));
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
