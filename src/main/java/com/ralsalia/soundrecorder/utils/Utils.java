package com.ralsalia.soundrecorder.utils;

public class Utils {

    public static final long AMPLITUDE_GATHER_STEP = 100;
    public static final long UPDATE_TIMER_VIRE_POST_DELAYED = 50;

    // Converts a raw amplitude to a wave level; amplitudes below the reference yield 1
    public static float formatMaxAmplitude(double maxAmplitude){
        double mRef = 500.0; // reference amplitude
        // Example: 5000 gives ratio 10, so the level is 35 * log10(10) = 35; 50000 gives 70.
        double mRatio = maxAmplitude / mRef;
        double mEMA = 0.0;
        if (mRatio >= 1) {
            mEMA = 35 * Math.log10(mRatio);
        } else {
            mEMA = 1;
        }
        return (float)mEMA;
    }
}
