/*
 * Trims and plays recordings with the media classes shadowed. video() writes a 1024-byte file
 * under Movies/ScreenRecorder and registers its duration with the metadata retriever and one
 * picture track with the extractor. TimedExtractor gives samples times 1/30 s apart and seeks the
 * way the test needs, and TimedMuxer records the time of every sample written, so tests can check
 * the timestamps in a trimmed file. Trimming runs off the main thread, so tests poll for the
 * result toast while idling the main looper.
 */
package com.ralsalia.android.tctgamerecorder.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.ralsalia.android.tctgamerecorder.PlayVideoActivity;
import com.ralsalia.android.tctgamerecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Trimming and playing a recording. */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimActivityTest {

    private static File video(String name, int durationMs) throws Exception {
        // The trimmed file is expected in this same folder, named after the source with "_trim"
        // added.
        File dir = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES), "ScreenRecorder");
        dir.mkdirs();
        File f = new File(dir, name);
        // four samples of 256 bytes
        byte[] bytes = new byte[1024];
        // Each 256-byte sample holds the bytes 0 to 255.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(f.toPath(), bytes);
        // The retriever takes the duration in milliseconds as a string, and the track format below
        // takes it in microseconds.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // A maximum input size of 256 makes every read return exactly one sample.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        // The track is registered under the file's data source, so the picture is track 0.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), format, bytes);
        return f;
    }

    private static VideoTrimActivity open(File f) {
        return Robolectric.buildActivity(VideoTrimActivity.class,
                new Intent().putExtra(VideoTrimActivity.KEY_FILEPATH, f.getPath())).setup().get();
    }

    /**
     * As on a device, a sample is read into the start of the buffer; samples are 1/30 s apart. The
     * picture's (track 0) only key frame is its first sample; every sound sample is a key frame.
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            buffer.clear();
            return super.readSampleData(buffer, offset);
        }

        @Implementation
        protected long getSampleTime() {
            int[] read = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            // The time is the bytes read so far divided by 256, times 33333 µs. Before the first
            // read that is 0, and after two samples (512 bytes) it is 66666.
            return read[(int) ReflectionHelpers.getField(this, "selectedTrackIndex")] / 256 * 33333L;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // The picture track always goes back to position 0, its only key frame. The sound
            // track goes to whole samples: 66000 µs / 33333 = 1, so position 256.
            int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
            ((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"))[track] = track == 0 ? 0 : (int) (timeUs / 33333) * 256;
        }
    }

    /** Keeps the time each sample is written with. */
    @Implements(MediaMuxer.class)
    public static class TimedMuxer extends ShadowMediaMuxer {
        /**
         * Static and shared across tests, so each test using it clears it first.
         */
        static final List<Long> times = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            // The time is recorded, then the base shadow writes the sample as usual.
            times.add(timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    @Test
    @Config(shadows = {TimedExtractor.class, TimedMuxer.class})
    public void trimWritesTheTrimFileBesideTheSourceAndSharesIt() throws Exception {
        // Clears times left over from another test.
        TimedMuxer.times.clear();
        File src = video("clip.mp4", 10000);
        VideoTrimActivity a = open(src);
        a.findViewById(R.id.TrimButton).performClick();
        // while it trims, share sends the source
        a.findViewById(R.id.ShareButton).performClick();
        Uri during = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(during.getPath().endsWith("/clip.mp4"));
        File trimmed = new File(src.getParentFile(), "clip_trim.mp4");
        // Waits up to 100 × 50 ms for the first toast, which the trim posts when it ends.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(a.getString(R.string.msg_trimmed_video_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(trimmed.length() > 0);
        // each sample carries its own time
        assertEquals(Arrays.asList(0L, 33333L, 66666L, 99999L), TimedMuxer.times);

        a.findViewById(R.id.ShareButton).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The trimmed file is shared through the app's FileProvider authority, not as a file path.
        assertEquals("com.ralsalia.screenrecorder.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/clip_trim.mp4"));
        // the receiving app opens it through the provider
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // The bytes read through the provider match the trimmed file.
            assertArrayEquals(Files.readAllBytes(trimmed.toPath()), in.readAllBytes());
        }
    }

    @Test
    @Config(shadows = {TimedExtractor.class, TimedMuxer.class})
    public void aTrimStartingAfterTheKeyFrameKeepsTheSoundWithThePicture() throws Exception {
        TimedMuxer.times.clear();
        File src = video("talk.mp4", 3000);
        MediaFormat sound = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        sound.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256);
        sound.setLong(MediaFormat.KEY_DURATION, 3000000L);
        // The sound track uses the same bytes and becomes track 1.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()), sound, Files.readAllBytes(src.toPath()));
        ActivityController<VideoTrimActivity> screen = Robolectric.buildActivity(VideoTrimActivity.class,
                new Intent().putExtra(VideoTrimActivity.KEY_FILEPATH, src.getPath())).setup();
        VideoTrimActivity a = screen.get();
        // the start thumb goes to about 66 ms, past the picture's only key frame
        View bar = a.findViewById(R.id.RangeSeekBar);
        // Half the thumb's width is the margin at each end of the bar. x maps 66 ms of 3000 onto
        // the width between the margins.
        float half = a.getDrawable(R.drawable.seek_thumb_normal).getIntrinsicWidth() / 2f;
        float x = half + (bar.getWidth() - 2 * half) * 66 / 3000;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, half, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0, 0));
        screen.pause().resume();
        a.findViewById(R.id.TrimButton).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // picture, then sound: both from the key frame, on the same clock
        assertEquals(Arrays.asList(0L, 33333L, 66666L, 99999L, 0L, 33333L, 66666L, 99999L), TimedMuxer.times);
    }

    @Test
    public void aRangeUnderTwoSecondsIsRefusedAndNoPathCloses() throws Exception {
        File src = video("short.mp4", 1000);
        VideoTrimActivity a = open(src);
        a.findViewById(R.id.TrimButton).performClick();
        // A 1000 ms clip is under the two-second minimum, so the tip is shown and no trim file is
        // made.
        assertEquals(a.getString(R.string.trim_notify_time_less), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(src.getParentFile(), "short_trim.mp4").exists());

        // Without a path extra the screen finishes itself.
        VideoTrimActivity none = Robolectric.buildActivity(VideoTrimActivity.class).create().destroy().get();
        assertTrue(none.isFinishing());
    }

    @Test
    public void playerPlaysTheFileLockedToItsOrientation() throws Exception {
        File src = video("wide.mp4", 3000);
        // Width 1280 over height 720 makes the player lock to landscape.
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        PlayVideoActivity p = Robolectric.buildActivity(PlayVideoActivity.class,
                new Intent().putExtra(PlayVideoActivity.FILEPATH, src.getPath())).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        assertEquals(src.getPath(), shadowOf((VideoView) p.findViewById(R.id.video_view)).getVideoPath());
    }
}
