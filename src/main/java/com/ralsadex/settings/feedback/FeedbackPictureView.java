/*
 * Supplies the concrete tiles for a picture picker built on AbsPictureView: an add tile and
 * preview tiles inflated from layouts, with each preview set to open its image in a viewer or to
 * remove itself. addPreview and removePreview wrap the base behavior and switch the add tile's
 * visibility by child count, so the add tile disappears at the limit and comes back when a preview
 * is removed.
 */
package com.ralsadex.settings.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsadex.settings.R;

import java.io.File;

/**
 * AbsPictureView for Picture Select
 */
public class FeedbackPictureView extends AbsPictureView {
    public FeedbackPictureView(Context context) {
        super(context);
    }

    public FeedbackPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View generateAddView(Context context) {
        return inflaterView(context, R.layout.layout_add_item, this);
    }


    @Override
    protected View generatePreviewView(Context context) {
        return inflaterView(context, R.layout.layout_preview_item, this);
    }

    /**
     * Inflates against the parent so the parent's layout params apply, but with attachToRoot
     * false, so the returned view is not yet a child.
     */
    private View inflaterView(Context context, int layout, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    @Override
    protected void bindPreviewView(final Context context, final View preview, Object... args) {
        // args[0] must be the image file path as a String; any other type fails the cast.
        final String filePath = (String) args[0];
        View ivPreview = preview.findViewById(R.id.preview_image);
        ivPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
                context.startActivity(it);
            }
        });

        View ivClose = preview.findViewById(R.id.close);
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removePreview(preview);
            }
        });

    }

    @Override
    public void addPreview(View item) {
        super.addPreview(item);
        // After adding, three children give 3 - 1 = 2 and the add tile is hidden; INVISIBLE keeps
        // its layout space.
        if ((getChildCount() - 1) == 2) {
            getAddView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void removePreview(View item) {
        super.removePreview(item);
        // Mirror of addPreview: once a removal leaves two children, the add tile is shown again.
        if (getChildCount() == 2) {
            getAddView().setVisibility(View.VISIBLE);
        }
    }


}
