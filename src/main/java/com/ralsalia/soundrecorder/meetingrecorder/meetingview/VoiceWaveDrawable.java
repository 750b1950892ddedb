/*
 * Draws a waveform from amplitude samples as vertical bars around a horizontal baseline, with the
 * current time at the horizontal centre and earlier samples to its left, plus yellow lines with an
 * icon at marked times. Samples come in one at a time through addAmplitude or as a whole list
 * through addData. setType picks recording mode, where the newest sample sets the current time, or
 * playing mode, where the time given to addData does. The baseline and the icon margin are static
 * fields, so every instance shares them, and each bounds change or construction overwrites them.
 */
package com.ralsalia.soundrecorder.meetingrecorder.meetingview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.telecom.Log;

import com.ralsalia.soundrecorder.R;
import com.ralsalia.soundrecorder.SoundRecorderApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VoiceWaveDrawable extends Drawable {
    private static final int AMPLITUDE_MAX = 100;
    /**
     * Replaced by half the bounds height in onBoundsChange; 312 applies only until the first
     * bounds are set.
     */
    private static float WAVE_BASE_LINE = 312;
    private static int MARK_LINE_MARGIN_BOTTOM;
    private float strokeWidth = 5;
    private float timeZone = TimeLine.timeZone;
    private int mState = TimeLine.RECORDING;
    /**
     * Width in milliseconds of the buckets used by addAmplitude and of the grid steps used by draw
     * in recording mode.
     */
    private long mUnitTime = 500;
    private float mProgress = 0;
    private ArrayList<Long> mMarkTimes;
    private long mCurrentTime;
    private Drawable mMarkLineDrawable;

    /**
     * amplitude samples, each map holding an "amplitude" and a "time" entry
     *
     * @see com.ralsalia.soundrecorder.mibeFeatures.MaxAmplitudeParser.OnParseListener
     */
    private List<Map<String, Float>> raw_wave;
    private Paint paint, markPaint;

    public VoiceWaveDrawable(@NonNull List<Map<String, Float>> raw_datas) {
        this.raw_wave = raw_datas;
        final Resources resources = SoundRecorderApplication.getInstance().getResources();
        mMarkLineDrawable = resources.getDrawable(R.drawable.icon_mark, null);
        MARK_LINE_MARGIN_BOTTOM = resources.getDimensionPixelOffset(R.dimen.mark_adapter_item_height);
        paint = new Paint();
        markPaint = new Paint();
        // The colour has no alpha byte, so the setAlpha call after it gives the bars an opacity of
        // 191 out of 255.
        paint.setColor(0xB5B5B5);
        paint.setAlpha(191);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        markPaint.setColor(0xFFFFFF00);
        markPaint.setStrokeWidth(2);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Integer division, so a height of 401 puts the baseline at 200.
        WAVE_BASE_LINE = bounds.height() / 2;
        super.onBoundsChange(bounds);
    }

    public void setUnitTime(long unitTime) {
        this.mUnitTime = unitTime;
    }

    /**
     * Appends an amplitude sample to the end of the record, then thins the record so that
     * each unit time keeps at most two samples.
     *
     * @param amplitude the sampled amplitude
     * @param time the recording time of the sample
     */
    public boolean addAmplitude(float amplitude, float time) {
        Map<String, Float> tempMap = new HashMap<>();
        tempMap.put("amplitude", amplitude);
        tempMap.put("time", time);

        this.raw_wave.add(tempMap);

        float lowerBound = 0;
        float upperBound = mUnitTime;
        Map<String, Float> toolPreMap = null;
        Map<String, Float> toolNowMap = null;

        // The scan runs over a copy, so the removals below do not break its iteration.
        for (Map<String, Float> dateUnit : new ArrayList<>(raw_wave)) {
            // Keeps the first sample of each bucket and the latest one, removing any sample in
            // between. With a unit of 500, samples at 100, 200 and 300 ms leave only 100 and 300.
            if (dateUnit.get("time") >= lowerBound && dateUnit.get("time") < upperBound) {
                if (toolPreMap == null) {
                    toolPreMap = dateUnit;
                } else if (toolNowMap == null) {
                    toolNowMap = dateUnit;
                } else {
                    this.raw_wave.remove(toolNowMap);
                    toolNowMap = dateUnit;
                }

            } else {
                // A sample outside the window moves the window forward by a single unit and
                // becomes the first sample of the new pair.
                lowerBound += mUnitTime;
                upperBound += mUnitTime;
                toolPreMap = dateUnit;
                toolNowMap = null;
            }
        }

        // Always returns true.
        return true;
    }

    public void addData(List<Map<String, Float>> datas, long now) {
        // Keeps the list reference, so later addAmplitude calls add to the caller's list.
        this.raw_wave = datas;
        mCurrentTime = now;
    }

    public void setMarkTimes(ArrayList<Long> marks) {
        mMarkTimes = marks;
    }

    public void setCurrentProgress(float progress) {
        mProgress = progress;
    }

    public void setType(int i) {
        mState = i;
    }

    @Override
    public void draw(Canvas canvas) {
        //TIPS : the time unit is millisecond
        if (mState == TimeLine.RECORDING) {
            if (raw_wave == null || raw_wave.size() < 1)
                return;

            //To prevent zigzag, to correct the value
            float lowerBound = 0;
            float toolPreTime = -1;
            float toolPreHeight = -1;
            float nowTime = raw_wave.get(raw_wave.size() - 1).get("time");
            // The newest sample's time becomes the current time, which the mark loop below also
            // uses.
            mCurrentTime = (long) nowTime;

            Log.i("sjq", getBounds().height() + "");
            //To draw a wave
            for (Map<String, Float> dateUnit : raw_wave) {
                // Scales the amplitude to half the bounds height: amplitude 50 with height 400
                // gives 100, a bar from 100 to 300 around a baseline of 200.
                float height = dateUnit.get("amplitude") / AMPLITUDE_MAX * getBounds().height() / 2;
                float drawTime = dateUnit.get("time");

                // Draws at most one bar per grid step. When the previous sample lies closer to the
                // step boundary, its time and height are drawn instead. With a boundary of 500, a
                // previous sample at 480 and a current one at 560, the gap is 20 against 60, so
                // 480 is drawn.
                if (drawTime >= lowerBound) {
                    if (toolPreTime >= 0) {
                        if (lowerBound - toolPreTime >= drawTime - lowerBound) {

                        } else {
                            drawTime = toolPreTime;
                            height = toolPreHeight;
                        }
                    }

                    // The bounds width spans timeZone minutes. With a width of 1080 and one
                    // minute, that is 0.018 px per ms, so a sample 10000 ms old lands 180 px left
                    // of centre.
                    float distanceBetweenPenAndCurrentTime = (getBounds().width() / (timeZone * 60 * 1000)) * (nowTime - drawTime);
                    float x = getBounds().width() / 2 - distanceBetweenPenAndCurrentTime;
                    float startY = WAVE_BASE_LINE - height;
                    float stopY = WAVE_BASE_LINE + height;
                    // Bars only go as far left as the left edge. Since nowTime is the newest
                    // sample's time, none is placed to the right of centre.
                    if (x >= 0) {
                        canvas.drawLine(x, startY, x, stopY, paint);
                    }

                    lowerBound += mUnitTime;
                }

                //update the toolMap
                toolPreTime = drawTime;
                toolPreHeight = height;
            }


        } else if (mState == TimeLine.PLAYING) {
            if (raw_wave.size() < 1)
                return;
            Log.i("sjq", getBounds().height() + "");
            for (Map<String, Float> dateUnit : raw_wave) {
                float height = dateUnit.get("amplitude") / AMPLITUDE_MAX * getBounds().height() / 2;
                float drawTime = dateUnit.get("time");

                // Measured from the time given to addData, so samples after it are drawn to the
                // right of centre.
                float distanceBetweenPenAndCurrentTime = (getBounds().width() / (timeZone * 60 * 1000)) * (mCurrentTime - drawTime);
                float x = getBounds().width() / 2 - distanceBetweenPenAndCurrentTime;
                float startY = WAVE_BASE_LINE - height;
                float stopY = WAVE_BASE_LINE + height;
                if (x >= 0 && x <= getBounds().width())
                    canvas.drawLine(x, startY, x, stopY, paint);

            }

        }

        if (mMarkTimes != null) {
            for (long marktime : mMarkTimes) {
                float distanceBetweenPenAndCurrentTime = (getBounds().width() / (timeZone * 60 * 1000)) * (mCurrentTime - marktime);
                float x = getBounds().width() / 2 - distanceBetweenPenAndCurrentTime;

                if (x >= 0 && x <= getBounds().width()) {
                    // Leaves the bottom 48 px free below the line.
                    canvas.drawLine(x, 0, x, getBounds().height() - 48, markPaint);
                    int markLineCenter = mMarkLineDrawable.getIntrinsicWidth();
                    Rect markLineRect = new Rect();
                    // The icon is centred on x with half its intrinsic width on each side. Its
                    // bottom sits MARK_LINE_MARGIN_BOTTOM above the bottom edge.
                    markLineRect.set((int) (x - markLineCenter / 2), 0, (int) (x + markLineCenter / 2), getBounds().height() - MARK_LINE_MARGIN_BOTTOM);
                    mMarkLineDrawable.setBounds(markLineRect);
                    mMarkLineDrawable.draw(canvas);
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is the value of PixelFormat.UNKNOWN.
        return 0;
    }
}
