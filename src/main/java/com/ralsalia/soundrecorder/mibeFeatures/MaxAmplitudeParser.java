package com.ralsalia.soundrecorder.mibeFeatures;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes an audio file off the main thread and reports the peak sample value for each step
 * interval through a listener.
 */
public class MaxAmplitudeParser {
    private static final String TAG = MaxAmplitudeParser.class.getName();

    public interface OnParseListener {
        /**
         * parse amplitude
         * @param time parse current this time
         * @param amplitude this time's max amplitude
         * @see android.media.MediaRecorder#getMaxAmplitude()
         */
        void onParse(long time, int amplitude);

        void onFinish();
    }

    /**
     * The thread and resume state are static, so only one parse runs at a time: a new parse stops
     * the running one and waits for it to end, then overwrites the resume data of the previous one.
     */
    private static Thread mParseThread = null;
    // resume
    private static String mResumePath = null;
    private static long mResumeTime = 0, mResumeStep = 0;
    private static OnParseListener mResumeListener = null;

    /**
     * start parse amplitude
     * @param file is audio format
     * @param update is parsing amplitude delay time (ms)
     * @param listener callback method
     */
    public static void parse(File file, long update, OnParseListener listener) {
        if (file != null)
            parse(file.getAbsolutePath(), 0, update, listener);
    }

    /**
     * start parse amplitude
     * @param file is audio format
     * @param from parse start time
     * @param update is parsing amplitude delay time (ms)
     * @param listener callback method
     */
    public static void parse(File file, long from, long update, OnParseListener listener) {
        parse(file.getAbsolutePath(), from, update, listener);
    }

    /**
     * start parse amplitude
     * @param path is audio absolute path
     * @param update is parsing amplitude delay time (ms)
     * @param listener callback method
     */
    public static void parse(String path, long update, OnParseListener listener) {
        parse(path, 0, update, listener);
    }

    /**
     * start parse amplitude
     * @param path is audio absolute path
     * @param from parse start time
     * @param step is parsing amplitude delay time (ms)
     * @param listener callback method
     */
    public static void parse(final String path, final long from, final long step, final OnParseListener listener) {

        // Invalid input returns without starting a thread or calling onFinish.
        if (path == null || path.isEmpty() || step <= 0 || listener == null)
            return;

        Thread running = mParseThread;
        if (running != null) {
            running.interrupt();
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // init resume data
        mResumePath = path;
        mResumeTime = from;
        mResumeStep = step;
        mResumeListener = listener;

        mParseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode(path, from, step, listener);
                // Clearing the field when decoding ends lets resume start a fresh thread.
                mParseThread = null;
            }

        }, "AmplitudeParser");

        mParseThread.start();
    }

    public static void pause() {
        if (mParseThread != null) {
            // Interrupting ends the decode loop at its next check; mResumeTime then holds the last
            // queued sample time for resume.
            mParseThread.interrupt();
        }
    }

    public static void resume() {
        if (mParseThread == null) {
            mParseThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Resume decodes again from mResumeTime with the arguments of the last parse
                    // call; after end of stream that time is 0, so it starts over.
                    decode(mResumePath, mResumeTime, mResumeStep, mResumeListener);
                    mParseThread = null;
                }
            }, "AmplitudeParser");

            mParseThread.start();
        }
    }

    private static void decode(String path, long from, long update, OnParseListener listener) {
        MediaExtractor extractor = null;
        MediaCodec codec = null;

        try {

            extractor = new MediaExtractor();
            extractor.setDataSource(path);

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);

                String mime = format.getString(MediaFormat.KEY_MIME);
                // find audio info
                if (mime.startsWith("audio/")) {
                    extractor.selectTrack(i);

                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    break;
                }
            }

            if (codec == null) {
                Log.e(TAG, "Can't find audio info!");
                return;
            }

            codec.start();
            if (from > 0) {
                // This seeks to the closest sync sample, so decoding can begin somewhat before the
                // requested time.
                extractor.seekTo(from, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            boolean isEOS = false;

            long curTime = 0;
            // The step is given in milliseconds but presentation times are in microseconds; a step
            // of 100 becomes 100000 µs.
            long updateTime = update * 1000;
            // The first report comes when output reaches one step past the start time, and the
            // next time moves one step per report.
            long nextCalculationTime = from + updateTime;
            int value;
            int peak = 0;

            while (!Thread.interrupted()) {
                if (!isEOS) {

                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            // We shouldn't stop at this point, just pass the EOS
                            // flag to decoder, we will get it again from the
                            // dequeueOutputBuffer
                            mResumeTime = 0;
                            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                        } else {
                            mResumeTime = extractor.getSampleTime();
                            codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }

                }

                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.d(TAG, "New format " + codec.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d(TAG, "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
                        Log.v(TAG, "We can't use this buffer but render it due to the API limit, " + outBuffer);
                        for (int i = info.offset; i < info.size; i += 2) {
                            // Samples are read as 16-bit values from the buffer's current
                            // position, and only positive values raise the peak, so it is never
                            // below 0.
                            value = outBuffer.getShort();
                            if (peak < value) {
                                peak = value;
                            }
                        }

                        curTime = info.presentationTimeUs;
                        if (curTime >= nextCalculationTime) {

                            if (listener != null) {
                                // The peak covers all buffers since the last report; the reported
                                // time is converted back to milliseconds.
                                listener.onParse(curTime / 1000, peak);
                            }

                            nextCalculationTime += updateTime;
                            peak = 0;
                        }

                        codec.releaseOutputBuffer(outIndex, true);
                        break;
                }

                // All decoded frames have been consumed, we can stop now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }

            // onFinish is reached on end of stream or after an interrupt, but not when no audio
            // track is found or decoding throws.
            listener.onFinish();

        } catch (IOException e) {
            Log.e(TAG, "decode failed", e);
        } finally {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

}
