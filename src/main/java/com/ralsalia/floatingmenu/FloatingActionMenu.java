/*
 * Spreads sub-action views on an arc around a main view and shows them in a window of their own
 * while open. The constructor takes over the main view's click and sends it to toggle, which tells
 * the listener the coming state and then opens or closes. open finds the main view's centre,
 * places each item centre on the arc at mRadius, and takes the box around all items. It then lays
 * each item into a FrameLayout at its offset inside that box and adds the FrameLayout as a window
 * at the box's top left. close empties and removes that window.
 */
package com.ralsalia.floatingmenu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralsalia.floatingmenu.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sub-action buttons that fan out on an arc around a main button when it is tapped. With a
 * system-overlay main button the items sit in an overlay window of their own around it.
 * Angles are in degrees on the screen: 0 is right, 90 down, 180 left, 270 up.
 */
public class FloatingActionMenu {

    /**
     * On a tap, onMenuClick comes first, then onMenuOpened or onMenuClosed once the window has
     * been added or removed.
     */
    public interface MenuStateChangeListener {
        void onMenuOpened(FloatingActionMenu menu);

        /** Each tap on the main button, with the state the menu goes to, before it moves. */
        void onMenuClick(boolean isOpen);

        void onMenuClosed(FloatingActionMenu menu);
    }

    /**
     * width and height are used both to centre the item on the arc and to size the window; the
     * view is laid out at exactly this size.
     */
    public static class Item {
        public View view;
        public int width;
        public int height;

        public Item(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    private final View mMainActionView;
    /**
     * The builder's own list is passed in, so views added to the builder after build also show up
     * in this menu.
     */
    private final List<Item> mSubActionItems;
    private final int mRadius;
    private final boolean mSystemOverlay;
    private final WindowManager mWindowManager;
    /**
     * The angles can be changed between opens; each open reads the current values.
     */
    private int mStartAngle;
    private int mEndAngle;
    private boolean mOpen = false;
    /**
     * Created on the first open and reused after that; onDestroy drops it.
     */
    private FrameLayout mOverlayContainer;
    private MenuStateChangeListener mStateChangeListener;

    public FloatingActionMenu(View mainActionView, int startAngle, int endAngle, int radius,
                              List<Item> subActionItems, boolean systemOverlay) {
        mMainActionView = mainActionView;
        mStartAngle = startAngle;
        mEndAngle = endAngle;
        mRadius = radius;
        mSubActionItems = subActionItems;
        mSystemOverlay = systemOverlay;
        mWindowManager = (WindowManager) mainActionView.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Setting this listener replaces any click listener the main view already had.
        mMainActionView.setClickable(true);
        mMainActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(true);
            }
        });
    }

    public void toggle(boolean animated) {
        if (mStateChangeListener != null) {
            // Receives the state the menu is going to, so a tap on a closed menu reports true.
            mStateChangeListener.onMenuClick(!mOpen);
        }
        if (mOpen) {
            close(animated);
        } else {
            open(animated);
        }
    }

    /** Screen position of the main button's centre. */
    private int[] getActionViewCenter() {
        int[] coords = new int[2];
        ViewGroup.LayoutParams lp = mMainActionView.getLayoutParams();
        // An overlay main button's window x/y is already its top left on screen (its gravity is
        // TOP|LEFT); otherwise the on-screen location is measured. Adding half the size gives the
        // centre, for example x 100 with width 56 gives 128.
        if (mSystemOverlay && lp instanceof WindowManager.LayoutParams) {
            coords[0] = ((WindowManager.LayoutParams) lp).x;
            coords[1] = ((WindowManager.LayoutParams) lp).y;
        } else {
            mMainActionView.getLocationOnScreen(coords);
        }
        coords[0] += mMainActionView.getWidth() / 2;
        coords[1] += mMainActionView.getHeight() / 2;
        return coords;
    }

    /** Centre of each item on the arc, in screen coordinates. */
    private int[][] getItemCenters(int[] center) {
        int count = mSubActionItems.size();
        int[][] centers = new int[count][2];
        int span = mEndAngle - mStartAngle;
        // A full circle would put the last item on the first, so it is split into count parts.
        int divisor = (Math.abs(span) >= 360 || count <= 1) ? count : count - 1;
        for (int i = 0; i < count; i++) {
            // Dividing in double keeps fractional steps, for example a span of 90 over 4 parts
            // gives 22.5 degrees.
            double angle = Math.toRadians(mStartAngle + (divisor == 0 ? 0 : span * i / (double) divisor));
            centers[i][0] = center[0] + (int) Math.round(mRadius * Math.cos(angle));
            // Screen y grows downward, so adding the sine puts 90 degrees below the centre; at 225
            // degrees with radius 100 the offset is about (-71, -71).
            centers[i][1] = center[1] + (int) Math.round(mRadius * Math.sin(angle));
        }
        return centers;
    }

    public void open(boolean animated) {
        int[] center = getActionViewCenter();
        int[][] centers = getItemCenters(center);
        // The window covers exactly the box around the items and not the main button, so the
        // button stays reachable.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < centers.length; i++) {
            Item item = mSubActionItems.get(i);
            left = Math.min(left, centers[i][0] - item.width / 2);
            top = Math.min(top, centers[i][1] - item.height / 2);
            right = Math.max(right, centers[i][0] + item.width / 2);
            bottom = Math.max(bottom, centers[i][1] + item.height / 2);
        }
        if (mOverlayContainer == null) {
            mOverlayContainer = new FrameLayout(mMainActionView.getContext());
        }
        for (int i = 0; i < centers.length; i++) {
            Item item = mSubActionItems.get(i);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.width, item.height,
                    Gravity.TOP | Gravity.LEFT);
            // Each item's margin is its top left inside the box, for example centre x 200, width
            // 40 and box left 150 give a left margin of 30.
            params.setMargins(centers[i][0] - item.width / 2 - left, centers[i][1] - item.height / 2 - top, 0, 0);
            mOverlayContainer.addView(item.view, params);
        }
        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                right - left, bottom - top,
                mSystemOverlay ? FloatingActionButton.overlayType()
                        : WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        overlayParams.x = left;
        overlayParams.y = top;
        if (!mSystemOverlay) {
            overlayParams.token = mMainActionView.getWindowToken();
        }
        mWindowManager.addView(mOverlayContainer, overlayParams);
        mOpen = true;
        if (mStateChangeListener != null) {
            mStateChangeListener.onMenuOpened(this);
        }
    }

    public void close(boolean animated) {
        // Closing a closed menu does nothing and sends no callback.
        if (!mOpen) {
            return;
        }
        // The items are detached first so they can be added to the reused container again on the
        // next open; a view that still has a parent cannot be added again.
        mOverlayContainer.removeAllViews();
        mWindowManager.removeView(mOverlayContainer);
        mOpen = false;
        if (mStateChangeListener != null) {
            mStateChangeListener.onMenuClosed(this);
        }
    }

    public boolean isOpen() {
        return mOpen;
    }

    /** Items appear and go at once, so the menu is never between states. */
    public boolean isAnimating() {
        return false;
    }

    public void setStartAngle(int startAngle) {
        mStartAngle = startAngle;
    }

    public void setEndAngle(int endAngle) {
        mEndAngle = endAngle;
    }

    public void setStateChangeListener(MenuStateChangeListener listener) {
        mStateChangeListener = listener;
    }

    /** Lets go of the main button; the menu must be closed first. */
    public void onDestroy() {
        mMainActionView.setOnClickListener(null);
        mOverlayContainer = null;
    }

    /**
     * Defaults to a quarter arc from the left of the main view to above it, with the radius taken
     * from a dimension resource.
     */
    public static class Builder {
        private final Context mContext;
        private final boolean mSystemOverlay;
        private final List<Item> mSubActionItems = new ArrayList<Item>();
        private int mStartAngle = 180;
        private int mEndAngle = 270;
        private int mRadius;
        private View mActionView;

        public Builder(Context context, boolean systemOverlay) {
            mContext = context;
            mSystemOverlay = systemOverlay;
            mRadius = context.getResources().getDimensionPixelSize(R.dimen.action_menu_radius);
        }

        public Builder setStartAngle(int startAngle) {
            mStartAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            mEndAngle = endAngle;
            return this;
        }

        public Builder addSubActionView(View subActionView, int width, int height) {
            mSubActionItems.add(new Item(subActionView, width, height));
            return this;
        }

        /**
         * Must be called before build, since the constructor calls getContext on this view.
         */
        public Builder attachTo(View actionView) {
            mActionView = actionView;
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(mActionView, mStartAngle, mEndAngle, mRadius,
                    mSubActionItems, mSystemOverlay);
        }
    }
}
