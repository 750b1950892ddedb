/*
 * Drives the rating popup inside a Robolectric activity. Each button test shows the popup, clicks
 * one button and checks that the popup closed. It then reads the activity that was started and the
 * flags written to the feedback_data preferences. The last test shows the popup again while the
 * previous dismissal is still running and counts the decor view's children, so that exactly one
 * dimming mask exists while shown and none after.
 */
package com.ralsalia.soundrecorder.popWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.ralsalia.soundrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The rating popup's three buttons: the page each opens and the flags it remembers (RecordingFileListTest: when it shows again); its dimming mask. */
@RunWith(RobolectricTestRunner.class)
public class RatePopWindowTest {
    /**
     * A fully set-up activity, so its window and decor view exist to anchor showAtLocation and to
     * count children on.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Mode 0 is MODE_PRIVATE; the file name must match the one the popup writes, or every flag
     * read here falls back to its default and the checks fail.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("feedback_data", 0);

    private RatePopWindow click(int id) {
        RatePopWindow w = new RatePopWindow(host);
        w.showAtLocation(host.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Runs the queued main-thread work so the popup is really showing before its button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.isShowing());
        View b = w.getContentView().findViewById(id);
        b.performClick();
        // Lets the click handler and the dismissal finish before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(w.isShowing());
        return w;
    }

    @Test
    public void fiveStarsOpensTheStorePageAndRemembersIt() {
        click(R.id.star_btn);
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + host.getPackageName()));
        assertTrue(prefs.getBoolean("is_star_praised", false));
    }

    @Test
    public void feedbackOpensFeedbackActivityAndRemembersTheVersion() throws Exception {
        click(R.id.feed_btn);
        // The feedback start is looked for on the application's shadow, while the store page is
        // looked for on the host activity's shadow.
        Intent feedback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.ralsadex.settings.feedback.FeedbackActivity", feedback.getComponent().getClassName());
        assertTrue(prefs.getBoolean("is_complained", false));
        // The stored version must equal the installed package's versionCode; -1 as the default
        // makes a missing key fail.
        assertEquals(host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionCode,
                prefs.getInt("last_version_code", -1));
    }

    @Test
    public void closeRemembersTheTime() {
        long before = System.currentTimeMillis();
        click(R.id.close_btn);
        assertTrue(prefs.getBoolean("is_cancled", false));
        // The stored time must be no earlier than the moment just before the click.
        assertTrue(prefs.getLong("last_cancle_time", 0) >= before);
    }

    @Test
    public void showingAgainDuringTheFadeOutLeavesNoMaskBehind() {
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        // Baseline count; the mask is measured as children added on top of it.
        int children = decor.getChildCount();
        RatePopWindow w = new RatePopWindow(host);
        w.showAtLocation(decor, Gravity.CENTER, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        w.dismiss();
        // Showing again right after dismiss, before the looper has run the fade-out, is the case
        // where a second mask could be left behind.
        w.showAtLocation(decor, Gravity.CENTER, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one extra child while shown means the earlier mask was removed or reused, not
        // stacked.
        assertEquals(children + 1, decor.getChildCount());
        w.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(children, decor.getChildCount());
    }
}
