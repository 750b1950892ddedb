/*
 * A round FrameLayout button with a background and one optional content view, which is centred and
 * inset on all four sides by a dimension margin. The Builder gives each built button its own copy
 * of the layout params and its own mutated copy of the background, so several buttons made from
 * one builder do not share state.
 */
package com.ralsalia.floatingmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralsalia.floatingmenu.library.R;

/**
 * A small round button of the floating menu, holding one content view (an icon).
 */
public class SubActionButton extends FrameLayout {

    private View mContentView;

    public SubActionButton(Context context, FrameLayout.LayoutParams layoutParams,
                           Drawable backgroundDrawable, View contentView) {
        super(context);
        setLayoutParams(layoutParams);
        setBackground(backgroundDrawable);
        if (contentView != null) {
            // The content fills the button less the margin on each side, so a 40 px button with an
            // 8 px margin shows a 24 px content area.
            int margin = context.getResources().getDimensionPixelSize(R.dimen.sub_action_button_content_margin);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            params.setMargins(margin, margin, margin, margin);
            // Stays null when no content view is given, and getContentView then returns null.
            mContentView = contentView;
            addView(contentView, params);
        }
        setClickable(true);
    }

    public View getContentView() {
        return mContentView;
    }

    public static class Builder {
        private final Context mContext;
        private FrameLayout.LayoutParams mLayoutParams;
        private Drawable mBackgroundDrawable;
        private View mContentView;

        public Builder(Context context) {
            mContext = context;
            int size = context.getResources().getDimensionPixelSize(R.dimen.sub_action_button_size);
            // The default size comes from the sub_action_button_size dimension.
            mLayoutParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        }

        public Builder setBackgroundDrawable(Drawable backgroundDrawable) {
            mBackgroundDrawable = backgroundDrawable;
            return this;
        }

        public Builder setContentView(View contentView) {
            mContentView = contentView;
            return this;
        }

        public SubActionButton build() {
            // Each button gets its own params and its own copy of the background.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mLayoutParams);
            Drawable background = mBackgroundDrawable == null ? null
                    : mBackgroundDrawable.getConstantState().newDrawable().mutate();
            return new SubActionButton(mContext, params, background, mContentView);
        }
    }
}
