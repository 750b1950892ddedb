/*
 * Draws a scrolling audio timeline. A waveform drawable fills the view, the current, earlier and
 * later timestamps are written above it, and inserted picture or text marks appear as tabs that
 * slide left as time advances. Callers push the current time through setTime or setData, which
 * update the waveform and invalidate, and onDraw renders everything relative to that time. A
 * thumbnail is drawn beside the newest mark. Tapping it tells the listener whether that mark is a
 * picture or text.
 */
package com.ralsalia.soundrecorder.meetingrecorder.meetingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.ralsalia.soundrecorder.R;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * 时间线view
 */
public class TimeLine extends AppCompatImageView {
	/**
	 * This is in minutes: 0.2 minutes is 12 s, so the side labels show 6 s before and after the
	 * current time.
	 */
	public static float timeZone = 0.2f;
	/**
	 * This is in milliseconds. The one-argument setTime and addAmplitude act only when the time is
	 * an exact multiple of it.
	 */
	private static final int REFRESH_INTERVAL = 200;
	public static int RECORDING = 0;
	public static int PLAYING = 1;

	private float time = 0;
	private List<Map<String, Object>> pointList = new ArrayList<>();
	private Listener mListener;
	private VoiceWaveDrawable voiceWaveDrawable;
	private List<Map<String, Float>> wave = new ArrayList<Map<String, Float>>();
	private ThumbnailDrawable thumbnailDrawable;
	Drawable picTabDrawable = getResources().getDrawable(R.drawable.thumb_bg);
	private int isPic = 0;
	private int isText = 1;
	private int mState = 0;
	private final int BITMAP_WIDTH = 200;
	private final int BITMAP_HEIGHT = 140;
	/**
	 * It is static, so each new view overwrites it and all instances share the last value.
	 */
	private static int TIME_TEXT_POSITION_Y;

	public TimeLine(Context context, AttributeSet attr) {
		super(context, attr);
		TIME_TEXT_POSITION_Y = context.getResources().getDimensionPixelSize(R.dimen.time_line_text_position_y);

		voiceWaveDrawable = new VoiceWaveDrawable(wave);
		thumbnailDrawable = new ThumbnailDrawable();
		Bitmap thumBackground = ((BitmapDrawable) picTabDrawable).getBitmap();

		// This scales the frame to fit 312 by 392. zoomPicBitmap adds a 60 px margin to each
		// source dimension before comparing.
		thumBackground = zoomPicBitmap(thumBackground, 312, 392);
		thumbnailDrawable.setThumbBG(thumBackground);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (voiceWaveDrawable != null) {

			voiceWaveDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
			voiceWaveDrawable.draw(canvas);

			drawTimeText(canvas, time);
			drawPoints(canvas);
		}
	}

	// just a normal formatted time string
	private String getFormattedTime(float time) {
		// This truncates to whole seconds. For example, 3725.9 s gives 01:02:05.
		int t = (int) time;
		int second = t % 60;
		t /= 60;
		int minute = t % 60;
		int hour = t / 60;
		return String.format(Locale.ENGLISH,"%02d:%02d:%02d", hour, minute, second);
	}

	private void drawTimeText(Canvas canvas, float time) {
		String nowTime = getFormattedTime(time);
		String earlierTime = getFormattedTime(time - timeZone / 2 * 60);
		String laterTime = getFormattedTime(time + timeZone / 2 * 60);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		DisplayMetrics mDisplayMetrics = this.getResources().getDisplayMetrics();
		float density = mDisplayMetrics.density;
		paint.setTextSize(8 * density);
		paint.setColor(0xff808080);
		paint.setTextAlign(Paint.Align.CENTER);

		// The earlier label is drawn only after 6 s, so its negative time is never shown.
		if (time > timeZone * 60 / 2) {
			// Side labels sit 9/20 of the width from the centre, inset by 5 px. On a 1000 px view
			// they are centred at 55 and 945.
			canvas.drawText(earlierTime, this.getWidth() / 2 - this.getWidth() * 9 / 20 + 5, TIME_TEXT_POSITION_Y,
					paint);
		}
		canvas.drawText(laterTime, this.getWidth() / 2 + this.getWidth() * 9 / 20 - 5, TIME_TEXT_POSITION_Y,
				paint);
		canvas.drawText(nowTime, this.getWidth() / 2, TIME_TEXT_POSITION_Y, paint);
	}

	public void setUnitTime(long unit) {
		if (voiceWaveDrawable != null) {
			voiceWaveDrawable.setUnitTime(unit);
		}
	}


	public void setTime(int time, float am) {
		// The time is stored in seconds, so 12345 ms becomes 12.345.
		this.time = (float) (time / 1000.0);
		Log.d("timeline", "this.time=" + this.time);
		boolean flag = voiceWaveDrawable.addAmplitude(am, time);
		// The view repaints only on a true result, so not every sample causes a draw.
		if (flag) {
			invalidate();
		}
	}

	public void setMarkTimes(ArrayList<Long> markTimes) {
		voiceWaveDrawable.setMarkTimes(markTimes);
	}

	/*
	 * 添加波形，不使用addAmplitude
	 */
	public void setData(List<Map<String, Float>> data, long time) {
		this.time = time / 1000.0f;
		voiceWaveDrawable.addData(data, time);
		invalidate();
	}

	public void setType(int type) {
		mState = type;
		voiceWaveDrawable.setType(type);
	}

	/*
	 * 会丢动画
	 */
	public void setTime(int time) {
		this.time = (float) (time / 1000.0);
		// For example, 1400 ms leaves remainder 0 and redraws, while 1450 ms leaves 50 and does
		// not.
		int a = time % REFRESH_INTERVAL;

		if (a == 0) {
			invalidate();
		}
	}

	public void addAmplitude(float am) {
		// This rebuilds milliseconds from the stored seconds. For example, 2.0 s gives 2000 % 200
		// = 0, so the sample is added.
		int a = (int) (time * 1000) % REFRESH_INTERVAL;

		if (a == 0) {
			voiceWaveDrawable.addAmplitude(am, time);
			invalidate();
		}
	}

	public void addPoint(boolean isPic) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("time", time);
		map.put("isPic", isPic);

		pointList.add(map);
		invalidate();
	}

	public void addPoint(boolean isPic, int time) {
		Map<String, Object> map = new HashMap<String, Object>();

		// The argument is converted to float without dividing by 1000, unlike setTime. drawPoints
		// compares it with the time in seconds.
		map.put("time", time / 1f);
		map.put("isPic", isPic);

		pointList.add(map);
		invalidate();
	}

	private void drawPoints(Canvas canvas) {
		Log.d("thumb", "pointList.isEmpty() =" + pointList.isEmpty());
		if (!pointList.isEmpty()) {
			Paint paint = new Paint();
			Drawable dw = getResources().getDrawable(R.drawable.icon_insert_pic_tab);
			Drawable txtDw = getResources().getDrawable(R.drawable.icon_insert_txt_tab);

			Bitmap tab = ((BitmapDrawable) dw).getBitmap();
			Bitmap txtTab = ((BitmapDrawable) txtDw).getBitmap();

			paint.setAntiAlias(true);

			float px = 0;
			for (Map<String, Object> map : pointList) {
				float t = (float) map.get("time");
				boolean isPic = (Boolean) map.get("isPic");
				// The current time sits at the centre, and the full width spans 600 time units.
				// For example, with width 1200, time 100 and a mark at 90, the result is 600 -
				// 10*2 = 580.
				px = this.getWidth() / 2 - (time - t) * (this.getWidth() / 600.0f);

				if (isPic) {
					canvas.drawBitmap(tab, px - tab.getWidth() / 2, 97, null);
				} else {
					canvas.drawBitmap(txtTab, px - txtTab.getWidth() / 2, 97, null);
				}
			}
			// After the loop, px holds the last mark's position, so the thumbnail follows the
			// newest mark. A px of exactly 0 skips it.
			if (thumbnailDrawable != null && px != 0) {
				thumbnailDrawable.setX(px);
				thumbnailDrawable.draw(canvas);
			}
		}
	}

	public void setThumbnail(Bitmap bitmap) {
		thumbnailDrawable.clearCanvas(false); // setThumbnail means a picture is inserted,so must clear canvas at first for editPicture to be handled
		thumbnailDrawable.setThumbnail(bitmap);
	}

	public void reset() {
		TCTLogUtils.d("reset", "reset");
		thumbnailDrawable.reset();
		wave.clear();
		pointList.clear();
		time = 0;
		invalidate();
	}

	/**
	 * 缩放Bitmap图片
	 */
	private Bitmap zoomPicBitmap(Bitmap bitmap, int w, int h) {
		// The smaller factor is used so that both dimensions fit. For example, a 100x200 source
		// gives 312/160 = 1.95 and 392/260 ≈ 1.51, so 1.51 is chosen.
		float zoomX = ((float) w) / (bitmap.getWidth() + 60);
		float zoomY = ((float) h) / (bitmap.getHeight() + 60);
		float zoomSize = 0;
		if (zoomY > zoomX) {
			zoomSize = zoomX;
		} else {
			zoomSize = zoomY;
		}
		return CropView.zoomBitmap(bitmap, zoomSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TCTLogUtils.d("timeLine", " on touch event no action is " + event.getAction());

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// The hit box is 200 px wide from the thumbnail's left edge, and spans y from 200 to
			// 340, matching the y of 200 where the thumbnail is painted.
			int bitMapLeft = thumbnailDrawable.getBitmapLeft();
			int bitMapRight = bitMapLeft + BITMAP_WIDTH;
			int bitMapUp = BITMAP_HEIGHT + 60;
			int bitMapButtom = bitMapUp + BITMAP_HEIGHT;

			int x = (int)event.getX();
			int y = (int)event.getY();
			TCTLogUtils.d("timeLine", "event X = " + x + "  event Y = " + y + " bitmapLeft = " + bitMapLeft);
			// Only a thumbnail that is shown can be hit.
			if (thumbnailDrawable.hasThumbnail() && x >= bitMapLeft && x <= bitMapRight && y >= bitMapUp && y <= bitMapButtom) {
				boolean isPic = adjustLastIsPic();
				TCTLogUtils.d("timeLine", " editlastpicture isPic " + isPic);
				if (isPic) {
					if (mListener != null) {
						mListener.onBitmapClicked();
					}
				} else {
					if (mListener != null) {
						mListener.onTextClicked();
						TCTLogUtils.d("timeLine", "the last bitmap is text");
					}
				}
			}
		}
		// Returning the superclass result keeps the image view's normal touch handling.
		return super.onTouchEvent(event);
	}

	public void removeLastPoint() {
		// This throws on an empty list and does not invalidate. removeLastSecondPoint needs at
		// least two marks.
		pointList.remove(pointList.size() - 1);
	}

	public void removeLastSecondPoint() {
		pointList.remove(pointList.size() - 2);
	}


	public boolean adjustLastIsPic() {
		if (pointList.size() > 0) {
			return (boolean) pointList.get(pointList.size() - 1).get("isPic");
		}

		return false;
	}

	public int getPointListSize() {
		return pointList != null ? pointList.size() : 0;
	}

	public interface Listener {
		void onBitmapClicked();

		void onTextClicked();
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}
}
