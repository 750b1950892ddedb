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

import com.ralsalia.soundrecorder.R;
import com.ralsalia.soundrecorder.utils.FeedbackUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rating popup's three buttons: the page each opens and the flags that decide when it shows again. */
@RunWith(RobolectricTestRunner.class)
public class RatePopWindowTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("feedback_data", 0);

    private RatePopWindow click(int id) {
        RatePopWindow w = new RatePopWindow(host);
        w.showAtLocation(host.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.isShowing());
        View b = w.getContentView().findViewById(id);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(w.isShowing());
        return w;
    }

    @Test
    public void fiveStarsOpensTheStorePageAndNeverAsksAgain() {
        assertTrue(FeedbackUtil.isPopWhindowLog());
        click(R.id.star_btn);
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + host.getPackageName()));
        assertTrue(prefs.getBoolean("is_star_praised", false));
        assertFalse(FeedbackUtil.isPopWhindowLog());
    }

    @Test
    public void feedbackOpensFeedbackActivityAndRemembersTheVersion() {
        click(R.id.feed_btn);
        Intent feedback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.ralsadex.settings.feedback.FeedbackActivity", feedback.getComponent().getClassName());
        assertTrue(prefs.getBoolean("is_complained", false));
        assertEquals(FeedbackUtil.getVersionCode(host), prefs.getInt("last_version_code", -1));
        assertFalse(FeedbackUtil.isPopWhindowLog());
    }

    @Test
    public void closeRemembersTheTimeAndHoldsThePopupBack() {
        long before = System.currentTimeMillis();
        click(R.id.close_btn);
        assertTrue(prefs.getBoolean("is_cancled", false));
        assertTrue(prefs.getLong("last_cancle_time", 0) >= before);
        assertFalse(FeedbackUtil.isPopWhindowLog());
        prefs.edit().putLong("last_cancle_time", before - 8L * 24 * 3600 * 1000).commit();
        assertTrue(FeedbackUtil.isPopWhindowLog());
    }
}
