/*
 * Drives one MediaRecorder per recording: startRecording builds and starts it from a RecordParams,
 * pause, resume and stop act on it, and release drops it. While nothing records, the field is
 * null, so each control call does nothing and getMaxAmplitude gives 0.
 */
package com.ralsalia.soundrecorder;

import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;

/**
 * The microphone: one MediaRecorder from start to stop, with pause and resume.
 */
public class Recorder {
    private MediaRecorder mRecorder;

    public static int getSDKVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * A maxBytes of zero or less sets no size limit. The setters run in the order MediaRecorder
     * requires: source first, then output format, then the encoder and its parameters, then the
     * output file, all before prepare and start.
     */
    public void startRecording(RecordParamsSetting.RecordParams params, String path, int maxBytes,
            MediaRecorder.OnInfoListener infoListener, MediaRecorder.OnErrorListener errorListener)
            throws IOException {
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(params.mOutputFormat);
            mRecorder.setAudioEncoder(params.mAudioEncoder);
            mRecorder.setAudioChannels(params.mAudioChannels);
            mRecorder.setAudioSamplingRate(params.mSampleRate);
            mRecorder.setAudioEncodingBitRate(params.mBitRate);
            mRecorder.setOutputFile(path);
            if (maxBytes > 0) {
                mRecorder.setMaxFileSize(maxBytes);
            }
            mRecorder.setOnInfoListener(infoListener);
            mRecorder.setOnErrorListener(errorListener);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Any failure releases the half-built recorder and nulls the field before rethrowing,
            // so the caller sees the error and later control calls do nothing.
            release();
            throw e;
        }
    }

    public void pauseRecording() {
        if (mRecorder != null) {
            mRecorder.pause();
        }
    }

    public void resumeRecording() {
        if (mRecorder != null) {
            mRecorder.resume();
        }
    }

    public void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop right after start has no data; the file is kept as it is
            }
            release();
        }
    }

    public int getMaxAmplitude() {
        if (mRecorder == null) {
            return 0;
        }
        try {
            return mRecorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * reset before release returns the recorder to its initial state, and nulling the field marks
     * that nothing records. Callers reach this only with a non-null recorder.
     */
    private void release() {
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
    }
}
