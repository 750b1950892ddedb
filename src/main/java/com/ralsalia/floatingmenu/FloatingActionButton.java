package com.ralsalia.floatingmenu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralsalia.floatingmenu.library.R;

/**
 * The round main button of the floating menu. As a system overlay it is its own window, placed by
 * the x/y of its window params from the top left, and the user can drag it while its menu is
 * closed (the drag is written into the same params).
 */
public class FloatingActionButton extends FrameLayout {

    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;

    public static final int POSITION_TOP_CENTER = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_RIGHT_CENTER = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_BOTTOM_CENTER = 5;
    public static final int POSITION_BOTTOM_LEFT = 6;
    public static final int POSITION_LEFT_CENTER = 7;
    public static final int POSITION_TOP_LEFT = 8;

    private final boolean mSystemOverlay;
    private final WindowManager mWindowManager;
    private final int mTouchSlop;
    private boolean mMenuOpen = false;
    private boolean mDragging = false;
    private float mDownRawX;
    private float mDownRawY;
    private int mDownX;
    private int mDownY;

    public FloatingActionButton(Context context, ViewGroup.LayoutParams layoutParams, int theme,
                                int position, View contentView,
                                FrameLayout.LayoutParams contentParams, boolean systemOverlay) {
        super(context);
        mSystemOverlay = systemOverlay;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);

        setBackground(context.getDrawable(theme == THEME_LIGHT
                ? R.drawable.button_action_selector : R.drawable.button_action_dark_selector));
        if (contentView != null) {
            addView(contentView, contentParams);
        }

        if (systemOverlay) {
            // The window keeps the caller's x/y; position only places an in-window button.
            mWindowManager.addView(this, layoutParams);
        } else {
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).gravity = gravityOf(position);
            }
            setLayoutParams(layoutParams);
        }
    }

    private static int gravityOf(int position) {
        switch (position) {
            case POSITION_TOP_CENTER: return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case POSITION_TOP_RIGHT: return Gravity.TOP | Gravity.RIGHT;
            case POSITION_RIGHT_CENTER: return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case POSITION_BOTTOM_CENTER: return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case POSITION_BOTTOM_LEFT: return Gravity.BOTTOM | Gravity.LEFT;
            case POSITION_LEFT_CENTER: return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case POSITION_TOP_LEFT: return Gravity.TOP | Gravity.LEFT;
            default: return Gravity.BOTTOM | Gravity.RIGHT;
        }
    }

    /** While the menu is open the button stays where it is. */
    public void setMenuOpen(boolean open) {
        mMenuOpen = open;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSystemOverlay && !mMenuOpen
                && getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDragging = false;
                    mDownRawX = event.getRawX();
                    mDownRawY = event.getRawY();
                    mDownX = params.x;
                    mDownY = params.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mDownRawX;
                    float dy = event.getRawY() - mDownRawY;
                    if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                        mDragging = true;
                        setPressed(false);
                    }
                    if (mDragging) {
                        params.x = mDownX + (int) dx;
                        params.y = mDownY + (int) dy;
                        mWindowManager.updateViewLayout(this, params);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDragging) {
                        mDragging = false;
                        setPressed(false);
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    public static class Builder {
        private final Context mContext;
        private ViewGroup.LayoutParams mLayoutParams;
        private int mTheme = THEME_LIGHT;
        private int mPosition = POSITION_BOTTOM_RIGHT;
        private View mContentView;
        private FrameLayout.LayoutParams mContentParams;
        private boolean mSystemOverlay = false;

        public Builder(Context context) {
            mContext = context;
            int size = context.getResources().getDimensionPixelSize(R.dimen.action_button_size);
            mLayoutParams = new FrameLayout.LayoutParams(size, size);
        }

        public Builder setLayoutParams(ViewGroup.LayoutParams params) {
            mLayoutParams = params;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setPosition(int position) {
            mPosition = position;
            return this;
        }

        public Builder setContentView(View contentView, FrameLayout.LayoutParams contentParams) {
            mContentView = contentView;
            mContentParams = contentParams;
            return this;
        }

        public Builder setSystemOverlay(boolean systemOverlay) {
            mSystemOverlay = systemOverlay;
            return this;
        }

        public FloatingActionButton build() {
            return new FloatingActionButton(mContext, mLayoutParams, mTheme,
                    mPosition, mContentView, mContentParams, mSystemOverlay);
        }

        /** Window params of a button-sized overlay window placed by x/y from the top left. */
        public static WindowManager.LayoutParams getDefaultSystemWindowParams(Context context) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.action_button_size);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    size, size, overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.format = PixelFormat.RGBA_8888;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            return params;
        }
    }

    static int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
