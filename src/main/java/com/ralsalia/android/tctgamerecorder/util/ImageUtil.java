package com.ralsalia.android.tctgamerecorder.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class ImageUtil {

    /** A frame of the video as a thumbnail, or null when none can be taken. */
    public static Bitmap getVideoThumb(String path) {
        // MINI_KIND is the larger of the thumbnail kinds, not the micro one.
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
