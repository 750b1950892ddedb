/*
 * Drives FeedbackActivity, its rating dialog, its picture strip and HotQuestionsActivity the way
 * the app opens them, with StandInServer answering requests. SettingsEndpoints is shared state
 * that tests change: it holds the remote configuration values, the sign key the server checks and
 * the set of endpoints told to answer empty. The server starts once for the class, and the
 * hot-questions value is seeded before any test's application exists. setUp installs a report
 * listener that records every event into a list, and tearDown puts back whatever a test changed.
 * Tests that wait on the network poll with await, which runs main-looper work between checks.
 */
package com.ralsadex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.net.core.service.config.ServiceRemoteConfigInstance;
import com.ralsadex.settings.dialog.FeedbackRatingDialog;
import com.ralsadex.settings.feedback.FeedbackActivity;
import com.ralsadex.settings.feedback.HotQuestionsActivity;
import com.ralsadex.settings.report.ISettingsReport;
import com.ralsadex.settings.report.SettingsReportManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.SettingsEndpoints;
import standin.StandInServer;

/** The feedback screen, rating dialog and hot questions, as the app opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLibraryTest {
    /**
     * JUnit builds a new instance for each test, so app is that test's application and events
     * starts empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Remote configuration key for the hot questions. QUESTIONS is a JSON array of key/value
     * pairs, and the hot-questions test expects two groups, with the first key as a group's title
     * and its value as the child text.
     */
    private static final String HOT = "tct_google_hot_questions";
    private static final String QUESTIONS = "[{\"key\":\"Where are my recordings?\",\"value\":\"In the list.\"},{\"key\":\"Q2\",\"value\":\"A2\"}]";

    /** Before the app of each test starts, which fetches the remote configuration. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started and the value put in place before any test's application is
        // created, so the configuration fetch during the app's start already gets the two
        // questions.
        StandInServer.start();
        SettingsEndpoints.CONFIG.put(HOT, QUESTIONS);
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test so SettingInfoProvider reads and writes the preferences that the
        // contact field is filled from and saved to.
        LauncherSetting.init(app);
        // Each overload appends one string to events, and the two-string form joins its arguments
        // as "key=value". Assertions therefore look for strings such as
        // "launcher_settings_feedback_submit_success=menu".
        SettingsReportManager.getInstance().setSettingsReport(new ISettingsReport() {
            public void onEvent(String c, HashMap<String, String> item) { events.add(c); }
            public void onEvent(String key) { events.add(key); }
            public void onEvent(String key, String value) { events.add(key + "=" + value); }
        });
    }

    @After
    public void tearDown() {
        // The report manager is a singleton that outlives the test, so its listener is dropped
        // here.
        SettingsReportManager.getInstance().setSettingsReport(null);
        // Restores the sign key that the refused-feedback test replaces, so later submissions are
        // signed with a key the server accepts.
        SettingsEndpoints.signKey = "YOUR_FEEDBACK_SIGN_KEY";
        // EMPTY lists the endpoints that answer with an empty body, and it is cleared so the next
        // test gets normal answers.
        SettingsEndpoints.EMPTY.clear();
        // The hot-questions test blanks this value, so it is put back for the tests that follow.
        SettingsEndpoints.CONFIG.put(HOT, QUESTIONS);
    }

    /** Opened as the recorder opens it: ComponentName of the app's package, new task. */
    private FeedbackActivity open() {
        // The component is named by string in the app's own package, and the "source" extra of
        // "menu" reappears as the value of the success event. setup() takes the activity through
        // create, start and resume.
        Intent i = new Intent().setComponent(new ComponentName(app.getPackageName(),
                "com.ralsadex.settings.feedback.FeedbackActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("source", "menu");
        return Robolectric.buildActivity(FeedbackActivity.class, i).setup().get();
    }

    /**
     * Both fields are filled before the click because validation runs only when submit is pressed.
     */
    private static void submit(Activity a, String description, String contact) {
        ((EditText) a.findViewById(R.id.et_question_descript)).setText(description);
        ((EditText) a.findViewById(R.id.et_contact_way)).setText(contact);
        a.findViewById(R.id.feedback_title_submit).performClick();
    }

    /**
     * Checks done first, then fails once 15 seconds have passed. Otherwise it idles the main
     * looper so results posted from background threads are delivered, and sleeps 20 ms before
     * checking again.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void initReadiesThePreferencesThatPrefillTheContact() {
        // The contact is saved before the screen opens, so onCreate finds it and prefills the
        // contact field.
        SettingInfoProvider.setFeedbackContact("me@mail.example");
        FeedbackActivity a = open();
        assertEquals("me@mail.example", ((EditText) a.findViewById(R.id.et_contact_way)).getText().toString());
        assertEquals(text(R.string.setting_feedback_title), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // The back icon finishes the screen.
        a.findViewById(R.id.back_icon).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyDescriptionAndBadEmailShowTheirTipsAndSendNothing() {
        // The server is shared by the whole class, so its received list keeps requests from
        // earlier tests, and counts are compared with this snapshot.
        int before = StandInServer.received(SettingsEndpoints.FEEDBACK).size();
        FeedbackActivity a = open();
        // A description of spaces only is treated as empty.
        submit(a, "   ", "me@mail.example");
        assertEquals(text(R.string.setting_tip_empty_question_descript), ShadowToast.getTextOfLatestToast());
        submit(a, "It stops", "not-an-email");
        assertEquals(text(R.string.setting_tip_email_error), ShadowToast.getTextOfLatestToast());
        // A refused validation leaves submit enabled, so the user can correct the form and try
        // again.
        assertTrue(a.findViewById(R.id.feedback_title_submit).isEnabled());
        ((EditText) a.findViewById(R.id.et_question_descript)).setText(new String(new char[200]).replace('\0', 'x'));
        assertEquals(text(R.string.setting_tip_question_descript_too_much), ShadowToast.getTextOfLatestToast());
        // None of the three attempts reached the feedback endpoint.
        assertEquals(before, StandInServer.received(SettingsEndpoints.FEEDBACK).size());
    }

    @Test
    public void validFeedbackIsSignedSentAndClosesTheScreen() throws Exception {
        int before = StandInServer.received(SettingsEndpoints.FEEDBACK).size();
        FeedbackActivity a = open();
        // The spinner opens a dialog with a list, and clicking position 1 picks the second issue
        // type, which the form later carries as feedback_types[1].
        a.findViewById(R.id.spinner).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        submit(a, "Recording stops after a call", "me@mail.example");
        // Both the finish and the toast come only after the server answers, so the test waits for
        // both.
        await(() -> a.isFinishing() && ShadowToast.shownToastCount() > 0);

        List<String> got = StandInServer.received(SettingsEndpoints.FEEDBACK);
        assertEquals(before + 1, got.size());
        // SettingsEndpoints.form parses the last request body into its form fields.
        Map<String, String> f = SettingsEndpoints.form(got.get(got.size() - 1));
        assertEquals("Recording stops after a call", f.get("description"));
        assertEquals("me@mail.example", f.get("contact"));
        assertEquals(app.getResources().getStringArray(R.array.feedback_types)[1], f.get("issueType"));
        // The timestamp is in seconds, so it is compared with the clock divided by 1000, with 60
        // seconds of slack.
        assertTrue(Math.abs(Long.parseLong(f.get("timestamp")) - System.currentTimeMillis() / 1000) < 60);
        assertEquals(text(R.string.setting_thx_feedback), ShadowToast.getTextOfLatestToast());
        assertTrue(events.contains("launcher_settings_feedback_submit_success=menu"));
        // A successful send saves the contact it used.
        assertEquals("me@mail.example", SettingInfoProvider.getFeedbackContact());
    }

    @Test
    public void refusedFeedbackShowsOneFailureToastAndEnablesTheForm() throws Exception {
        // The server now checks a key that differs from the app's, so the signature is refused.
        SettingsEndpoints.signKey = "a key the app does not have";
        FeedbackActivity a = open();
        submit(a, "Playback is silent", "me@mail.example");
        // While the request is in flight, the description field is disabled.
        assertFalse(a.findViewById(R.id.et_question_descript).isEnabled());
        await(() -> a.findViewById(R.id.feedback_title_submit).isEnabled());
        // Waiting another 300 ms and idling again gives any second toast time to appear, so the
        // count of exactly one toast means something.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(text(R.string.setting_http_request_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.et_question_descript).isEnabled());
        assertFalse(a.isFinishing());
    }

    @Test
    public void emptyAnswersSendWithDeviceTimeOrShowTheFailure() throws Exception {
        int before = StandInServer.received(SettingsEndpoints.FEEDBACK).size();
        // The timestamp endpoint answers empty, yet the feedback is still sent and the screen
        // closes.
        SettingsEndpoints.EMPTY.add(SettingsEndpoints.TIMESTAMP);
        FeedbackActivity a = open();
        submit(a, "Recording stops after a call", "me@mail.example");
        await(a::isFinishing);
        assertEquals(before + 1, StandInServer.received(SettingsEndpoints.FEEDBACK).size());

        // The feedback endpoint now also answers empty, with the timestamp one still empty, and
        // this case is reported as a failed request with the form left open.
        SettingsEndpoints.EMPTY.add(SettingsEndpoints.FEEDBACK);
        FeedbackActivity b = open();
        submit(b, "Playback is silent", "me@mail.example");
        await(() -> b.findViewById(R.id.feedback_title_submit).isEnabled());
        assertEquals(text(R.string.setting_http_request_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
    }

    @Test
    public void fiveStarsOpenTheRatingDialogWhoseOkOpensTheStore() {
        FeedbackActivity a = open();
        RatingBar bar = a.findViewById(R.id.rating_bar);
        // Setting five stars opens the dialog at once, without a submit.
        bar.setRating(5f);
        FeedbackRatingDialog d = (FeedbackRatingDialog) ShadowDialog.getLatestDialog();
        // The dialog can be dismissed by touching outside it.
        assertTrue(d.isShowing() && shadowOf(d).isCancelableOnTouchOutside());
        d.findViewById(R.id.close).performClick();
        assertFalse(d.isShowing());

        // Passing through a lower rating makes the next five stars a change again and records the
        // below-four event that is asserted later.
        bar.setRating(3f);
        bar.setRating(5f);
        d = (FeedbackRatingDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.ok).performClick();
        // With nothing resolving the market intent, OK opens the store page on the web.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()), store.getData());
        // Pressing OK stores is_ratepop_show as true in the Common_data preferences.
        assertTrue(app.getSharedPreferences("Common_data", 0).getBoolean("is_ratepop_show", false));
        assertFalse(d.isShowing());
        assertTrue(events.contains("feedback_rating_stars_less_four") && events.contains("feedback_rating_five_stars"));

        // with the store app present, the market link goes to it
        ResolveInfo play = new ResolveInfo();
        // The ResolveInfo registered for the market intent makes the package manager find the
        // store app, so OK starts that intent aimed at its package.
        play.activityInfo = new ActivityInfo();
        play.activityInfo.packageName = "com.android.vending";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())).setPackage("com.android.vending");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, play);
        bar.setRating(4f);
        bar.setRating(5f);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(market.getData(), store.getData());
    }

    @Test
    public void picturesAreChosenPreviewedOpenedAndRemoved() throws Exception {
        // The storage permission is granted up front so the add view starts the picker without
        // asking.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeedbackActivity a = open();
        com.ralsadex.settings.feedback.FeedbackPictureView pics = a.findViewById(R.id.pic_view);
        // An empty file is enough, because only its Uri is passed around.
        File png = new File(app.getCacheDir(), "shot.png");
        png.createNewFile();
        // Each round clicks add, takes the GET_CONTENT intent started for a result and hands back
        // the file's Uri as an OK result.
        for (int n = 0; n < 2; n++) {
            pics.getAddView().performClick();
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        }
        // Three children means two previews plus the add view, and with two pictures the add view
        // becomes invisible.
        assertEquals(3, pics.getChildCount());
        assertEquals(View.INVISIBLE, pics.getAddView().getVisibility());
        // Tapping a preview opens a viewer on the picture's Uri.
        pics.getChildAt(0).findViewById(R.id.preview_image).performClick();
        assertEquals(Uri.fromFile(png), shadowOf(app).getNextStartedActivity().getData());
        // Closing a preview removes it, and the add view becomes visible again.
        pics.getChildAt(0).findViewById(R.id.close).performClick();
        assertEquals(2, pics.getChildCount());
        assertEquals(View.VISIBLE, pics.getAddView().getVisibility());
    }

    @Test
    public void hotQuestionsShowTheConfiguredQuestionsOnTheFirstOpening() throws Exception {
        // the app's start has fetched the values: no screen asked for them
        await(() -> {
            // The static field is read by reflection so the wait looks at the instance the start
            // created without making one itself. "[]" is taken to mean the fetch has not arrived
            // yet.
            ServiceRemoteConfigInstance config = ReflectionHelpers.getStaticField(ServiceRemoteConfigInstance.class, "sInstance");
            return config != null && !"[]".equals(config.getString(HOT));
        });
        // Passing null as the convert view makes the adapter inflate fresh group and child views
        // to read their text.
        ActivityController<HotQuestionsActivity> c = Robolectric.buildActivity(HotQuestionsActivity.class).setup();
        ExpandableListView list = c.get().findViewById(R.id.expand_list_view);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Where are my recordings?", ((TextView) group.findViewById(R.id.tv_question)).getText().toString());
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("In the list.", ((TextView) child.findViewById(R.id.expand_item_tv)).getText().toString());

        // a blank value, as the next start fetches it, opens an empty list
        ServiceRemoteConfigInstance config = ServiceRemoteConfigInstance.getInstance(app);
        // With the value blanked on the server and fetched again, a newly opened screen shows zero
        // groups.
        SettingsEndpoints.CONFIG.put(HOT, "");
        config.refresh(app);
        await(() -> "".equals(config.getString(HOT)));
        list = Robolectric.buildActivity(HotQuestionsActivity.class).setup().get().findViewById(R.id.expand_list_view);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }
}
