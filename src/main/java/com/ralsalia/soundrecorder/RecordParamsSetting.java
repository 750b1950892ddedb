/*
 * Maps an audio MIME type to the MediaRecorder settings used to record it. isAvailableRequestType
 * checks a requested type, and getRecordParams builds a fresh RecordParams for it. The static mono
 * flag set by setMonoAudioChannel chooses one or two channels for the AAC formats only.
 */
package com.ralsalia.soundrecorder;

import android.media.MediaRecorder;

/**
 * The recording formats: the MIME types a caller may ask for and the recorder settings of each.
 */
public class RecordParamsSetting {
    public static final String AUDIO_NOT_LIMIT_TYPE = "audio/*";
    public static final String AUDIO_AMR = "audio/amr";
    public static final String AUDIO_3GPP = "audio/3gpp";
    public static final String AUDIO_AAC = "audio/aac";
    public static final String AUDIO_MP4 = "audio/mp4";

    /**
     * Only the two AAC branches of getRecordParams read this; AMR is always mono. It is static, so
     * a change holds for every later call in the process.
     */
    private static boolean sMonoAudioChannel;

    /**
     * Plain holder of one format's settings; Recorder.startRecording hands each field to a
     * MediaRecorder.
     */
    public static class RecordParams {
        public String mMimeType;
        public String mExtension;
        public int mOutputFormat;
        public int mAudioEncoder;
        public int mAudioChannels;
        public int mSampleRate;
        public int mBitRate;
    }

    /**
     * Exact, case-sensitive match against the five constants; null gives false.
     */
    public static boolean isAvailableRequestType(String type) {
        return AUDIO_NOT_LIMIT_TYPE.equals(type) || AUDIO_AMR.equals(type)
                || AUDIO_3GPP.equals(type) || AUDIO_AAC.equals(type) || AUDIO_MP4.equals(type);
    }

    public static void setMonoAudioChannel(boolean mono) {
        sMonoAudioChannel = mono;
    }

    /**
     * format 0 is the default format of the type: AMR for audio/amr and audio/3gpp, AAC in an
     * ADTS stream for audio/aac, else AAC in an m4a file.
     */
    public static RecordParams getRecordParams(String mimeType, int format) {
        RecordParams params = new RecordParams();
        // AMR and 3GPP share the AMR-NB encoder at 8000 Hz, one channel and 12200 bit/s; only the
        // container and the extension differ.
        if (AUDIO_AMR.equals(mimeType) || AUDIO_3GPP.equals(mimeType)) {
            params.mMimeType = mimeType;
            params.mExtension = AUDIO_AMR.equals(mimeType) ? ".amr" : ".3gpp";
            params.mOutputFormat = AUDIO_AMR.equals(mimeType)
                    ? MediaRecorder.OutputFormat.AMR_NB : MediaRecorder.OutputFormat.THREE_GPP;
            params.mAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
            params.mAudioChannels = 1;
            params.mSampleRate = 8000;
            params.mBitRate = 12200;
        } else if (AUDIO_AAC.equals(mimeType)) {
            params.mMimeType = AUDIO_AAC;
            params.mExtension = ".aac";
            params.mOutputFormat = MediaRecorder.OutputFormat.AAC_ADTS;
            params.mAudioEncoder = MediaRecorder.AudioEncoder.AAC;
            params.mAudioChannels = sMonoAudioChannel ? 1 : 2;
            params.mSampleRate = 44100;
            params.mBitRate = 128000;
        } else {
            params.mMimeType = AUDIO_MP4;
            params.mExtension = ".m4a";
            params.mOutputFormat = MediaRecorder.OutputFormat.MPEG_4;
            params.mAudioEncoder = MediaRecorder.AudioEncoder.AAC;
            params.mAudioChannels = sMonoAudioChannel ? 1 : 2;
            params.mSampleRate = 44100;
            params.mBitRate = 128000;
        }
        return params;
    }
}
