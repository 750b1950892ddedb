package com.ralsadex.settings.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of preview views with one add view that always stays the last child.
 */
public abstract class AbsPictureView extends LinearLayout {
    private Context mContext;
    private View mAddView;

    public AbsPictureView(Context context) {
        this(context, null);
    }

    public AbsPictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        // The add view is created in the constructor, so the row always has at least one child.
        initAddView();
    }

    private void initAddView() {
        mAddView = generateAddView(mContext);
        addView(mAddView);

    }

    /**
     * get a add view
     * @param context
     * @return add view
     */
    protected abstract View generateAddView(Context context);

    public void addPreview(View view) {
        // Inserting at childCount - 1 places each preview just before the add view.
        addView(view, getChildCount() - 1);
    }

    public void removePreview(View view) {
        removeView(view);
    }

    /**
     * Removes every preview and leaves only the add view, shown again.
     */
    public void removeAllPreview() {
        // the add view is always the last child
        while (getChildCount() > 1) {
            // Index 0 is always a preview while more than one child remains.
            removeViewAt(0);
        }
        mAddView.setVisibility(View.VISIBLE);
    }

    public void setAddItemClickListener(OnClickListener listener) {
        mAddView.setOnClickListener(listener);
    }

    /**
     * obtain a view that you want to add in FeedbackPictureView
     *
     * @param bindData
     * @return
     */
    public View obtainOnePreView(Object... bindData) {
        // Makes a new preview and binds the data; the caller must still add it with addPreview.
        View preview = generatePreviewView(mContext);
        bindPreviewView(mContext, preview, bindData);
        return preview;
    }

    protected abstract View generatePreviewView(Context context);

    /**
     * bind bindData to a view that you want to append in PictureView
     *
     * @param context
     * @param previewView
     * @param bindData
     */
    protected abstract void bindPreviewView(Context context, View previewView, Object... bindData);

    public View getAddView() {
        return mAddView;
    }

}
