/*
 * Draws a thumbnail bitmap over a background frame bitmap at a horizontal position supplied by the
 * host view. Both setThumbnail and setX subtract half the thumbnail width, so x holds the
 * thumbnail's left edge. A static flag shared by every instance switches draw to painting both
 * bitmaps at a fixed offset and requesting another frame.
 */
package com.ralsalia.soundrecorder.meetingrecorder.meetingview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class ThumbnailDrawable extends Drawable {

	private Bitmap bitmap;
	/**
	 * Field initializers run before any bounds are set, and a Drawable's default bounds are empty,
	 * so x starts at 0.
	 */
	private float x = getBounds().width() / 2;
	private float y = 80;
	private Paint paint = new Paint();
	private Bitmap thumbBackgroundBitmap;
	private Paint pathPaint;
	private static boolean mShouldClearCanvas = false;

    public ThumbnailDrawable() {
    	paint.setAntiAlias(true);

    	pathPaint = new Paint();
		pathPaint.setColor(Color.WHITE);
		pathPaint.setAntiAlias(true);
		pathPaint.setAlpha(200);
    }

    public void setThumbnail(Bitmap bitmap) {
    	if (bitmap != null) {
    		this.bitmap = bitmap;
        	x = x - this.bitmap.getWidth() / 2;
    	}
    }
    
	public void setX(float x) {
		if (this.bitmap != null) {
			this.x = x - this.bitmap.getWidth() / 2;
		}
	}

	public void reset() {
		this.x = getBounds().width() / 2;
		this.bitmap = null;
	}

	@Override
	public void draw(Canvas canvas) {
		Log.d("editLastPicture", "drawing shouldclear = " + mShouldClearCanvas);
		if (mShouldClearCanvas) {
			canvas.drawBitmap(thumbBackgroundBitmap, -20, y, paint);
			canvas.drawBitmap(bitmap, -20, 200, paint);
			// While the shared flag stays set, this schedules another draw, so this branch
			// repaints on every frame.
			invalidateSelf();
			Log.d("editLastPicture", " clear canvas");
		} else {
			if (bitmap != null && thumbBackgroundBitmap != null) {
				// This centres the thumbnail in its frame. For example, a 300 px frame and a 200
				// px thumbnail give a padding of 50, so the frame starts 50 px left of x.
				int bitmapPadding = (thumbBackgroundBitmap.getWidth() - bitmap
						.getWidth()) / 2;

				canvas.drawBitmap(thumbBackgroundBitmap, x - bitmapPadding, y,
						paint);
				canvas.drawBitmap(bitmap, x, 200, paint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	public void setThumbBG(Bitmap bitmap) {
		thumbBackgroundBitmap = bitmap;
	}

	public int getBitmapLeft() {
		return (int) x;
	}

	public boolean hasThumbnail() {
		return bitmap != null;
	}

	public void clearCanvas(boolean shoudClear) {
		mShouldClearCanvas = shoudClear;
		Log.d("editLastPicture ", " shoud clear is " + mShouldClearCanvas);
	}
}
