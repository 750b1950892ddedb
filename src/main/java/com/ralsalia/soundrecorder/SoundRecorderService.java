/*
 * Runs recording and playback behind one state number. Screens bind through SoundRecorderBinder
 * and set listeners, while widget and list intents arrive in onStartCommand. record creates a
 * ".tmp" file and starts the Recorder; stopRecord leaves that file waiting until saveRecord
 * renames it and adds a MediaStore row, or discardRecord deletes it. playFile drives a
 * MediaPlayer. Every state change passes through setState, which restarts the 100 ms tick while
 * recording, tells the state listener and refreshes the widget.
 */
package com.ralsalia.soundrecorder;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralsalia.soundrecorder.utils.TCTLogUtils;
import com.ralsalia.soundrecorder.widget.SoundRecorderWidget;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The recording engine: records into "<storage>/Recording/<name>.<ext>.tmp" with a Recorder, saves
 * it under its name with a MediaStore row, plays recordings with a MediaPlayer, and tells the
 * screens and the widget of each change. States: 1 idle, 2 recording, 3 recording paused,
 * 4 playing, 5 playback paused, 6 playback stopped.
 */
public class SoundRecorderService extends Service implements MediaRecorder.OnInfoListener,
        MediaRecorder.OnErrorListener, MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "SoundRecorderService";
    public static final String ACTION_WIDGET_CANCLE = "SoundRecorderService.ACTION_WIDGET_CANCLE";
    public static final String ACTION_RECORDING_FILE_LIST = "recordingfilelist";
    public static final String ACTION_SERVICE = "serviceaction";
    public static final String CMD = "cmd";
    public static final String CMD_WIDGET_START = "widgetstart";

    /**
     * Codes handed to OnErrorListener.onError through notifyError.
     */
    public static final int ERROR_RECORDER = 1;
    public static final int ERROR_NO_STORAGE = 2;
    public static final int ERROR_PHONE_IN_USE = 3;
    public static final int ERROR_PLAYER = 4;
    public static final int ERROR_FILE_NOT_FOUND = 9;

    private static final int STATE_IDLE = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_PAUSE_RECORDING = 3;
    private static final int STATE_PLAYING = 4;
    private static final int STATE_PAUSE_PLAYING = 5;
    private static final int STATE_STOP_PLAYING = 6;

    private static final String RECORDING_FOLDER = "Recording";
    private static final String TMP = ".tmp";
    /**
     * Period of mTick in milliseconds.
     */
    private static final int AMPLITUDE_TICK = 100;
    /**
     * isStorageLower reports low storage when less than 2 × 1024 × 1024 = 2,097,152 bytes are free
     * on the recording's volume.
     */
    private static final long LOW_STORAGE_BYTES = 2 * 1024 * 1024;

    public class SoundRecorderBinder extends Binder {
        public SoundRecorderService getService() {
            return SoundRecorderService.this;
        }
    }

    public interface OnEventListener {
        void onEvent(int whatEvent);
    }

    public interface OnErrorListener {
        void onError(int errorCode);
    }

    public interface OnStateChangedListener {
        void onStateChanged(int state);
    }

    public interface OnSoundRecordBindListener {
        void showRecordingFileList();
    }

    public interface OnRecordingFileListBindListener {
    }

    public interface OnRunInBackgroundListener {
        void addAmplitude(int code);
    }

    private final IBinder mBinder = new SoundRecorderBinder();
    private final Handler mHandler = new Handler();
    private final Recorder mRecorder = new Recorder();
    private MediaPlayer mPlayer;

    /**
     * Only setState writes the state after construction, apart from onDestroy.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * Shared by recording and playback: it holds the recording's path or the path of the file last
     * played.
     */
    private String mCurrentFilePath;
    /**
     * True from stopRecord (or reset) until saveRecord or discardFile. During that time the ".tmp"
     * file at mCurrentFilePath exists but is not saved.
     */
    private boolean mWaitToSave;
    /**
     * Elapsed-realtime start of the running stretch; mRecordedMillis holds the stretches already
     * closed by pause or stop. Example: record 5 s, pause (mRecordedMillis 5000), resume and
     * record 3 s, then stop, which gives 8000.
     */
    private long mRecordStart;
    private long mRecordedMillis;
    /**
     * Length of the last file played, kept after the player is released so a stopped file still
     * shows its duration.
     */
    private long mLastPlayDuration;
    private Uri mSaveFileUri;
    /**
     * The last settings and limit given to record; the widget start command reuses them, and
     * resetLastParams clears them.
     */
    private RecordParamsSetting.RecordParams mParams;
    private int mMaxBytes = -1;
    /**
     * Second shown at the last widget update. mTick compares against it, so the widget redraws
     * about once a second although the tick runs every 100 ms.
     */
    private int mLastWidgetSecond = -1;

    private OnEventListener mEventListener;
    private OnErrorListener mErrorListener;
    private OnStateChangedListener mStateChangedListener;
    private OnSoundRecordBindListener mSoundRecordBindListener;
    private OnRecordingFileListBindListener mRecordingFileListBindListener;
    private OnRunInBackgroundListener mRunInBackgroundListener;

    /**
     * Acts only while recording and reposts itself every 100 ms. setState removes it on every
     * change, so at most one post is pending. Each run passes code 2 to the background listener.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState != STATE_RECORDING) {
                return;
            }
            if (mRunInBackgroundListener != null) {
                mRunInBackgroundListener.addAmplitude(2);
            }
            if (getCurrentProgressInSecond() != mLastWidgetSecond) {
                updateWidget();
            }
            mHandler.postDelayed(this, AMPLITUDE_TICK);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can get a null intent; then the action is null and no branch
        // matches.
        String action = intent == null ? null : intent.getAction();
        TCTLogUtils.d(TAG, "onStartCommand " + action);
        // A bound screen shows the list itself. Otherwise the list activity starts in a new task,
        // which a start from a service needs, and receives the current state as "recordstate".
        if (ACTION_RECORDING_FILE_LIST.equals(action)) {
            if (mSoundRecordBindListener != null) {
                mSoundRecordBindListener.showRecordingFileList();
            } else {
                Intent list = new Intent().setClassName(this, getPackageName() + ".RecordingFileList");
                list.putExtra("recordstate", mCurrentState);
                list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(list);
            }
        } else if (ACTION_SERVICE.equals(action)
                && CMD_WIDGET_START.equals(intent.getStringExtra(CMD))) {
            // The widget's single button cycles. A running recording pauses and a paused one
            // resumes. Any other state stops playback, clears the service and starts a new
            // recording with the last settings, or with the default MPEG-4 AAC ones if there are
            // none.
            if (mCurrentState == STATE_RECORDING) {
                pauseRecord();
            } else if (mCurrentState == STATE_PAUSE_RECORDING) {
                goonRecord();
            } else {
                if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSE_PLAYING) {
                    stopPlay();
                }
                reset();
                record(mParams != null ? mParams : RecordParamsSetting.getRecordParams(
                        RecordParamsSetting.AUDIO_NOT_LIMIT_TYPE, 0), mMaxBytes);
            }
        } else if (ACTION_WIDGET_CANCLE.equals(action)) {
            // The widget's cancel ends the recording and deletes it instead of saving it.
            stopRecord();
            discardRecord();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A running or waiting recording is saved before the service goes; then playback stops and
        // the widget shows idle.
        closeRecorderState();
        stopPlay();
        mHandler.removeCallbacks(mTick);
        mCurrentState = STATE_IDLE;
        updateWidget();
        super.onDestroy();
    }

    // ---- recording ----

    public void record(RecordParamsSetting.RecordParams params, int maxBytes) {
        // A paused recording resumes and a running one is left alone.
        if (mCurrentState == STATE_PAUSE_RECORDING) {
            goonRecord();
            return;
        }
        if (mCurrentState == STATE_RECORDING) {
            return;
        }
        // The checks run in order: a phone call, then an unsaved earlier file (deleted), then
        // storage. Each failure reports its code and leaves the state unchanged.
        if (SoundRecorderUtils.phoneIsInUse()) {
            notifyError(ERROR_PHONE_IN_USE);
            return;
        }
        if (mWaitToSave) {
            discardFile();
        }
        File dir = getRecordingDir();
        if (dir == null) {
            notifyError(ERROR_NO_STORAGE);
            return;
        }
        mParams = params;
        mMaxBytes = maxBytes;
        // The file is named from the name, the extension and ".tmp", e.g.
        // "Rec_yyyyMMdd_HHmmss.m4a.tmp"; saveRecord later strips the ".tmp".
        File file = new File(dir, getDefaultName(dir, params.mExtension) + params.mExtension + TMP);
        try {
            // the device's recorder writes the audio into this file
            file.createNewFile();
            mRecorder.startRecording(params, file.getAbsolutePath(), maxBytes, this, this);
        } catch (IOException | RuntimeException e) {
            TCTLogUtils.e(TAG, "record failed: " + e);
            // The empty file is removed so no stray ".tmp" stays behind.
            file.delete();
            notifyError(ERROR_RECORDER);
            return;
        }
        // The counters reset only after start succeeded, so a failed start keeps the earlier
        // values.
        mCurrentFilePath = file.getAbsolutePath();
        mSaveFileUri = null;
        mRecordedMillis = 0;
        mRecordStart = SystemClock.elapsedRealtime();
        setState(STATE_RECORDING);
    }

    public void pauseRecord() {
        if (mCurrentState == STATE_RECORDING) {
            mRecorder.pauseRecording();
            // Closes the running stretch so the paused time is not counted.
            mRecordedMillis += SystemClock.elapsedRealtime() - mRecordStart;
            setState(STATE_PAUSE_RECORDING);
        }
    }

    public void goonRecord() {
        if (mCurrentState == STATE_PAUSE_RECORDING) {
            mRecorder.resumeRecording();
            // A new stretch starts; mRecordedMillis already holds the time before the pause.
            mRecordStart = SystemClock.elapsedRealtime();
            setState(STATE_RECORDING);
        }
    }

    /** Ends the recording; the file waits for saveRecord or discardRecord. */
    public void stopRecord() {
        if (mCurrentState == STATE_RECORDING || mCurrentState == STATE_PAUSE_RECORDING) {
            if (mCurrentState == STATE_RECORDING) {
                // pauseRecord already added a paused recording's time, so only a running one adds
                // its last stretch here.
                mRecordedMillis += SystemClock.elapsedRealtime() - mRecordStart;
            }
            mRecorder.stopRecording();
            // The state goes to idle, but mCurrentFilePath and mRecordedMillis stay for
            // saveRecord.
            mWaitToSave = true;
            setState(STATE_IDLE);
        }
    }

    /**
     * Gives the waiting recording its name: target, or the default name when null. Fails when
     * nothing waits, the target exists or the rename fails.
     */
    public boolean saveRecord(boolean notify, File target) {
        if (!mWaitToSave || TextUtils.isEmpty(mCurrentFilePath)) {
            return false;
        }
        File tmp = new File(mCurrentFilePath);
        if (target == null) {
            // The default target drops the ".tmp" suffix: ".../Recording/Rec_X.m4a.tmp" becomes
            // ".../Recording/Rec_X.m4a".
            target = new File(mCurrentFilePath.substring(0, mCurrentFilePath.length() - TMP.length()));
        }
        // An existing target is never overwritten. On failure the file keeps waiting under its
        // ".tmp" name.
        if (target.exists() || !tmp.renameTo(target)) {
            return false;
        }
        mWaitToSave = false;
        mCurrentFilePath = target.getAbsolutePath();
        // The insert runs before mRecordedMillis is zeroed, because insertToMediaStore writes that
        // value as the duration. The Uri is null if the insert fails.
        mSaveFileUri = insertToMediaStore(target);
        mRecordedMillis = 0;
        if (notify && mEventListener != null) {
            // Event 1 follows a save; discardRecord sends event 2.
            mEventListener.onEvent(1);
        }
        updateWidget();
        return true;
    }

    public void discardRecord() {
        // Does nothing unless a file waits, so a second call has no effect.
        if (mWaitToSave) {
            discardFile();
            if (mEventListener != null) {
                mEventListener.onEvent(2);
            }
            updateWidget();
        }
    }

    private void discardFile() {
        // Clearing the path makes getRemainingTime give -1 and isStorageLower give false
        // afterward.
        new File(mCurrentFilePath).delete();
        mWaitToSave = false;
        mCurrentFilePath = null;
        mRecordedMillis = 0;
    }

    /** Back to idle: stops what runs and drops an unsaved recording. */
    public void reset() {
        // A running recording is first stopped and marked waiting, so the discard below deletes it
        // too.
        if (mCurrentState == STATE_RECORDING || mCurrentState == STATE_PAUSE_RECORDING) {
            mRecorder.stopRecording();
            mWaitToSave = true;
        }
        releasePlayer();
        if (mWaitToSave) {
            discardFile();
        }
        mCurrentFilePath = null;
        mRecordedMillis = 0;
        mLastPlayDuration = 0;
        setState(STATE_IDLE);
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    public boolean isCurrentFileWaitToSave() {
        return mWaitToSave;
    }

    public Uri getSaveFileUri() {
        return mSaveFileUri;
    }

    public Recorder getRecorder() {
        return mRecorder;
    }

    public long getCurrentProgressInMillSecond() {
        switch (mCurrentState) {
            case STATE_RECORDING:
                return mRecordedMillis + SystemClock.elapsedRealtime() - mRecordStart;
            case STATE_PLAYING:
            case STATE_PAUSE_PLAYING:
                // Uses mPlayer, which is non-null in both playing states.
                return mPlayer.getCurrentPosition();
            case STATE_STOP_PLAYING:
                return 0;
            // For idle or paused recording, this is the time recorded so far, which is 0 after a
            // save or discard.
            default:
                return mRecordedMillis;
        }
    }

    public int getCurrentProgressInSecond() {
        // Truncates, so 1999 ms gives 1.
        return (int) (getCurrentProgressInMillSecond() / 1000);
    }

    public float getCurrentProgressInSecondForFloat() {
        return getCurrentProgressInMillSecond() / 1000f;
    }

    /** Seconds still to record: the smaller of the free space and the caller's size limit. */
    public long getRemainingTime() {
        // Gives -1 while no settings or no current file are held.
        if (mParams == null || TextUtils.isEmpty(mCurrentFilePath)) {
            return -1;
        }
        // Bytes per second come from the bit rate, with 1 as the floor: 128000 bit/s gives 16000,
        // and AMR's 12200 gives 1525.
        long bytesPerSecond = Math.max(1, mParams.mBitRate / 8);
        long remaining = new File(mCurrentFilePath).getParentFile().getUsableSpace();
        if (mMaxBytes > 0) {
            remaining = Math.min(remaining,
                    mMaxBytes - getCurrentProgressInMillSecond() * bytesPerSecond / 1000);
        }
        // The free space is capped by the limit minus the estimated bytes written. Example: at
        // 16000 B/s with a limit of 1,600,000 and 40 s recorded, 1,600,000 − 640,000 = 960,000
        // bytes, which gives 60 s; the result is never below 0.
        return Math.max(0, remaining / bytesPerSecond);
    }

    public boolean isStorageLower() {
        return !TextUtils.isEmpty(mCurrentFilePath)
                && new File(mCurrentFilePath).getParentFile().getUsableSpace() < LOW_STORAGE_BYTES;
    }

    /** Whether the recording (running or waiting) lies on the volume the media Uri names. */
    public boolean isCurrentAccessStorage(Uri uri) {
        // A plain prefix match of paths. It counts only a running, paused or waiting recording.
        return uri != null && uri.getPath() != null && !TextUtils.isEmpty(mCurrentFilePath)
                && (mCurrentState == STATE_RECORDING || mCurrentState == STATE_PAUSE_RECORDING || mWaitToSave)
                && mCurrentFilePath.startsWith(uri.getPath());
    }

    /** The screen is closing: a recording in progress or waiting is saved under its name. */
    public void closeRecorderState() {
        // stopRecord runs first so a running recording becomes waiting. Saving under the default
        // name fails if that name already exists, and the file then stays waiting.
        stopRecord();
        if (mWaitToSave) {
            saveRecord(false, null);
        }
    }

    public void resetLastParams() {
        // After this, the widget start command uses the default settings and getRemainingTime
        // returns -1.
        mParams = null;
        mMaxBytes = -1;
    }

    public void requestFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for a long-lasting music focus with the service as listener, so onAudioFocusChange
        // below hears later losses.
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A lasting or transient loss pauses playback; recording is untouched, and other changes
        // are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pausePlay();
        }
    }

    // ---- playback ----

    public boolean playFile(String path) {
        // the paused file resumes where it stopped
        if (mCurrentState == STATE_PAUSE_PLAYING && mPlayer != null && TextUtils.equals(path, mCurrentFilePath)) {
            playCurrentFile();
            return true;
        }
        // Any player is released before the path is checked, so an empty or missing path also ends
        // the current player.
        releasePlayer();
        // the lists call it with no path when they bind without a row to play
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (!new File(path).exists()) {
            notifyError(ERROR_FILE_NOT_FOUND);
            return false;
        }
        // prepare is synchronous on the caller's thread. On failure the player is released and
        // ERROR_PLAYER is reported.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.setOnCompletionListener(this);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            TCTLogUtils.e(TAG, "play failed: " + e);
            releasePlayer();
            notifyError(ERROR_PLAYER);
            return false;
        }
        mCurrentFilePath = path;
        // The duration is kept here so it stays available after the player is released.
        mLastPlayDuration = mPlayer.getDuration();
        setState(STATE_PLAYING);
        return true;
    }

    /** Play/pause toggle of the current file; a stopped file plays again from the start. */
    public void playCurrentFile() {
        if (mCurrentState == STATE_PLAYING) {
            pausePlay();
        } else if (mCurrentState == STATE_PAUSE_PLAYING) {
            mPlayer.start();
            setState(STATE_PLAYING);
        } else if (mCurrentState == STATE_STOP_PLAYING) {
            // Plays again from the beginning by building a new player.
            playFile(mCurrentFilePath);
        }
    }

    public void pausePlay() {
        if (mCurrentState == STATE_PLAYING) {
            mPlayer.pause();
            setState(STATE_PAUSE_PLAYING);
        }
    }

    public void stopPlay() {
        if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSE_PLAYING) {
            // The player is released rather than stopped, so a later play builds a new one.
            releasePlayer();
            setState(STATE_STOP_PLAYING);
        }
    }

    public void seek(long millis) {
        if (mPlayer != null && (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSE_PLAYING)) {
            mPlayer.seekTo((int) millis);
        }
    }

    public long getCurrentFileDurationInMillSecond() {
        // While a player exists or after playback ends, this is the played file's length;
        // otherwise it is the recorded length.
        if (mPlayer != null || mCurrentState == STATE_STOP_PLAYING) {
            return mLastPlayDuration;
        }
        return mRecordedMillis;
    }

    public long getCurrentFileDurationInSecond() {
        return getCurrentFileDurationInMillSecond() / 1000;
    }

    /** Closes an open player; true when there was one (the caller's Back is used up). */
    public boolean closePlayerState() {
        if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSE_PLAYING) {
            // stopPlay and then reset leave the service idle with no current file.
            stopPlay();
            reset();
            return true;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the file, the player is freed at once and the state becomes stopped;
        // mCurrentFilePath stays for a replay.
        releasePlayer();
        setState(STATE_STOP_PLAYING);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    // ---- recorder callbacks ----

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            // the caller's size limit is reached: the recording ends and is saved
            stopRecord();
            // Passing notify as true sends event 1, as a save by the user does.
            saveRecord(true, null);
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // The order matters: stop marks the file waiting, discard then deletes it and sends event
        // 2, and the error code goes out last.
        stopRecord();
        discardRecord();
        notifyError(ERROR_RECORDER);
    }

    // ---- listeners ----

    public void setEventListener(OnEventListener listener) {
        mEventListener = listener;
    }

    public void setErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void setStateChangedListener(OnStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    public void setOnSoundRecordBindListener(OnSoundRecordBindListener listener) {
        mSoundRecordBindListener = listener;
    }

    public void setOnRecordingFileListBindListener(OnRecordingFileListBindListener listener) {
        mRecordingFileListBindListener = listener;
    }

    public void setOnRunInBackgroundListener(OnRunInBackgroundListener listener) {
        mRunInBackgroundListener = listener;
    }

    public boolean isListener(Object object) {
        // True only for the event, error or state listener; the other three listeners are not
        // compared.
        return object != null && (object == mEventListener || object == mErrorListener
                || object == mStateChangedListener);
    }

    /** Drops the listeners a closing screen set, so the service holds no screen. */
    public void setAllListenerSelf() {
        // The two bind listeners stay as set.
        mEventListener = null;
        mErrorListener = null;
        mStateChangedListener = null;
        mRunInBackgroundListener = null;
    }

    // ---- helpers ----

    private void setState(int state) {
        mCurrentState = state;
        // Removing the tick first keeps at most one pending; only the recording state posts it
        // again.
        mHandler.removeCallbacks(mTick);
        if (state == STATE_RECORDING) {
            mHandler.postDelayed(mTick, AMPLITUDE_TICK);
        }
        if (mStateChangedListener != null) {
            mStateChangedListener.onStateChanged(state);
        }
        updateWidget();
    }

    private void notifyError(int errorCode) {
        if (mErrorListener != null) {
            mErrorListener.onError(errorCode);
        }
    }

    private void updateWidget() {
        // Stored before drawing, so mTick redraws only when the second changes.
        mLastWidgetSecond = getCurrentProgressInSecond();
        int[] ids = AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, SoundRecorderWidget.class));
        // With no widget placed, nothing is drawn; the wave is drawn only while recording.
        if (ids != null && ids.length > 0) {
            SoundRecorderWidget.getInstance().performUpdate(this, ids);
            if (mCurrentState == STATE_RECORDING) {
                SoundRecorderWidget.getInstance().WaveUpdate(this, ids);
            }
        }
    }

    private File getRecordingDir() {
        // An empty setting falls back to the primary external storage root. The "Recording" folder
        // is made there if needed, and null is returned if it cannot be made.
        String root = SoundRecorderUtils.getDefaultPath(this);
        if (TextUtils.isEmpty(root)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        File dir = new File(root, RECORDING_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    private String getDefaultName(File dir, String extension) {
        // Locale.US keeps the digits ASCII whatever the device language is.
        String name = new SimpleDateFormat("'Rec'_yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String candidate = name;
        // A suffix counts up from 1 until neither the saved name nor the ".tmp" name exists:
        // "Rec_…", then "Rec_…_1", then "Rec_…_2".
        for (int i = 1; new File(dir, candidate + extension).exists()
                || new File(dir, candidate + extension + TMP).exists(); i++) {
            candidate = name + "_" + i;
        }
        return candidate;
    }

    private Uri insertToMediaStore(File file) {
        // MediaStore dates are seconds since the epoch, hence the division.
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, SoundRecorderUtils.getFileNameFromPath(file.getAbsolutePath()));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mParams != null ? mParams.mMimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.DURATION, mRecordedMillis);
        values.put(MediaStore.MediaColumns.DATE_ADDED, now);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        try {
            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            // An insert failure is logged and gives null; the renamed file stays in place.
            TCTLogUtils.e(TAG, "insert failed: " + e);
            return null;
        }
    }
}
