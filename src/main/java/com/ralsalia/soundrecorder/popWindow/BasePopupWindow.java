/*
 * Turns a PopupWindow into a full-screen, focusable dialog that closes on BACK or on a touch on
 * its own content. When tween animation is on, each show builds a new mask view in the host
 * Activity's window, adds it and fades it in, and each dismiss fades it out and then removes it.
 * The shared animators and the mShowMaskLayout flag keep this add-and-remove in step, including
 * when a show and a dismiss overlap. A global focus listener keeps focusView current, so that BACK
 * or a touch first hides the soft keyboard while an EditText has focus. Subclasses set their
 * content view after construction, because the key, focus and touch listeners are attached in
 * setContentView.
 */
package com.ralsalia.soundrecorder.popWindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.ralsalia.soundrecorder.fireBaseUtil.FirebaseApi;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.FeedbackUtil;

public abstract class BasePopupWindow extends PopupWindow {
    /**
     * When false, show and dismiss skip the mask and its animators entirely.
     */
    private boolean tweenAnimation = true;//将是否显示动画交由子类指定
    /**
     * Called only after a BACK press or a touch has closed the popup, never on a direct dismiss()
     * call.
     */
    private OnCancelListener mCancelListener;

    //if mask layout is created successfully, it has been shown in window.
    private boolean mShowMaskLayout = false;
    /**
     * ARGB color that setupMaskLayer reads when each new mask is made.
     */
    private int mMaskColor;
    /**
     * Read when each BACK press or touch arrives, so changing it takes effect at once.
     */
    private boolean mClosable = true;

    /**
     * Must be an Activity whenever a mask is shown, because addMaskLayer and removeMaskLayer cast
     * it.
     */
    private Context mContext;

    public BasePopupWindow(Context context) {
        this(context, true);
    }

    //show tween animation or not
    public BasePopupWindow(Context context, boolean tweenAnimation) {
        // Default color; the maskColor constructor overwrites it after delegating here.
        mMaskColor = Color.parseColor("#72363636");
        this.tweenAnimation = tweenAnimation;
        mContext = context;
        initBasePopupWindow();
    }

    private AnimatorSet dismissAnimator;
    private AnimatorSet showAnimator;
    private View maskLayer;


    /**
     * Runs from the constructor before any content view exists, so the setOutsideTouchable call in
     * it attaches no touch listener yet.
     */
    private void initBasePopupWindow() {

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setAnimationStyle(android.R.style.Animation_Dialog);
        // Matching the parent on both axes lets the content view receive touches across the whole
        // screen, which TouchCloseListener relies on.
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setOutsideTouchable(true);
        this.setFocusable(true);
    }

    private boolean showTweenAnimation() {
        return this.tweenAnimation;
    }

    /**
     * Delegates with animation on, then replaces the default mask color.
     */
    public BasePopupWindow(Context context, int maskColor) {
        this(context, true);
        mMaskColor = maskColor;
    }

    @Override
    public void setOutsideTouchable(boolean touchable) {
        super.setOutsideTouchable(touchable);
        setupClosable();
    }

    /**
     * Attaches a new TouchCloseListener regardless of the flags; the listener checks mClosable and
     * isOutsideTouchable on each touch.
     */
    private void setupClosable() {
        if (this.getContentView() != null) {
            this.getContentView().setOnTouchListener(new TouchCloseListener());
        }
    }


    /**
     * Recolors the mask now on screen, if any; later shows pick up the color through
     * setupMaskLayer.
     */
    protected void setMaskColor(int color) {
        mMaskColor = color;
        if (maskLayer != null) {
            ColorDrawable drawable = new ColorDrawable(color);
            maskLayer.setBackground(drawable);
        }
    }

    protected void setClosable(boolean closable) {
        this.mClosable = closable;
        setupClosable();
    }

    public boolean isClosable() {
        return mClosable;
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        this.setOutsideTouchable(this.isOutsideTouchable());
    }

    @Override
    public void setContentView(View contentView) {
        // A null view is ignored and the previous content stays.
        if (contentView != null) {
            super.setContentView(contentView);
            // 0. received apparent key event
            setupKeyListener(contentView);
            // 1. received global focus changed event
            contentView.getViewTreeObserver().addOnGlobalFocusChangeListener(new CustomGlobalListener());

            // 2. received non-firm touch events
            if (isClosable() && isOutsideTouchable()) {
                contentView.setOnTouchListener(new TouchCloseListener());
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        if (showTweenAnimation()) {
            prepareShow();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Same order as showAtLocation: show, then start the mask fade-in.
        super.showAsDropDown(anchor);
        if (showTweenAnimation()) {
            prepareShow();
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        if (showTweenAnimation()) {
            prepareShow();
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        if (showTweenAnimation()) {
            prepareShow();
        }
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss(), while the focused view's window token is
        // still valid.
        if (focusView != null && focusView instanceof EditText) {
            hideKeyboard();
        }
        super.dismiss();
        if (showTweenAnimation()) {
            prepareDismiss();
        }
    }

    private void prepareShow() {

        // Cancelling a running fade-out removes its mask at once, through its cancel callback,
        // before a new mask is made and the fade-in adds it.
        if (dismissAnimator != null && dismissAnimator.isRunning()) {
            dismissAnimator.cancel();
        }

        // A new mask view is made on every show, and the cached animators are pointed at it.
        setupMaskLayer();

        if (showAnimator == null) {
            // Built once and reused; setTarget points all its child animators at the newest mask.
            showAnimator = ShowAnimator();
        }
        showAnimator.setTarget(maskLayer);

        if (!showAnimator.isRunning()) {
            showAnimator.start();
        }
    }

    private void prepareDismiss() {

        // Built on the first dismiss and reused later, each time on the current maskLayer.
        if (dismissAnimator == null) {
            // Same idea as showAnimator: one set, reused for every mask.
            dismissAnimator = DismissAnimator();
        }
        dismissAnimator.setTarget(maskLayer);

        // Cancelling a fade-in still running sets the mask alpha to 1 through its cancel callback,
        // so the fade-out starts from full opacity.
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }

        if (!dismissAnimator.isRunning()) {
            dismissAnimator.start();
        }
    }

    private void setupMaskLayer() {
        // A new, unattached View each time; it joins the window only when the fade-in starts.
        maskLayer = new View(getContext());
        ColorDrawable drawable = new ColorDrawable(mMaskColor);
        maskLayer.setBackground(drawable);
    }


    /**
     * Fades the mask alpha from 0.2 to 1 over 420 ms. The listeners read the maskLayer field when
     * they fire, so they act on whichever mask is current, not on the one present when the set was
     * built.
     */
    private AnimatorSet ShowAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator01 = ObjectAnimator.ofFloat(maskLayer, "alpha", 0.2f, 1f);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The mask is attached only when the animation starts, so it first appears at
                // alpha 0.2.
                addMaskLayerIfNecessary();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                maskLayer.setAlpha(1f);
            }
        });

        animatorSet.setDuration(420);
        animatorSet.playTogether(animator01);
        return animatorSet;

    }

    /**
     * Fades alpha from 1 to 0.2 over 230 ms and then removes the mask, so it leaves the screen at
     * alpha 0.2 rather than at 0.
     */
    private AnimatorSet DismissAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator01 = ObjectAnimator.ofFloat(maskLayer, "alpha", 1f, 0.2f);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeMaskLayerIfNecessary();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // Removing on cancel as well as on end makes a quick re-show drop the old mask
                // before prepareShow builds a new one.
                removeMaskLayerIfNecessary();
                maskLayer.setAlpha(0.2f);
            }
        });

        animatorSet.playTogether(animator01);
        animatorSet.setDuration(230);
        return animatorSet;
    }


    private void addMaskLayerIfNecessary() {
        // Views may only be changed on the main thread. Called from any other thread, including
        // one with no Looper where myLooper() is null, the add is posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new CustomAddMaskLayerHandler());
        } else {
            addMaskLayer();
        }
    }

    /**
     * Reads maskLayer when it runs, not when it is posted.
     */
    private class CustomAddMaskLayerHandler implements Runnable {
        @Override
        public void run() {
            addMaskLayer();
        }
    }

    private void addMaskLayer() {
        if (maskLayer != null) {
            // Throws ClassCastException if the context is not an Activity.
            ViewGroup vp = (ViewGroup) ((Activity) this.getContext()).getWindow().getDecorView();
            if (vp != null) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                vp.addView(maskLayer, layoutParams);
                // Records the add so that removeMaskLayerIfNecessary removes only a mask that was
                // really attached.
                setShowMaskLayout(true);
            }
        }

    }

    private void removeMaskLayerIfNecessary() {
        // A dismiss without a matching add, for example before any show, leaves the window
        // untouched.
        if (isShowMaskLayout()) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new CustomRemoveMaskLayerHandler());
            } else {
                removeMaskLayer();
            }
        }
    }

    private class CustomRemoveMaskLayerHandler implements Runnable {
        @Override
        public void run() {
            removeMaskLayer();
        }
    }

    private void removeMaskLayer() {
        if (maskLayer != null) {
            ViewGroup vp = (ViewGroup) ((Activity) this.getContext()).getWindow().getDecorView();
            if (vp != null) {
                vp.removeView(maskLayer);
                setShowMaskLayout(false);
            }
        }
    }

    /**
     * Last view to take focus inside the content tree. When it is an EditText, BACK and touches
     * hide the keyboard instead of closing.
     */
    private View focusView;

    /**
     * Makes the view focusable, so it can hold focus and receive the BACK key. The global focus
     * listener runs this on each newly focused view, so BACK is seen wherever focus moves.
     */
    private void setupKeyListener(View contentView) {

        /*get focus to listen key*/
        if (contentView != null) {
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            contentView.setOnKeyListener(new CustomKeyListener());
        }
    }

    private class CustomGlobalListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // A null newFocus is skipped by setupKeyListener's null check.
            setupKeyListener(newFocus);
            focusView = newFocus;
        }
    }

    private class CustomKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean onKey = false;
            // Only the down event of a BACK press is handled and consumed, so a press counts once.
            // While an EditText has focus, the first press only hides the keyboard.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                onKey = true;

                // The cancel flag and its time are stored on every BACK press, even when the
                // keyboard is only hidden or the popup is not closable.
                FeedbackUtil.putIsCancled(true);
                FeedbackUtil.putLastCancleTime(System.currentTimeMillis());

                // getClass().toString() gives "class " plus the full name, so the substring test
                // picks which event to log.
                if (mContext.getClass().toString().contains("SoundRecorderNew")) {
                    UmengApi.onEvent("select_cancel_after_tip_user_praise_num");
                    FirebaseApi.recordCountNumForFB("select_cancel_after_tip_user_praise_num");
                } else if (mContext.getClass().toString().contains("RecordingFileList")) {
                    UmengApi.onEvent("select_cancel_in_popup_num");
                    FirebaseApi.recordCountNumForFB("select_cancel_in_popup_num");
                }
                UmengApi.onEvent("select_cancel_in_popup_num");

                // A BACK press on a popup that is not closable is still consumed, so it does
                // nothing.
                if (focusView != null && focusView instanceof EditText) {
                    hideKeyboard();
                } else if (isClosable()) {
                    dismiss();
                    if (mCancelListener != null) {
                        mCancelListener.onCancel();
                    }
                }


            }
            return onKey;
        }
    }

    /**
     * Does nothing if no content view is set or the id is not found, so call it after
     * setContentView.
     */
    public void addOnClickCallBack(int id, View.OnClickListener l) {
        if (this.getContentView() != null) {
            View v = this.getContentView().findViewById(id);
            if (v != null) {
                v.setOnClickListener(l);
            }
        }
    }


    /*
     * Hides the soft keyboard, then moves the focus back to the content view.
     */
    private void hideKeyboard() {
        // Callers check that focusView is non-null before calling. Once focus moves to the content
        // view, the global listener normally sets focusView to it, so a second BACK or touch
        // closes the popup.
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        getContentView().setFocusableInTouchMode(true);
        getContentView().setFocusable(true);
        getContentView().requestFocus();
    }


    /**
     * The content view's listener sees only touches that none of its children handle, such as
     * touches on empty areas of the full-screen layout. Only ACTION_DOWN acts; it is consumed only
     * when it hides the keyboard.
     */
    private class TouchCloseListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (focusView != null && focusView instanceof EditText) {
                    hideKeyboard();
                    return true;
                } else if (isClosable() && isOutsideTouchable()) {
                    dismiss();
                    if (mCancelListener != null) {
                        mCancelListener.onCancel();
                    }
                }
                return false;
            }

            return false;
        }
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.mCancelListener = listener;
    }

    /**
     * Notified only after a BACK press or a touch has closed the popup.
     */
    public interface OnCancelListener {
        void onCancel();
    }

    private boolean isShowMaskLayout() {
        return mShowMaskLayout;
    }

    private void setShowMaskLayout(boolean showMaskLayout) {
        mShowMaskLayout = showMaskLayout;
    }

}
