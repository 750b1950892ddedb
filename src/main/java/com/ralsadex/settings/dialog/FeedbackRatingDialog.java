/*
 * Dialog that invites the user to rate the app, built from dialog_feedback_rating in setupView.
 * The close icon dismisses it. Outside the app-center channel, OK opens the app detail page, saves
 * a flag in the Common_data preferences, reports a BIUtil event and dismisses. The top image is
 * the feedback drawable redrawn with rounded corners.
 */
package com.ralsadex.settings.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.settings.R;
import com.ralsadex.settings.utils.BitmapUtils;
import com.ralsadex.settings.utils.SettingUtil;

public class FeedbackRatingDialog extends FreeStyleDialog {

    private Context mContext;

    public FeedbackRatingDialog(Context context) {
        super(context);
        // Kept for the preferences write in saveRatePop.
        mContext = context;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected int getResId() {
        return R.layout.dialog_feedback_rating;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupView() {
        handleFeedbackImage();
        ImageView closeImage = (ImageView)findViewById(R.id.close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView okText = (TextView)findViewById(R.id.ok);
        okText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // On the app-center channel OK does nothing and the dialog stays open.
                if(!SettingUtil.isAppCenterChannel()) {
                    SettingUtil.gotoAppDetail(getContext());
                    saveRatePop();
                    BIUtil.getInstance().BIPageCondition("4", "103", "2", "2");
                    dismiss();
                }
            }
        });
    }

    private void saveRatePop() {
        SharedPreferences preferencesRatePop = null;
        if (null == preferencesRatePop) {
            preferencesRatePop = mContext.getSharedPreferences("Common_data", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editorRatePop = preferencesRatePop.edit();
        // Marks that the rating prompt was shown; the preferences file is app-private.
        editorRatePop.putBoolean("is_ratepop_show", true);
        // commit writes synchronously on the calling thread.
        editorRatePop.commit();
    }

    private void handleFeedbackImage() {
        ImageView feedbackImage = (ImageView)findViewById(R.id.feedback_img);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_feedback);
        Bitmap bitmap = BitmapUtils.drawable2Bitmap(drawable);
        // The 2dp radius is converted to pixels so the corners look the same across screen
        // densities.
        int roundRadius = BitmapUtils.dp2Pix(getContext(), 2);
        Bitmap resultBitmap = BitmapUtils.getRoundCornerBitmap(bitmap, roundRadius);
        feedbackImage.setImageBitmap(resultBitmap);
    }
}
