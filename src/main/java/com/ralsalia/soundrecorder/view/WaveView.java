/*
 * Draws three filled circles that share the view's center and swell to a radius set by an
 * amplitude, then fall back to the minimum radius, under two blurred shadow circles. The
 * constructor reads colors, durations and sizes from resources, and onMeasure fixes the center
 * that every inner class draws around. setAmplitude, playShadow and stopShadow replace the shadow
 * objects to swap which one gets the shadow color and which gets the background color, then
 * request a redraw. The inner classes read the outer view's fields directly. mMinRadius starts at
 * 0 and nothing in this class assigns it.
 */
package com.ralsalia.soundrecorder.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.ralsalia.soundrecorder.R;

public class WaveView extends View {

    public static final String TAG = "WaveAnimatorView";

    /**
     * Each index i is paired with riseDuration[i] and downDuration[i] in the constructor.
     */
    protected Wave[] mWave = new Wave[3];
    /**
     * Single-element arrays whose entries are replaced wholesale, never mutated, whenever the
     * shadow colors change.
     */
    protected PlayWaveShadow[] mWaveplay = new PlayWaveShadow[1];
    protected StopWaveShadow[] mWavestop = new StopWaveShadow[1];

    /**
     * Divisor for amplitudes in Wave.setAmplitude; the constructor overwrites this default from
     * resources.
     */
    protected int mAmplitudeReduce = 500;
    /**
     * Vertical offset in pixels that moves the stop shadow below the center.
     */
    protected int mDownShadow = 15;
    /**
     * Alpha out of 255 applied to both shadows after their color is set.
     */
    protected int mAlphaValue = 138;
    protected int mPlayblurradius = 50;
    protected int mStopblurradius = 30;

    /**
     * Both radii bound every wave radius; the maximum becomes half the configured diameter.
     */
    protected float mMaxRadius = 0f;
    protected float mMinRadius = 0f;
    protected float mCenterX = 0f;
    protected float mCenterY = 0f;
    protected float mShadowR = 0f;



    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two duration arrays must hold at least three entries, one per wave. The starting shadow
     * colors match the stopShadow state.
     */
    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = context.getResources();
        mAmplitudeReduce = res.getInteger(R.integer.amplitude_reduce);
        mMaxRadius = res.getDimension(R.dimen.panel_wave_view_diameter) / 2;
        mShadowR = res.getDimension(R.dimen.circle) / 2;
        int[] riseDuration = res.getIntArray(R.array.wave_rise_duration);
        int[] downDuration = res.getIntArray(R.array.wave_down_duration);
        mWave[0] = new Wave(res.getColor(R.color.wave1), riseDuration[0], downDuration[0]);
        mWave[1] = new Wave(res.getColor(R.color.wave2), riseDuration[1], downDuration[1]);
        mWave[2] = new Wave(res.getColor(R.color.wave3), riseDuration[2], downDuration[2]);
        mWaveplay[0] = new PlayWaveShadow(res.getColor(R.color.backgroundColor));
        mWavestop[0] = new StopWaveShadow(res.getColor(R.color.shadow_color));
    }

    // waves and shadows are drawn around the center of the view
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mCenterX = getMeasuredWidth() / 2f;
        mCenterY = getMeasuredHeight() / 2f;
    }

    public void setAmplitude(int amplitude) {
        Resources res = getContext().getResources();
        // The same color assignment as playShadow, so each amplitude update also puts the shadows
        // in their play state.
        mWavestop[0] = new StopWaveShadow(res.getColor(R.color.backgroundColor));
        mWaveplay[0] = new PlayWaveShadow(res.getColor(R.color.shadow_color));
        for (Wave wave : mWave) {
            wave.setAmplitude(amplitude);

        }
        invalidate();
    }

    public void playShadow() {
        Resources res = getContext().getResources();
        mWavestop[0] = new StopWaveShadow(res.getColor(R.color.backgroundColor));
        mWaveplay[0] = new PlayWaveShadow(res.getColor(R.color.shadow_color));
        invalidate();
    }

    public void stopShadow() {
        Resources res = getContext().getResources();
        mWaveplay[0] = new PlayWaveShadow(res.getColor(R.color.backgroundColor));
        mWavestop[0] = new StopWaveShadow(res.getColor(R.color.shadow_color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Later draws paint over earlier ones, so the play shadow lies on top of the stop shadow,
        // which lies on the waves.
        for (Wave wave : mWave) {
            wave.draw(canvas);
        }
        for (StopWaveShadow stopWaveShadow : mWavestop) {
            stopWaveShadow.draw(canvas);
        }
        for (PlayWaveShadow playWaveShadow : mWaveplay) {
            playWaveShadow.draw(canvas);
        }
    }

    protected class Wave {
        protected float mRadius = mMinRadius;
        protected float mRiseSpeed = 100f;
        protected float mDownSpeed = 500f;
        protected AnimatorSet mAnimator = null;
        protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Wave(int color, float riseSpeed, float downSpeed) {
            mPaint.setColor(color);
            mRiseSpeed = riseSpeed;
            mDownSpeed = downSpeed;
        }

        /**
         * atan maps amp from [0, ∞) to [0, π/2), and scaling by 2/π gives a fraction in [0, 1) of
         * the radius range. For example, an amplitude equal to mAmplitudeReduce gives atan(1) =
         * π/4, which is half of deltaRadius above the minimum. A negative amplitude gives a
         * negative offset that is later clamped to the minimum.
         */
        public void setAmplitude(int amplitude) {
            double deltaRadius = mMaxRadius - mMinRadius;
            double amp = amplitude / (double) mAmplitudeReduce;
            double r = (float)(Math.atan(amp)*2*deltaRadius/Math.PI);
            setRadiusWithAnimation((float)(r + mMinRadius));
        }

        /**
         * Only a target above the current radius starts anything, so smaller amplitudes let a
         * running fall continue untouched. Durations scale with distance as a share of the full
         * range. With a rise speed of 100, a jump across the whole range takes 100 ms and a jump
         * across half of it takes 50 ms.
         */
        protected void setRadiusWithAnimation(float r) {
            float targetRadius;
            if (r < mMinRadius) {
                targetRadius = mMinRadius;
            } else if (r > mMaxRadius) {
                targetRadius = mMaxRadius;
            } else {
                targetRadius = r;
            }

            if (targetRadius > mRadius) {
                if (mAnimator != null && mAnimator.isStarted()) {
                    mAnimator.cancel();
                }
                // ObjectAnimator looks up setRadius(float) by reflection from the property name
                // "radius", so renaming that method stops the animation.
                ObjectAnimator riseAnimator = ObjectAnimator.ofFloat(this, "radius", mRadius,
                        targetRadius);
                riseAnimator.setDuration((long)(mRiseSpeed * (targetRadius - mRadius)
                        / (mMaxRadius - mMinRadius)));

                ObjectAnimator downAnimator = ObjectAnimator.ofFloat(this, "radius", targetRadius,
                        mMinRadius);
                downAnimator.setDuration((long)(mDownSpeed * (targetRadius - mMinRadius)
                        / (mMaxRadius - mMinRadius)));
                // The fall starts slowly and speeds up toward the minimum radius.
                downAnimator.setInterpolator(new AccelerateInterpolator());

                mAnimator = new AnimatorSet();
                mAnimator.playSequentially(riseAnimator, downAnimator);
                mAnimator.start();
            }
        }

        /**
         * Animator setter; it clamps each animated value into the radius range.
         */
        public void setRadius(float r) {
            if (r < mMinRadius) {
                mRadius = mMinRadius;
            } else if (r > mMaxRadius) {
                mRadius = mMaxRadius;
            } else {
                mRadius = r;
            }
        }

        public void draw(Canvas canvas) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
        }
    }

    protected class PlayWaveShadow {

        protected Paint mPaint;

        public PlayWaveShadow(int color) {
            // Each shadow construction sets the whole view to a software layer, which the blur
            // mask filter draws with.
            WaveView.this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mPaint = new Paint();
            mPaint.setColor(color);
            BlurMaskFilter bmf = new BlurMaskFilter(mPlayblurradius,
                    BlurMaskFilter.Blur.NORMAL);
            mPaint.setMaskFilter(bmf);
            // Paint.setColor also sets alpha, so this call must come after it to take effect.
            mPaint.setAlpha(mAlphaValue);
        }

        public void draw(Canvas canvas) {
            canvas.drawCircle(mCenterX, mCenterY, mShadowR, mPaint);
        }
    }

    protected class StopWaveShadow {
        protected Paint mPaint;

        public StopWaveShadow(int color) {
            WaveView.this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mPaint = new Paint();
            mPaint.setColor(color);
            BlurMaskFilter bmf = new BlurMaskFilter(mStopblurradius,
                    BlurMaskFilter.Blur.NORMAL);
            mPaint.setMaskFilter(bmf);
            mPaint.setAlpha(mAlphaValue);
        }

        public void draw(Canvas canvas) {
            canvas.drawCircle(mCenterX, mCenterY+mDownShadow, mShadowR, mPaint);
        }

    }
}
