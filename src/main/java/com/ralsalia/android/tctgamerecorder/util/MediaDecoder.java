/*
 * Copies a time range out of a media file into a new MPEG-4 file without decoding or re-encoding.
 * An extractor reads the compressed samples and a muxer writes them straight into the output.
 * trimVideo first registers each video and audio track's format with the muxer and checks the
 * requested range against the video duration. It then copies the video samples, then the audio
 * samples, one track at a time through a single shared buffer. All times are microseconds, and
 * written times are shifted so the clip starts near zero. The extractor, muxer, paths and format
 * live in fields that each call replaces, so calls on one instance must not overlap.
 */
package com.ralsalia.android.tctgamerecorder.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaDecoder {
    private String mVideoFilePath;
    private String mOutputFilePath;
    private MediaExtractor mMediaExtractor;
    /**
     * Format and MIME type of the track most recently inspected in the track loop; each iteration
     * overwrites them.
     */
    private MediaFormat mMediaFormat;
    private String mMimeType;
    private MediaMuxer mMediaMuxer;
    private static final String TAG = "MediaDecoder";
    public MediaDecoder() {
        super();
    }

    /**
     * clipPoint and clipDuration are on the source timeline, e.g. 5,000,000 and 3,000,000 ask for
     * seconds 5 to 8. Returns false, with extractor and muxer released, when a file can't be
     * opened, the range is rejected, or no video track with a nonzero max input size exists;
     * otherwise copies and returns true.
     */
    public boolean trimVideo(String path, long clipPoint, long clipDuration, String outputPath) {
        mVideoFilePath = path;
        mOutputFilePath = outputPath;
        // The *Index variables hold muxer track numbers from addTrack, while videoTrack and
        // audioTrack hold extractor track numbers; -1 marks a kind of track not found.
        int videoTrackIndex = 0;
        int videoTrack = -1;
        int audioTrack = -1;
        int audioTrackIndex = -1;
        int maxInputSize = -1;
        int audioMaxInputSize = -1;
        long videoDuration = -1;
        int width = 0;
        int height = 0;
        // pretimeUs is the source time that becomes zero in the output; it starts at clipPoint and
        // can only move earlier.
        long pretimeUs = clipPoint;
        mMediaExtractor = new MediaExtractor();
        try {
            mMediaExtractor.setDataSource(mVideoFilePath);
            mMediaMuxer = new MediaMuxer(mOutputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // Either the source or the output could not be opened, and the extractor is released
            // because nothing further runs.
            Log.e(TAG, "error path"+e.getMessage());
            mMediaExtractor.release();
            return false;
        }
        Log.e(TAG, "track count is: "+mMediaExtractor.getTrackCount());
        // When a file has several tracks of one kind, the last one found is the one copied, since
        // its index replaces the earlier ones.
        for (int i = 0; i < mMediaExtractor.getTrackCount(); i++) {
            mMediaFormat = mMediaExtractor.getTrackFormat(i);
            mMimeType = mMediaFormat.getString(MediaFormat.KEY_MIME);
            Log.d(TAG, "file mime is "+mMimeType);
            if (mMimeType.startsWith("video/")) {
                videoTrack = i;
                width = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                height = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                maxInputSize = mMediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                videoDuration = mMediaFormat.getLong(MediaFormat.KEY_DURATION);
                Log.e(TAG, "width and height is " + width + " " + height + "; maxInputSize is " + maxInputSize + "; duration is " + videoDuration);
                // A range running past the end is accepted and simply stops at the last sample;
                // only a start at or beyond the end, or a zero length, is refused.
                if (videoDuration == 0 || clipPoint >= videoDuration || clipDuration == 0) {
                    Log.e(TAG, "clipPoint is " + clipPoint + "; clipDuration is " + clipDuration + "; videoDuration is " + videoDuration);
                    Log.e(TAG, "clip point is error!");
                    mMediaMuxer.release();
                    mMediaExtractor.release();
                    return false;
                }
                // The muxer needs every track added before start(), which is why all tracks are
                // registered in this loop before any copying.
                videoTrackIndex = mMediaMuxer.addTrack(mMediaFormat);
            } else if (mMimeType.startsWith("audio/")) {
                audioTrack = i;
                int sampleRate = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                audioMaxInputSize = mMediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                long audioDuration = mMediaFormat.getLong(MediaFormat.KEY_DURATION);
                Log.d(TAG, "sampleRate is " + sampleRate + "; channelCount is " + channelCount + "; audioMaxInputSize is " + audioMaxInputSize + "; audioDuration is " + audioDuration);
                audioTrackIndex = mMediaMuxer.addTrack(mMediaFormat);
            }
        }

        boolean trackStatus = true;
        // A file with no video track ends here as a failure, even if it has audio.
        if (maxInputSize != 0 && videoTrack != -1) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(maxInputSize);
            mMediaMuxer.start();
            mMediaExtractor.selectTrack(videoTrack);
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            videoBufferInfo.presentationTimeUs = 0;
            long videoSampleTime = 0;
            // SEEK_TO_CLOSEST_SYNC lands on the sync sample nearest clipPoint, which can lie
            // before it, so the clip begins on a frame that decodes on its own.
            mMediaExtractor.seekTo(clipPoint, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            while (true) {
                int readVideoSampleSize = mMediaExtractor.readSampleData(byteBuffer, 0);
                if (readVideoSampleSize < 0) {
                    mMediaExtractor.unselectTrack(videoTrack);
                    break;
                }
                videoSampleTime = mMediaExtractor.getSampleTime();
                // If the seek landed early, the zero point moves back to that sample; e.g.
                // clipPoint 5,000,000 with a first sample at 4,800,000 sets pretimeUs to
                // 4,800,000, so that sample is written at 0 and one at 5,000,000 at 200,000.
                if(videoSampleTime < pretimeUs){
                    Log.e("YY", "videoSampleTime <  clipPoint. ");
                    pretimeUs = videoSampleTime;
                }
                videoSampleTime -= pretimeUs;
                Log.e("YY", "videoSampleTime is " + videoSampleTime);
                int trackIndex = mMediaExtractor.getSampleTrackIndex();
                long presentationTimeUs = mMediaExtractor.getSampleTime();
                int sampleFlag = mMediaExtractor.getSampleFlags();
                Log.e(TAG, "Video: trackIndex is " + trackIndex + "; presentationTimeUs is " + presentationTimeUs + "; sampleFlag is " + sampleFlag + "; sampleSize is " + readVideoSampleSize);
                // Samples are kept up to and including source time clipPoint + clipDuration; e.g.
                // 5,000,000 + 3,000,000 stops at the first sample later than 8,000,000.
                if (clipDuration != 0) {
                    if (presentationTimeUs > clipPoint + clipDuration) {
                        mMediaExtractor.unselectTrack(videoTrack);
                        break;
                    }
                }
                // Advancing before the write does no harm, because the sample's bytes are already
                // in byteBuffer and its time and flags were read above.
                mMediaExtractor.advance();

                videoBufferInfo.offset = 0;
                videoBufferInfo.size = readVideoSampleSize;
                videoBufferInfo.flags = sampleFlag;
                // each sample goes out with its own time, shifted to the clip's zero point
                videoBufferInfo.presentationTimeUs = videoSampleTime;
                mMediaMuxer.writeSampleData(videoTrackIndex, byteBuffer, videoBufferInfo);
            }

            // Runs only after the whole video pass, once the video track is unselected, reusing
            // the same byteBuffer.
            if (audioMaxInputSize != 0 && audioTrack != -1) {
                // Audio keeps the video's zero point, so both tracks stay in step; it only drops
                // further if an audio sample comes before it.
                mMediaExtractor.selectTrack(audioTrack);
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                audioBufferInfo.presentationTimeUs = 0;
                long audioSampleTime = 0;
                // The audio track is the only one selected here, so this seek is positioned by
                // audio samples, from where the video starts.
                mMediaExtractor.seekTo(pretimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                while (true) {
                    int readAudioSampleSize = mMediaExtractor.readSampleData(byteBuffer, 0);
                    if (readAudioSampleSize < 0) {
                        mMediaExtractor.unselectTrack(audioTrack);
                        break;
                    }
                    audioSampleTime = mMediaExtractor.getSampleTime();
                    if(audioSampleTime < pretimeUs){
                        pretimeUs = audioSampleTime;
                        Log.e("YY", "audioSampleTime <  clipPoint.");
                    }
                    audioSampleTime -= pretimeUs;
                    Log.e("YY", "AudioSampleTime is "+audioSampleTime);
                    int trackIndex = mMediaExtractor.getSampleTrackIndex();
                    long presentationTimeUs = mMediaExtractor.getSampleTime();
                    Log.e(TAG, "Audio: trackIndex is "+trackIndex+";presentationTimeUs is "+ presentationTimeUs);

                    // Audio ends at the same source time as video, so both tracks cover the same
                    // range.
                    if (clipDuration != 0) {
                        if (presentationTimeUs > clipPoint + clipDuration) {
                            mMediaExtractor.unselectTrack(audioTrack);
                            break;
                        }
                    }

                    mMediaExtractor.advance();

                    audioBufferInfo.offset = 0;
                    audioBufferInfo.size = readAudioSampleSize;
                    // As with video, each audio sample is written with its own shifted time.
                    audioBufferInfo.presentationTimeUs = audioSampleTime;
                    mMediaMuxer.writeSampleData(audioTrackIndex, byteBuffer,audioBufferInfo);
                }
            }
            // stop() finishes the MPEG-4 file; only this success path clears the extractor field.
            mMediaMuxer.stop();
            mMediaMuxer.release();
            mMediaExtractor.release();
            mMediaExtractor = null;
        } else {
            // The muxer was never started on this path, so it is only released.
            trackStatus = false;
            Log.e(TAG, "MaxInputSize  or SourceTrack error!");
            mMediaMuxer.release();
            mMediaExtractor.release();
        }
        return trackStatus;
    }
}
