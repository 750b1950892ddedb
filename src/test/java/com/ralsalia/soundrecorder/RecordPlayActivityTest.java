/*
 * Exercises the player screen the way the recordings list starts it. The Recordings helper adds
 * one 65 s recording named a.amr, the service is told to play it, and the activity gets a
 * RecordingFile extra holding the recording's id and path. The tests cover the waveform decoded on
 * MaxAmplitudeParser's static thread, play and pause, marks read and written through
 * ExtraDataHelper for the file's path, rebinding to SoundRecorderService, and the rename, share
 * and delete menu actions. Tests that decode audio wait for the parser thread, so it does not
 * outlive the test.
 */
package com.ralsalia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalia.soundrecorder.helper.ExtraDataHelper;
import com.ralsalia.soundrecorder.mibeFeatures.MaxAmplitudeParser;
import com.ralsalia.soundrecorder.model.RecordingFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The player screen as the recordings list opens it: playback, marks and its menu. */
@RunWith(RobolectricTestRunner.class)
public class RecordPlayActivityTest {
    /**
     * Gives the tests the application, the sound recorder service, files in the recording folder
     * and media store columns.
     */
    private Recordings rec;
    /**
     * Media store id of a.amr, as returned by rec.add.
     */
    private long id;
    private String path;

    @Before
    public void setUp() throws Exception {
        // the rename and delete tasks finish before the next idle, as in the other screens' tests
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rec = new Recordings();
        // The arguments are name, size in bytes, duration in ms and date in seconds; the list test
        // shows 65000 ms as 00:01:05 and turns the date into ms by multiplying by 1000.
        id = rec.add("a.amr", 2048, 65000, 1_700_000_000L);
        path = rec.file("a.amr").getPath();
    }

    private ActivityController<RecordPlayActivity> open() {
        // Playback is started before the screen opens, the same order the list's tap uses.
        rec.service.playFile(path);
        RecordingFile rf = new RecordingFile();
        rf.setFileId(id);
        rf.setFileData(path);
        Intent i = new Intent(rec.app, RecordPlayActivity.class).putExtra("recordingFile", rf);
        ActivityController<RecordPlayActivity> c = Robolectric.buildActivity(RecordPlayActivity.class, i).setup();
        // Lets the screen's posted work and inline tasks settle before a test reads any view.
        Recordings.idle();
        return c;
    }

    private static String text(RecordPlayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int marks(RecordPlayActivity a) {
        return ((ListView) a.findViewById(R.id.lv_mark)).getAdapter().getCount();
    }

    /**
     * Robolectric's extractor serves the track a test gives it (here the file's own bytes, 16-bit
     * PCM at 8 kHz) and has no sample times of its own: they follow the read position.
     */
    @Implements(MediaExtractor.class)
    public static class PcmExtractor extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() {
            // Robolectric keeps the bytes read per track in a private array; track 0 is the only
            // track added here.
            int[] read = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            // Gives the bytes read as time, at 16000 bytes per second, in microseconds: after 8000
            // bytes this returns 500000, which is half a second.
            return read[0] * 1_000_000L / 16000;
        }
    }

    @Test
    @Config(shadows = PcmExtractor.class)
    public void playsPausesAndKeepsAddedMarkInTheFile() throws Exception {
        // 16000 bytes is 8000 little-endian 16-bit samples, which is one second at 8 kHz mono.
        ByteBuffer pcm = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            // Byte positions 0, 4 and 8 get 5000, and positions 2, 6 and 10 get -5000, so the
            // samples alternate and each has a magnitude of 5000.
            pcm.putShort((short) (pcm.position() % 4 == 0 ? 5000 : -5000));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(pcm.array());
        }
        // The same bytes are registered as the extractor's raw audio track for this path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1), pcm.array());
        ActivityController<RecordPlayActivity> c = open();
        RecordPlayActivity a = c.get();
        // The parser thread is static and may already have ended, so it is joined only when
        // present, for up to 10 s.
        Thread parser = ReflectionHelpers.getStaticField(MaxAmplitudeParser.class, "mParseThread");
        if (parser != null) {
            parser.join(10000);
        }
        // the decoded second reaches the TimeLine: peak 5000 is drawn as 35, one point per 100 ms
        List<Map<String, Float>> wave = ReflectionHelpers.getField(
                ReflectionHelpers.getField(a.findViewById(R.id.timeLine), "voiceWaveDrawable"), "raw_wave");
        assertTrue(wave.size() >= 8);
        assertEquals(35f, wave.get(0).get("amplitude"), 0.01f);
        assertEquals("a", a.getTitle().toString());
        // 00:01:05 matches the 65000 ms given to rec.add, not the one second of PCM written above.
        assertEquals("00:01:05", text(a, R.id.total_time_view));
        assertEquals("00:00:00", text(a, R.id.play_timer_view));

        // Playback runs for 2.5 s of looper time before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        a.findViewById(R.id.stopButton).performClick();
        // Clicking the same button moves the service to state 5; the next click below returns it
        // to 4.
        assertEquals(5, rec.service.getCurrentState());
        assertEquals(a.getString(R.string.notes_pause), text(a, R.id.record_btn_text));
        // Play after Pause resumes where it stopped
        a.findViewById(R.id.stopButton).performClick();
        assertEquals(4, rec.service.getCurrentState());
        assertEquals(a.getString(R.string.notes_start), text(a, R.id.record_btn_text));
        // The resumed position stays within 100 ms of the 2500 ms played before the pause.
        assertEquals(2500, rec.service.getCurrentProgressInMillSecond(), 100);

        // A mark is added at the current position, and 2.5 s is stored in the file as 00:00:02.
        a.findViewById(R.id.editTextButton).performClick();
        assertEquals(1, marks(a));
        // Once the screen is stopped, the file already holds the mark when read right afterwards.
        c.pause().stop();
        assertEquals("00:00:02", ExtraDataHelper.readJSONArray(path).getJSONObject(0).getString("mark_time"));
        // Coming back to the foreground still shows one mark, so the mark from the file is not
        // listed twice.
        c.start().resume();
        assertEquals(1, marks(a));
        // After destroy the file still holds one entry, and a new player opened on the same file
        // lists that mark.
        c.pause().stop().destroy();
        assertEquals(1, ExtraDataHelper.readJSONArray(path).length());
        assertEquals(1, marks(open().get()));
    }

    @Test
    public void playTimeFollowsTheServiceBoundAgainAfterADisconnect() {
        RecordPlayActivity a = open().get();
        // The newest connection in the list is taken as the player's binding to the service.
        List<ServiceConnection> bound = shadowOf(rec.app).getBoundServiceConnections();
        ServiceConnection connection = bound.get(bound.size() - 1);
        ComponentName name = new ComponentName(rec.app, SoundRecorderService.class);
        // Disconnect and reconnect are called by hand, the reconnect passing the service's own
        // binder.
        connection.onServiceDisconnected(name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        connection.onServiceConnected(name, rec.service.onBind(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The timer kept moving during the 2 s after reconnecting, so updates resume against the
        // new binding.
        assertEquals("00:00:02", text(a, R.id.play_timer_view));
    }

    @Test
    public void renameTakesNewMarksAlongAndLeavesNoStub() throws Exception {
        ActivityController<RecordPlayActivity> c = open();
        RecordPlayActivity a = c.get();
        // A mark is added before the rename so it has to move with the file.
        a.findViewById(R.id.editTextButton).performClick();
        shadowOf(a).clickMenuItem(R.id.action_rename);
        Recordings.idle();
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("dialog_tag_rename")).getDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText("b");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Recordings.idle();
        // A confirmed rename finishes the screen.
        assertTrue(a.isFinishing());
        // The screen is destroyed before the checks, so a write of marks on stop would show up as
        // a recreated a.amr.
        c.pause().stop().destroy();
        assertFalse(rec.file("a.amr").exists());
        assertEquals(rec.file("b.amr").getPath(), rec.column(id, "_data"));
        assertEquals(1, ExtraDataHelper.readJSONArray(rec.file("b.amr").getPath()).length());
    }

    @Test
    public void shareSendsTheFileProviderUri() throws Exception {
        RecordPlayActivity a = open().get();
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The started activity is a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralsalia.soundrecorder.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Recording/a.amr"));
        // the receiving app opens it through the provider
        try (ParcelFileDescriptor fd = a.getContentResolver().openFileDescriptor(uri, "r")) {
            assertEquals(2048, fd.getStatSize());
        }
    }

    @Test
    public void deleteRemovesFileAndRowAndLeavesNoStub() {
        ActivityController<RecordPlayActivity> c = open();
        RecordPlayActivity a = c.get();
        shadowOf(a).clickMenuItem(R.id.action_delete);
        Recordings.idle();
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("dialog_tag_context_delete")).getDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Recordings.idle();
        assertTrue(a.isFinishing());
        // Destroying the screen after the delete shows that stopping it does not write a.amr back.
        c.pause().stop().destroy();
        assertFalse(rec.file("a.amr").exists());
        // The media store row is gone as well, so its column reads null.
        assertNull(rec.column(id, "_data"));
    }

    @Test
    @Config(shadows = PcmExtractor.class)
    public void openingThePlayerStopsAnEarlierDecode() throws Exception {
        // A silent one-second track gives the earlier decode something to report.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1), new byte[16000]);
        java.util.concurrent.CountDownLatch reported = new java.util.concurrent.CountDownLatch(1);
        // an earlier decode, still busy with its first report
        MaxAmplitudeParser.parse(path, 100, new MaxAmplitudeParser.OnParseListener() {
            @Override
            public void onParse(long time, int amplitude) {
                reported.countDown();
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onFinish() {
            }
        });
        // Waits until the decode has reported once, so its thread is the one held in mParseThread.
        assertTrue(reported.await(10, java.util.concurrent.TimeUnit.SECONDS));
        Thread earlier = ReflectionHelpers.getStaticField(MaxAmplitudeParser.class, "mParseThread");
        open();
        // By the time open returns, the earlier decode thread has ended.
        assertFalse(earlier.isAlive());
        Thread player = ReflectionHelpers.getStaticField(MaxAmplitudeParser.class, "mParseThread");
        // The player's own decode is joined so it does not carry on into the next test.
        if (player != null) {
            player.join(10000);
        }
    }
}
