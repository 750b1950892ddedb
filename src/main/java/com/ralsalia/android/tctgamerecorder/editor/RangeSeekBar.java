/*
 * Draws a grey track, a blue span between two thumbs, and the thumbs, and lets a touch drag the
 * nearer thumb. Positions are kept as fractions from 0 to 1 with mNormalizedMin <= mNormalizedMax.
 * These fractions are mapped to pixels for drawing and to values of T only when the listener is
 * told. Touches are ignored until setRangeValues has set the bounds.
 */
package com.ralsalia.android.tctgamerecorder.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.android.tctgamerecorder.R;

/**
 * A bar with two thumbs choosing a range between the values given to setRangeValues. The listener
 * hears the chosen range when a thumb is let go.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Drawable mThumbNormal;
    private final Drawable mThumbPressed;
    private final Drawable mThumbDisabled;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mThumbSize;

    /**
     * The value bounds are null until setRangeValues, which also puts both thumbs back at the
     * ends.
     */
    private T mAbsoluteMin;
    private T mAbsoluteMax;
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;
    /** 0 none, 1 min thumb, 2 max thumb. */
    private int mPressedThumb = 0;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbNormal = context.getDrawable(R.drawable.seek_thumb_normal);
        mThumbPressed = context.getDrawable(R.drawable.seek_thumb_pressed);
        mThumbDisabled = context.getDrawable(R.drawable.seek_thumb_disabled);
        // The normal drawable's width is the side of the square used for every thumb state and for
        // the track's inset at both ends.
        mThumbSize = mThumbNormal.getIntrinsicWidth();
    }

    public void setRangeValues(T minValue, T maxValue) {
        mAbsoluteMin = minValue;
        mAbsoluteMax = maxValue;
        mNormalizedMin = 0d;
        mNormalizedMax = 1d;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    private T valueOf(double normalized) {
        double min = mAbsoluteMin.doubleValue();
        // Linear map from fraction to value: with bounds 0 and 100, 0.25 gives 25.0. The kind of
        // number is taken from mAbsoluteMin; Integer and Long are rounded, and any other type
        // becomes Double.
        double v = min + normalized * (mAbsoluteMax.doubleValue() - min);
        if (mAbsoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (mAbsoluteMin instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (mAbsoluteMin instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float toScreen(double normalized) {
        // Thumb centres run from mThumbSize/2 to width minus that. With width 500 and thumb 40: 0
        // maps to 20, 1 maps to 480, and 0.5 maps to 20 + 0.5 × 460 = 250.
        return (float) (mThumbSize / 2 + normalized * (getWidth() - mThumbSize));
    }

    private double toNormalized(float x) {
        int width = getWidth() - mThumbSize;
        if (width <= 0) return 0d;
        // Inverse of toScreen, clamped to 0..1 so a drag past either end pins the thumb there. A
        // view no wider than a thumb maps every x to 0.
        return Math.min(1d, Math.max(0d, (x - mThumbSize / 2) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is whatever the spec gives. Height is the thumb's intrinsic height unless the
        // parent's spec fixes or caps it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(mThumbNormal.getIntrinsicHeight(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAbsoluteMin == null) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Picks the thumb nearer the touch; on a tie the min thumb wins.
                mPressedThumb = Math.abs(x - toScreen(mNormalizedMin)) <= Math.abs(x - toScreen(mNormalizedMax))
                        ? 1 : 2;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb == 1) {
                    // Each thumb is clamped against the other, so they can meet but never cross.
                    mNormalizedMin = Math.min(toNormalized(x), mNormalizedMax);
                } else if (mPressedThumb == 2) {
                    mNormalizedMax = Math.max(toNormalized(x), mNormalizedMin);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener hears only on release or cancel, never during the drag, and only if
                // a thumb had been pressed.
                if (mPressedThumb != 0 && mListener != null) {
                    mListener.onRangeSeekBarValuesChanged(this, valueOf(mNormalizedMin), valueOf(mNormalizedMax));
                }
                mPressedThumb = 0;
                invalidate();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        // The track is a quarter of the thumb size thick. The grey full track is drawn first, then
        // the blue chosen span over it, then the thumbs on top.
        mPaint.setStrokeWidth(mThumbSize / 4f);
        mPaint.setColor(0xFF9E9E9E);
        canvas.drawLine(mThumbSize / 2f, cy, getWidth() - mThumbSize / 2f, cy, mPaint);
        mPaint.setColor(0xFF2196F3);
        canvas.drawLine(toScreen(mNormalizedMin), cy, toScreen(mNormalizedMax), cy, mPaint);
        drawThumb(canvas, toScreen(mNormalizedMin), cy, mPressedThumb == 1);
        drawThumb(canvas, toScreen(mNormalizedMax), cy, mPressedThumb == 2);
    }

    private void drawThumb(Canvas canvas, float cx, float cy, boolean pressed) {
        // The disabled look wins over the pressed look.
        Drawable d = !isEnabled() ? mThumbDisabled : pressed ? mThumbPressed : mThumbNormal;
        int half = mThumbSize / 2;
        // A square of side mThumbSize (rounded down to even by the halving) centred on the thumb
        // position, truncated to whole pixels.
        d.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
        d.draw(canvas);
    }
}
