/*
 * Scales a bitmap by one factor with filtering and never goes below 1×1 pixels: 200×100 at 0.5
 * gives 100×50, and at 0.001 both sides round to 0 and become 1.
 */
package com.ralsalia.soundrecorder.meetingrecorder.meetingview;

import android.graphics.Bitmap;

public class CropView {

    public static Bitmap zoomBitmap(Bitmap bitmap, float zoomSize) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * zoomSize));
        int height = Math.max(1, Math.round(bitmap.getHeight() * zoomSize));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
