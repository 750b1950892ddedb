/*
 * Runs as a foreground service that owns the recording state: IDLE, COUNTDOWN, RECORDING. Commands
 * come from the floating view through the IViewPresenter methods and from broadcasts on ACTION.
 * prepareForRecord starts the view's countdown. directStartRecord moves to RECORDING only if
 * startCapture succeeds. recordFinished stops the timer and the capture and publishes the file.
 * Capture uses one MediaRecorder fed by a mirroring virtual display, and releaseRecorder frees the
 * display, the recorder and the file stream together. A front-camera preview, opened when the
 * view's texture becomes available, turns each frame into a bitmap for the floating button.
 */
package com.ralsalia.android.tctgamerecorder.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.widget.Toast;

import com.ralsalia.android.tctgamerecorder.NotificationAdmin;
import com.ralsalia.android.tctgamerecorder.R;
import com.ralsalia.android.tctgamerecorder.util.CameraHelper;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The recording engine: shows the floating control, counts down, records the default display into
 * a video file with the size and sound source from the settings, keeps the ongoing notification up
 * to date and shows the finish notification. It also takes the commands broadcast on ACTION.
 * The screen itself is captured by a mirroring virtual display drawn into the recorder's surface
 * (startCapture), which the device grants to the system build of the app (CAPTURE_VIDEO_OUTPUT).
 */
public class RecordService extends Service implements IViewPresenter {

    private static final String TAG = "ViewMe_Rec";
    public static final String ACTION = "com.ralsalia.android.tctgamerecorder.action";
    public static final String EXTRA_COMMAND = "command";

    public static final int STATE_IDLE = 0;
    public static final int STATE_COUNTDOWN = 1;
    public static final int STATE_RECORDING = 2;

    private static final int VIDEO_FRAME_RATE = 30;
    private static final int VIDEO_BIT_RATE = 6000000;
    /**
     * The recorder will not start with less than 50 MiB (52,428,800 bytes) usable in the record
     * directory.
     */
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;

    /** true while no RecordService is alive; the quick-settings tile reads it. */
    public static boolean onDestroying = true;

    /**
     * prepareForRecord moves this to COUNTDOWN. directStartRecord moves it to RECORDING or back to
     * IDLE. recordFinished returns it to IDLE.
     */
    private int mState = STATE_IDLE;
    private ViewManager mViewManager;
    private NotificationAdmin mNotificationAdmin;
    private NotificationManager mNotificationManager;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private FileOutputStream mOutputStream;
    private String mRecordFilePath;
    /**
     * mRecordFilePath is set only by a successful startCapture. mLastFilePath takes that value
     * when recording finishes and is cleared by deleteLastRecord.
     */
    private String mLastFilePath;
    private long mStartTime;
    private CameraHelper mCameraHelper;
    /**
     * Created while the service is constructed on the main thread, so it posts to the main looper.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            // Elapsed realtime ignores wall-clock changes; for example, 125,400 ms elapsed shows
            // as 02:05.
            String time = formatTime(SystemClock.elapsedRealtime() - mStartTime);
            mViewManager.updateRecordTime(time);
            mNotificationManager.notify(NotificationAdmin.NOTI_ID_SERVICE,
                    mNotificationAdmin.createForegroundNotification(STATE_RECORDING, time));
            // Reposts itself every second until recordFinished removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra(EXTRA_COMMAND);
            Log.i(TAG, "RecordService command: " + command);
            // A notification tap starts the countdown when idle and finishes the recording when
            // recording. During a countdown it does nothing.
            if ("notification_click".equals(command)) {
                if (mState == STATE_IDLE) {
                    prepareForRecord();
                } else if (mState == STATE_RECORDING) {
                    recordFinished();
                }
            } else if ("delete_record_file".equals(command)) {
                deleteLastRecord();
            } else if ("stop".equals(command)) {
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set false here and back to true at the end of onDestroy, so it stays false for the
        // service's whole life.
        onDestroying = false;
        mNotificationAdmin = new NotificationAdmin(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mViewManager = new ViewManager(this);
        mViewManager.createFloatingMenu();
        registerReceiver(mReceiver, new IntentFilter(ACTION));
        // Later notify calls with NOTI_ID_SERVICE replace this notification's content.
        startForeground(NotificationAdmin.NOTI_ID_SERVICE,
                mNotificationAdmin.createForegroundNotification(STATE_IDLE, null));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A recording still running is stopped and published before the views and receiver are
        // torn down.
        if (mState == STATE_RECORDING) {
            recordFinished();
        }
        // Sent before the receiver is unregistered. The service's own receiver ignores this
        // command anyway.
        sendCommand("finish_activity");
        unregisterReceiver(mReceiver);
        mViewManager.onDestroy();
        stopForeground(true);
        onDestroying = true;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mViewManager.onConfigurationChanged();
    }

    @Override
    public void prepareForRecord() {
        mState = STATE_COUNTDOWN;
        // The settings screen must not be in the recording.
        sendCommand("finish_activity");
        // The saved countdown setting is an index into countdown_source, and the value found there
        // is the number of seconds passed to the view's countdown.
        int[] seconds = getResources().getIntArray(R.array.countdown_source);
        mViewManager.startCountDownTimer(seconds[SettingsUtil.getCountDown(this)]);
    }

    @Override
    public void directStartRecord() {
        // startCapture has already shown a toast and released what it made, so going back to IDLE
        // is enough here.
        if (!startCapture()) {
            mState = STATE_IDLE;
            return;
        }
        mState = STATE_RECORDING;
        mViewManager.addRecordView();
        // The start time is taken once capture is running, so the shown time counts from the real
        // start.
        mStartTime = SystemClock.elapsedRealtime();
        mHandler.post(mTimer);
    }

    @Override
    public void recordFinished() {
        // The timer is removed first so a late tick cannot post the recording notification over
        // the idle one sent below.
        mHandler.removeCallbacks(mTimer);
        stopCapture();
        mState = STATE_IDLE;
        mViewManager.removeRecordView();
        releaseCamera();
        mNotificationManager.notify(NotificationAdmin.NOTI_ID_SERVICE,
                mNotificationAdmin.createForegroundNotification(STATE_IDLE, null));
        // The finished file becomes the one deleteLastRecord removes. Scanning it adds it to the
        // media store for the gallery.
        mLastFilePath = mRecordFilePath;
        MediaScannerConnection.scanFile(this, new String[]{mLastFilePath}, null, null);
        mNotificationAdmin.showRecordFinishNotification(mLastFilePath, true);
    }

    @Override
    public void exitApp() {
        stopSelf();
    }

    @Override
    public int getState() {
        return mState;
    }

    /** The recording in the finish notification: the file goes, the gallery forgets it. */
    private void deleteLastRecord() {
        if (mLastFilePath != null) {
            // Scanning the now-missing path makes the media store drop its entry.
            new File(mLastFilePath).delete();
            MediaScannerConnection.scanFile(this, new String[]{mLastFilePath}, null, null);
            mLastFilePath = null;
        }
        mNotificationAdmin.cancelNotification(NotificationAdmin.NOTI_ID_FINISH);
    }

    private void sendCommand(String command) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_COMMAND, command);
        // Limits the broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    static String formatTime(long millis) {
        long seconds = millis / 1000;
        // Minutes are not carried into hours: 3,725,000 ms gives 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static File getRecordDirectory() {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES),
                "ScreenRecorder");
    }

    /**
     * Makes the video file and starts recording the default display into it: the short side of
     * the video is the size chosen in settings (never above the display's own), the sound comes
     * from the chosen source or there is none.
     */
    private boolean startCapture() {
        File dir = getRecordDirectory();
        dir.mkdirs();
        // Checked on the record directory after creating it, before any file is made.
        if (dir.getUsableSpace() < MIN_FREE_SPACE) {
            Toast.makeText(this, R.string.storage_full, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Named by local time to the second in the form yyyyMMdd_HHmmss, so two starts within one
        // second would get the same name.
        File file = new File(dir, "ScreenRecord_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");

        DisplayMetrics metrics = new DisplayMetrics();
        mViewManager.mDisplay.getRealMetrics(metrics);
        int shortSide = getResources().getIntArray(R.array.video_settings_size_values)[
                SettingsUtil.getVideoSetting(this)];
        // The scale only ever shrinks. A 1080x2340 display with a setting of 720 gives 720/1080 ≈
        // 0.667, so the video is 720x1560. Any setting of 1080 or more keeps the scale at 1.
        float scale = Math.min(1f, shortSide / (float) Math.min(metrics.widthPixels, metrics.heightPixels));
        // Encoders want even sizes.
        int width = ((int) (metrics.widthPixels * scale)) & ~1;
        // & ~1 clears the lowest bit, rounding down to even: 1561 becomes 1560.
        int height = ((int) (metrics.heightPixels * scale)) & ~1;
        // A negative value in the sound-source array means the video has no audio, so both the
        // audio source and audio encoder calls are skipped.
        int audioSource = getResources().getIntArray(R.array.record_sound_source_value)[
                SettingsUtil.getSoundResource(this)];

        mMediaRecorder = new MediaRecorder();
        try {
            // The recorder writes through this stream's descriptor, so the stream must stay open
            // until releaseRecorder.
            mOutputStream = new FileOutputStream(file);
            if (audioSource >= 0) {
                // MediaRecorder needs its sources set before the output format, and its size,
                // encoders and rates set after it and before prepare, so these calls cannot be
                // reordered.
                mMediaRecorder.setAudioSource(audioSource);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(mOutputStream.getFD());
            mMediaRecorder.setVideoSize(width, height);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mMediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            if (audioSource >= 0) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mMediaRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "RecordService: failed to init recorder", e);
            Toast.makeText(this, R.string.error_init_recorder, Toast.LENGTH_SHORT).show();
            // The file was already created by the stream, so it is deleted to leave nothing
            // behind.
            releaseRecorder();
            file.delete();
            return false;
        }
        try {
            DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            // The display is sized like the video and draws into the recorder's input surface,
            // which exists only after prepare. AUTO_MIRROR makes it show the default display.
            mVirtualDisplay = displayManager.createVirtualDisplay("ScreenRecorder", width, height,
                    mViewManager.getScreenDensity(), mMediaRecorder.getSurface(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
            mMediaRecorder.start();
        } catch (RuntimeException e) {
            Log.e(TAG, "RecordService: failed to start recorder", e);
            Toast.makeText(this, R.string.error_start_recorder, Toast.LENGTH_SHORT).show();
            releaseRecorder();
            file.delete();
            return false;
        }
        // recordFinished publishes this path.
        mRecordFilePath = file.getAbsolutePath();
        return true;
    }

    private void stopCapture() {
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any frame came: the file holds no video.
            Log.e(TAG, "RecordService: recorder stopped without data", e);
            Toast.makeText(this, R.string.error_using_mediarecorder, Toast.LENGTH_SHORT).show();
        }
        // Runs whether or not stop succeeded.
        releaseRecorder();
    }

    private void releaseRecorder() {
        // The virtual display is released first so it stops drawing into the recorder's surface.
        // Then the recorder is released, then the stream it wrote to. Each field is nulled, so
        // repeat calls do nothing.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "RecordService: close failed", e);
            }
            mOutputStream = null;
        }
    }

    private void releaseCamera() {
        if (mCameraHelper != null) {
            mCameraHelper.destroy();
            mCameraHelper = null;
        }
    }

    private void cameraFailed(int message) {
        // Used for all three camera failures: init, preview start and runtime error. The view is
        // told through cameraOpenFailed and the message string is shown as a toast.
        releaseCamera();
        mViewManager.cameraOpenFailed();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** The front-camera preview: each frame becomes the picture of the floating button. */
    @Override
    public TextureView.SurfaceTextureListener getSurfaceListener() {
        return mSurfaceListener;
    }

    private final TextureView.SurfaceTextureListener mSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A new helper is made for each available texture; onSurfaceTextureDestroyed releases
            // it.
            mCameraHelper = new CameraHelper();
            if (!mCameraHelper.initial()) {
                cameraFailed(R.string.error_failed_init_camera);
                return;
            }
            // The low preview size and frame rate keep the per-frame bitmap work small.
            mCameraHelper.setPreviewSize(CameraHelper.QUALITY_LOW);
            mCameraHelper.setPreviewFrameRate(CameraHelper.QUALITY_LOW);
            mCameraHelper.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    cameraFailed(R.string.error_using_camera);
                }
            });
            mCameraHelper.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Every frame goes through toBitmap, and frames that cannot be decoded are
                    // dropped.
                    Bitmap frame = toBitmap(data);
                    if (frame != null) {
                        mViewManager.updateCameraImage(frame);
                    }
                }
            });
            if (!mCameraHelper.startPreview(surface, RecordService.this,
                    mViewManager.mDisplay.getRotation())) {
                cameraFailed(R.string.error_failed_start_preview);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            releaseCamera();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /** An NV21 preview frame, turned upright as the preview shows it. */
    private Bitmap toBitmap(byte[] data) {
        // mCameraHelper is null once the camera is released, so frames arriving after that are
        // dropped.
        if (data == null || mCameraHelper == null) {
            return null;
        }
        int w = mCameraHelper.mPreviewWidth;
        int h = mCameraHelper.mPreviewHeight;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // There is no direct NV21-to-Bitmap path, so the full frame is compressed to JPEG at
        // quality 80 and decoded back.
        new YuvImage(data, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 80, out);
        Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Rotates by the camera's display orientation for the current screen rotation; the filter
        // flag smooths the rotated bitmap.
        matrix.postRotate(mCameraHelper.getCameraDisplayOrientation(this, mViewManager.mDisplay.getRotation()));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
