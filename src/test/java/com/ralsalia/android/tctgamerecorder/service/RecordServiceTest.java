/*
 * Runs the screen recorder service under Robolectric and works it through the floating button and
 * its menu, which the helpers find in the shadow window manager's view list. One test goes from
 * the settings screen through the countdown and the recording to the ongoing and finish
 * notifications, the delete command broadcast and the service stopping itself. The other test
 * checks the camera preview laid over the floating button. Recording relies on real background
 * work, so both tests poll the service state while moving the main looper ahead.
 */
package com.ralsalia.android.tctgamerecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;

import com.ralsalia.android.tctgamerecorder.NotificationAdmin;
import com.ralsalia.android.tctgamerecorder.R;
import com.ralsalia.android.tctgamerecorder.deprecation.SettingsActivity;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;
import com.ralsalia.floatingmenu.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The floating control driving the settings screen, the recording engine, its notifications and commands. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class RecordServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists the views added through the window manager; tapMenu relies on the newest window being
     * last in this list.
     */
    private List<View> windows() {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Opens the floating menu and taps one of its sub-buttons. */
    private void tapMenu(int subButton) {
        // Keeps the last FloatingActionButton found; with none in the list, the click below throws
        // a NullPointerException.
        View button = null;
        for (View v : windows()) if (v instanceof FloatingActionButton) button = v;
        button.performClick();
        // Clicking the button adds the menu as a new window, which is taken as the last view in
        // the list.
        ViewGroup menu = (ViewGroup) windows().get(windows().size() - 1);
        menu.findViewById(subButton).performClick();
    }

    /**
     * Each settings row includes the same layout, so the spinner is looked up inside the given
     * row.
     */
    private static Spinner spinner(SettingsActivity a, int row) {
        return (Spinner) a.findViewById(row).findViewById(R.id.pre_spinner);
    }

    /**
     * Reads the notification posted under an id from the shadow notification manager; once it is
     * cancelled this returns null, as the delete step checks.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void recordClickRecordsWithTheSettingsAndStopGivesTheFinishNotification() throws Exception {
        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class).create();
        RecordService service = controller.get();
        assertFalse(RecordService.onDestroying);

        // the settings sub-button opens the settings screen; its choices are kept for the recording
        tapMenu(R.id.sub_button_2);
        // The settings sub-button only starts an intent, which Robolectric does not launch, so the
        // screen is built from that intent here.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        SettingsActivity settings = screen.get();
        // Video choice index 2 leads to the 480 by 852 size checked below; even with countdown
        // index 0, the service first enters the countdown state after the record tap.
        spinner(settings, R.id.settings_video_layout).setSelection(2);
        spinner(settings, R.id.settings_countdown_layout).setSelection(0);
        // Clicking the shortcut check box turns the shortcut setting off once the posted change
        // has run.
        settings.findViewById(R.id.settings_shortcut_layout).findViewById(R.id.pre_checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsUtil.isShortcutEnabled(app));

        tapMenu(R.id.sub_button_1);
        assertEquals(RecordService.STATE_COUNTDOWN, service.getState());
        // Waits for the countdown to end, in at most 100 rounds: each round sleeps 50 ms of real
        // time for background work and moves the main looper 100 ms ahead.
        for (int i = 0; i < 100 && service.getState() != RecordService.STATE_RECORDING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(RecordService.STATE_RECORDING, service.getState());
        // Starting the recording finishes the settings screen that was still open.
        assertTrue(settings.isFinishing());
        screen.destroy();
        // The MediaRecorder is read from the private field mMediaRecorder to check the sources and
        // size it was set up with.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mMediaRecorder"));
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(480, recorder.getVideoWidth());
        assertEquals(852, recorder.getVideoHeight());
        // Exactly one output file lands in the ScreenRecorder folder under the shared Movies
        // directory.
        File[] files = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES),
                "ScreenRecorder").listFiles();
        assertEquals(1, files.length);
        // Two seconds of looper time move the elapsed time shown in the ongoing notification to
        // 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Notification ongoing = notification(NotificationAdmin.NOTI_ID_SERVICE);
        assertEquals(app.getString(R.string.noti_summary_stop, "00:02"),
                ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a tap on the ongoing notification stops the recording
        ongoing.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordService.STATE_IDLE, service.getState());
        assertNotNull(notification(NotificationAdmin.NOTI_ID_FINISH));

        // the finish notification's delete command
        app.sendBroadcast(new Intent(RecordService.ACTION).putExtra("command", "delete_record_file")
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(files[0].exists());
        assertNull(notification(NotificationAdmin.NOTI_ID_FINISH));

        // The third sub-button makes the service stop itself. Destroying the service then sets the
        // static onDestroying flag and leaves no floating window behind.
        tapMenu(R.id.sub_button_3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(RecordService.onDestroying);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aFailedFrontCameraPreviewCanBeTurnedOnAgainAndOpensTheOnlyCameraAtId0() throws Exception {
        // Zero countdown and the front camera are set before the service starts, so the recording
        // and its preview pick them up.
        SettingsUtil.setCountDown(app, 0);
        SettingsUtil.setFrontCamera(app, true);
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        tapMenu(R.id.sub_button_1);
        for (int i = 0; i < 100 && service.getState() != RecordService.STATE_RECORDING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ViewGroup button = null;
        for (View v : windows()) if (v instanceof FloatingActionButton) button = (ViewGroup) v;
        // The preview is the floating button's last child.
        TextureView preview = (TextureView) button.getChildAt(button.getChildCount() - 1);

        // no camera yet: the preview fails and turns itself off
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_failed_init_camera), ShadowToast.getTextOfLatestToast());

        // the device's only camera, id 0, faces front; the user turns the preview on again
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        // Camera info is registered for id 0 only, so a search for the front camera can only find
        // id 0.
        ShadowCamera.addCameraInfo(0, info);
        // While recording, the second sub-button turns the preview on again.
        tapMenu(R.id.sub_button_2);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 10, 10);
        // The toast count is still the single one from the failure, so opening camera 0 this time
        // shows no error.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
