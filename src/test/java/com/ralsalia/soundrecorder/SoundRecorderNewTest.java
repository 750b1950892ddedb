/*
 * Drives the recorder screens under Robolectric against one real service instance. setUp registers
 * the media provider, binds SoundRecorderService to a created instance and makes AsyncTasks run
 * inline, so a click's background work is done when the click returns. Tests launch a screen
 * through start, which grants the audio and storage permissions first. They then click buttons and
 * advance the paused main looper by set amounts, so recorded time, timer text and marks follow the
 * simulated clock exactly. They check the service's state number, screen texts, toasts, started
 * intents, and the files and media rows a save leaves.
 */
package com.ralsalia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.ralsalia.soundrecorder.helper.ExtraDataHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The recorder screen as the app runs it: permissions, record/pause/stop/save, Back, recording for another app. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecorderNewTest {
    private Application app;
    private SoundRecorderService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        service = Robolectric.buildService(SoundRecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundRecorderService.class), service.onBind(null));
        // Each AsyncTask runs on the calling thread, so save and query tasks finish inside
        // performClick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private SoundRecorderNew launch(Intent intent) {
        // Only the activity is kept; tests that need a configuration change call start for the
        // controller.
        return start(SoundRecorderNew.class, intent).get();
    }

    /** With the recording permissions granted, starts the screen as the system does. */
    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup runs create, start, postCreate, resume and visible; the idle(0) after it runs what
        // those steps posted to the main looper.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        idle(0);
        return c;
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task due by then;
        // 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent startedActivity(Activity a, Class<?> cls) {
        Intent i;
        // Consumes the started-activity queue until an intent for cls appears, so intents skipped
        // here are gone for later calls; null when none match.
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private static AlertDialog renameDialog(AppCompatActivity activity) {
        // Expects the rename DialogFragment under this tag; when Stop has not shown it,
        // findFragmentByTag returns null and the call on it throws.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog_tag_rename")).getDialog();
    }

    /** Types the name into the rename dialog that Stop opened, and confirms it. */
    private static void confirmName(AppCompatActivity activity, String name) {
        AlertDialog dialog = renameDialog(activity);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        // The positive button runs the rename; idle(0) lets what the click posted run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** The device's microphone: Robolectric's MediaRecorder reports no amplitude of its own. */
    @Implements(MediaRecorder.class)
    public static class LoudMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            // Every poll reads 5000, which the TimeLine is expected to draw as 35.
            return 5000;
        }
    }

    private static File recordingDir() {
        // The folder Recordings also uses; tests count its entries to check whether anything was
        // saved.
        return new File(Environment.getExternalStorageDirectory(), "Recording");
    }

    @Test
    public void refusedPermissionOpensGrantScreenAndGrantedOneBindsTheService() {
        // Built without start, so no permission is granted and the screen requests them.
        ActivityController<SoundRecorderNew> c = Robolectric.buildActivity(SoundRecorderNew.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        SoundRecorderNew activity = c.get();
        Intent started;
        // Skips started services until SecularService; when the queue runs out,
        // getNextStartedService returns null and the dereference ends the test with an exception.
        while (!SecularService.class.getName().equals((started = shadowOf(app).getNextStartedService()).getComponent().getClassName())) {
        }
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Request code 1 with the first permission denied and the second granted: the screen opens
        // GrantPermissionActivity.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Intent grant = startedActivity(activity, GrantPermissionActivity.class);
        assertEquals(app.getString(R.string.grant_permission_text_soundrecorder_activity), grant.getStringExtra("key_permission_text"));

        // the grant screen: its text, "settings" opens the app's permission screen, "exit" closes the app
        GrantPermissionActivity gpa = Robolectric.buildActivity(GrantPermissionActivity.class, grant).setup().get();
        assertEquals(grant.getStringExtra("key_permission_text"), text(gpa, R.id.textview_content));
        gpa.findViewById(R.id.btn_settings).performClick();
        // Only the action of the started intent is checked, and the grant screen finishes after
        // starting it.
        assertEquals("android.intent.action.tct.MANAGE_PERMISSIONS", shadowOf(gpa).getNextStartedActivity().getAction());
        assertTrue(gpa.isFinishing());
        gpa = Robolectric.buildActivity(GrantPermissionActivity.class, grant).setup().get();
        gpa.findViewById(R.id.btn_exit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gpa).getResultCode());
        // Hands exit's RESULT_OK back to the recorder screen, which finishes.
        shadowOf(activity).receiveResult(grant, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());

        // A fresh screen; with both permissions granted in the system and in the result, it binds
        // and becomes the service's listener after idling.
        activity = Robolectric.buildActivity(SoundRecorderNew.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertTrue(service.isListener(activity));
    }

    @Test
    @Config(shadows = LoudMicrophone.class)
    public void recordPauseResumeMarkStopAndSaveUnderTypedName() throws Exception {
        SoundRecorderNew activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.recordButton).performClick();
        // State 2 goes with the record button's label turning to notes_pause.
        assertEquals(2, service.getCurrentState());
        assertEquals(app.getString(R.string.notes_pause), text(activity, R.id.record_btn_text));
        idle(1500);
        // the TimeLine's wave follows the recorder: 5000 is drawn as 35 at the current time
        List<Map<String, Float>> wave = ReflectionHelpers.getField(activity.findViewById(R.id.timeLine), "wave");
        assertEquals(35f, wave.get(wave.size() - 1).get("amplitude"), 0.01f);
        assertEquals(1500f, wave.get(wave.size() - 1).get("time"), 100f);
        // First mark at 1.5 s on the clock, stored as "00:00:01".
        activity.findViewById(R.id.editTextButton).performClick();
        activity.findViewById(R.id.editTextButton).performClick(); // under 1 s after the first: refused
        // Clock now at 3.2 s, shown truncated as 00:00:03.
        idle(1700);
        assertEquals("00:00:03", text(activity, R.id.timerView));
        // Key code 280 goes straight to onKeyDown with no KeyEvent; the screen answers with state
        // 3 and the notes_start label.
        activity.onKeyDown(280, null);
        assertEquals(3, service.getCurrentState());
        assertEquals(app.getString(R.string.notes_start), text(activity, R.id.record_btn_text));
        // A mark taken in state 3 lands at 3.2 s, "00:00:03", and disables the mark button.
        activity.findViewById(R.id.editTextButton).performClick();
        assertFalse(activity.findViewById(R.id.editTextButton).isEnabled());
        int waveSize = wave.size();
        // Five seconds in state 3 add nothing: progress stays at 3 s and the wave list keeps its
        // size.
        idle(5000);
        assertEquals(3, service.getCurrentProgressInSecond());
        assertEquals(waveSize, wave.size()); // no wave while paused
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(2, service.getCurrentState());
        // One more second: 1.5 + 1.7 + 1.0 = 4.2 s, the duration checked on the media row below.
        idle(1000);

        // The working file ends in ".m4a.tmp"; without it, what remains is the name the rename
        // dialog offers.
        String defaultName = new File(service.getCurrentFilePath()).getName().replace(".m4a.tmp", "");
        activity.findViewById(R.id.stopButton).performClick();
        idle(0);
        // Stop moves to state 3 and shows the rename dialog filled with that default name.
        assertEquals(3, service.getCurrentState());
        EditText name = renameDialog(activity).findViewById(android.R.id.edit);
        assertEquals(defaultName, name.getText().toString());
        confirmName(activity, "meeting");

        File saved = new File(recordingDir(), "meeting.m4a");
        assertTrue(saved.exists());
        assertEquals(1, service.getCurrentState());
        assertEquals("00:00:00", text(activity, R.id.timerView));
        // The marks are read back from extra data kept for the saved file's path, one per accepted
        // click, in order.
        JSONArray marks = ExtraDataHelper.readJSONArray(saved.getAbsolutePath());
        assertEquals(2, marks.length());
        assertEquals("00:00:01", marks.getJSONObject(0).getString("mark_time"));
        assertEquals("00:00:03", marks.getJSONObject(1).getString("mark_time"));
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration"}, "_data=?", new String[]{saved.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            // 4.2 s of recorded time, with 100 ms either way.
            assertEquals(4200, c.getLong(0), 100);
        }

        // the next recording starts without the saved one's marks; the taken name is refused
        activity.findViewById(R.id.recordButton).performClick();
        // 2.5 s is long enough to be saved, while 1 s is refused in
        // tooShortRecordingIsDiscardedAndBackOffersDiscard.
        idle(2500);
        activity.findViewById(R.id.stopButton).performClick();
        idle(0);
        confirmName(activity, "meeting");
        // A taken name shows error_file_exists and keeps state 3, so Stop is pressed again to
        // reopen the dialog.
        assertEquals(app.getString(R.string.error_file_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(3, service.getCurrentState());
        activity.findViewById(R.id.stopButton).performClick();
        idle(0);
        confirmName(activity, "second");
        // No marks: those of the first recording did not carry over.
        assertEquals(0, ExtraDataHelper.readJSONArray(new File(recordingDir(), "second.m4a").getAbsolutePath()).length());
    }

    @Test
    public void marksAndMarkButtonOutliveARotationWhileRecording() {
        ActivityController<SoundRecorderNew> c = start(SoundRecorderNew.class, new Intent(Intent.ACTION_MAIN));
        SoundRecorderNew activity = c.get();
        activity.findViewById(R.id.recordButton).performClick();
        idle(1500);
        activity.findViewById(R.id.editTextButton).performClick();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        // A copy of the current configuration with only the orientation changed.
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(landscape);
        // One entry, from the mark taken at 1.5 s.
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_mark)).getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.editTextButton).isEnabled());
    }

    @Test
    public void tooShortRecordingIsDiscardedAndBackOffersDiscard() {
        SoundRecorderNew activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.recordButton).performClick();
        idle(1000);
        activity.findViewById(R.id.stopButton).performClick();
        // After 1 s, Stop refuses the save with save_failed_due_to_short_time, returns to state 1
        // and leaves the folder empty.
        assertEquals(app.getString(R.string.save_failed_due_to_short_time), ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getCurrentState());
        assertEquals(0, recordingDir().list().length);

        activity.findViewById(R.id.recordButton).performClick();
        idle(3000);
        // Back while recording moves to state 3 and shows an AppCompat AlertDialog.
        activity.onBackPressed();
        assertEquals(3, service.getCurrentState());
        android.support.v7.app.AlertDialog back = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button discards: state back to 1 and no file kept.
        back.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(1, service.getCurrentState());
        assertEquals(0, recordingDir().list().length);
        // three minutes paused: saved under its default name, then the file list opens
        activity.findViewById(R.id.recordButton).performClick();
        idle(2500);
        // Only ".tmp" is dropped here, so defaultName keeps its extension and matches the file
        // expected in the folder.
        String defaultName = new File(service.getCurrentFilePath()).getName().replace(".tmp", "");
        activity.findViewById(R.id.recordButton).performClick();
        // 180 s in the paused state on the simulated clock saves under the default name and opens
        // the file list.
        idle(180 * 1000);
        assertTrue(new File(recordingDir(), defaultName).exists());
        assertNotNull(startedActivity(activity, RecordingFileList.class));
        assertEquals(1, service.getCurrentState());
        // At state 1, Back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderScreenStartedByItsActionRecordsStopsAndSavesOnTheSameService() {
        Intent intent = new Intent("com.android.soundrecorder.SoundRecorderBack");
        // The action resolves to SoundRecorderBack through the manifest.
        assertEquals(SoundRecorderBack.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        SoundRecorderBack activity = start(SoundRecorderBack.class, intent).get();
        activity.findViewById(R.id.recordButton).performClick();
        idle(3200);
        assertEquals(2, service.getCurrentState());
        // 3.2 s shows as 00:00:03, seconds truncated.
        assertEquals("00:00:03", text(activity, R.id.timerView));
        activity.findViewById(R.id.stopButton).performClick();
        idle(0);
        assertEquals(3, service.getCurrentState());
        // an empty name is refused and the recording stays paused, to be named again
        confirmName(activity, "");
        assertEquals(app.getString(R.string.error_empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(3, service.getCurrentState());
        // The one entry is the working file, kept while the recording stays in state 3.
        assertEquals(1, recordingDir().list().length);
        activity.findViewById(R.id.stopButton).performClick();
        idle(0);
        confirmName(activity, "older");
        assertTrue(new File(recordingDir(), "older.m4a").exists());
        assertEquals(1, service.getCurrentState());
        // A named save on this screen also opens the file list.
        assertNotNull(startedActivity(activity, RecordingFileList.class));
    }

    @Test
    public void menuItemsAndFileListButtonOpenTheirScreens() {
        SoundRecorderNew activity = launch(new Intent(Intent.ACTION_MAIN));
        // The settings item is in the menu but hidden.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.settings).isVisible());
        shadowOf(activity).clickMenuItem(R.id.feedbackinsettings);
        // Only the target class name of the started intent is checked.
        assertEquals("com.ralsadex.settings.feedback.FeedbackActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.experience_improvement);
        assertNotNull(startedActivity(activity, com.ralsadex.faext.InformedConsentActivity.class));
        shadowOf(activity).clickMenuItem(R.id.screen_recorder);
        assertNotNull(startedActivity(activity, com.ralsalia.android.tctgamerecorder.MainActivity.class));
        shadowOf(activity).clickMenuItem(R.id.feedback);
        // The feedback item shows a popup window instead of starting a screen.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        activity.findViewById(R.id.fileListButton).performClick();
        assertNotNull(startedActivity(activity, RecordingFileList.class));
    }

    @Test
    public void unmountStopsTheRecordingAndStorageChoiceIsKept() {
        SoundRecorderNew activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.recordButton).performClick();
        idle(3000);
        // Unmount of the external storage root stops the recording at state 1 with nothing saved.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle(0);
        assertEquals(1, service.getCurrentState());
        assertEquals(app.getString(R.string.sd_unmounted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, recordingDir().list().length);

        StorageSettings settings = Robolectric.buildActivity(StorageSettings.class).setup().get();
        // The settings list is the first child of the content view; item 1 stores "sdcard" under
        // storage_path and sets RESULT_OK.
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(1);
        assertEquals("sdcard", app.getSharedPreferences("storage_path_data", 0).getString("storage_path", null));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void recordSoundForAnotherAppReturnsTheSavedItemsUri() {
        // With RECORD_SOUND_ACTION the screen records for the caller and returns a content URI.
        SoundRecorderNew activity = launch(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION));
        activity.findViewById(R.id.recordButton).performClick();
        idle(3000);
        // No rename dialog here: Stop saves at once, sets the result and finishes.
        activity.findViewById(R.id.stopButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        assertNotNull(uri);
        // The caller gets read permission on the returned URI.
        assertTrue((shadowOf(activity).getResultIntent().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(new File(c.getString(0)).exists());
        }
        assertTrue(activity.isFinishing());

        Intent video = new Intent(Intent.ACTION_GET_CONTENT).setType("video/mp4");
        // Only create runs: a GET_CONTENT request for video is cancelled and the screen finishes
        // there.
        activity = Robolectric.buildActivity(SoundRecorderNew.class, video).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderScreenWaveRisesWithAnAmplitude() {
        SoundRecorderBack activity = start(SoundRecorderBack.class,
                new Intent("com.android.soundrecorder.SoundRecorderBack")).get();
        com.ralsalia.soundrecorder.view.WaveView wave = activity.findViewById(R.id.wave_view);
        // frames come only as the clock moves, so the wave can be seen while it rises
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        wave.setAmplitude(100);
        // Eight idle calls of 16 ms, 128 ms in all.
        for (int frame = 0; frame < 8; frame++) {
            idle(16);
        }
        Object[] circles = ReflectionHelpers.getField(wave, "mWave");
        // mWave holds circle objects; the first one's radius has grown past zero.
        assertTrue((float) ReflectionHelpers.getField(circles[0], "mRadius") > 0);
    }
}
