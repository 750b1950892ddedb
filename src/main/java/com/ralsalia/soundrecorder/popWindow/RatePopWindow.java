/*
 * Asks the user to rate the app, with three choices: give stars, send feedback, or close. Each
 * choice saves a FeedbackUtil flag, dismisses the popup, may open another screen, and logs an
 * analytics event picked by the host Activity's class name. Touches never close it, because
 * outside touch is off before the content view is set. BACK still closes it through the base key
 * listener.
 */
package com.ralsalia.soundrecorder.popWindow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralsalia.soundrecorder.R;
import com.ralsalia.soundrecorder.SoundRecorderApplication;
import com.ralsalia.soundrecorder.fireBaseUtil.FirebaseApi;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.FeedbackUtil;
import com.ralsalia.soundrecorder.utils.OpenThirdPartyActivityUtils;

public class RatePopWindow extends BasePopupWindow {

    @BindView(R.id.tips)
    TextView tips;
    @BindView(R.id.star_btn)
    Button starBtn;
    @BindView(R.id.feed_btn)
    Button feedBtn;
    @BindView(R.id.close_btn)
    ImageView closeBtn;
    @BindView(R.id.five_star)
    ImageView fiveStar;
    @BindView(R.id.star_parent)
    RelativeLayout starParent;
    private Context mContext;
    private RateListener rateListener;
    /**
     * Computed once as "class " plus the full name, and used only to pick event names.
     */
    private String className;


    public RatePopWindow(Context context) {
        super(context);
        mContext = context;
        className = mContext.getClass().toString();
        // Set before initRatePopView, so setContentView sees outside touch off and attaches no
        // touch-close listener.
        this.setOutsideTouchable(false);
        initRatePopView();
    }

    void initRatePopView() {

        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.main_dialog_rate, null);
        // Binding needs every required id present in the inflated layout and throws otherwise. It
        // wires the buttons before the view is shown.
        ButterKnife.bind(this, view);
        setContentView(view);
    }

    /**
     * Every branch dismisses before any other step. For example, close pressed from an Activity
     * whose class name contains "RecordingFileList" stores the cancel flag and time, dismisses,
     * and logs "select_cancel_in_popup_num".
     */
    @OnClick({R.id.star_btn, R.id.feed_btn, R.id.close_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.feed_btn:
                Log.i("dbg4", "feed_btn");
                FeedbackUtil.putIsComplained(true);
                // Stores the current version code with the complaint flag.
                FeedbackUtil.putLastVersionCode(FeedbackUtil.getVersionCode(mContext));
                this.dismiss();
                // Uses the application context, which is why openFeedBack adds
                // FLAG_ACTIVITY_NEW_TASK: starting an activity from a non-Activity context
                // requires it.
                openFeedBack(SoundRecorderApplication.getInstance());
                if (className.contains("SoundRecorderNew")) {
                    UmengApi.onEvent("set_do_not_like_after_tip_user_praise_num");
                    FirebaseApi.recordCountNumForFB("set_do_not_like_after_tip_user_praise_num");
                } else if (className.contains("RecordingFileList")) {
                    UmengApi.onEvent("set_do_not_like_in_pupup_num");
                    FirebaseApi.recordCountNumForFB("set_do_not_like_in_pupup_num");
                }

                break;
            case R.id.star_btn:
                Log.i("dbg4", "star_btn");
                FeedbackUtil.putIsStarPraised(true);
                this.dismiss();
                OpenThirdPartyActivityUtils.openGooglePlayRate(mContext);
                if (className.contains("SoundRecorderNew")) {
                    UmengApi.onEvent("set_five_star_after_tip_user_praise_num");
                    FirebaseApi.recordCountNumForFB("set_five_star_after_tip_user_praise_num");
                } else if (className.contains("RecordingFileList")) {
                    UmengApi.onEvent("set_five_star_in_popup_num");
                    FirebaseApi.recordCountNumForFB("set_five_star_in_popup_num");
                }
                break;

            case R.id.close_btn:
                Log.i("dbg4", "close_btn");
                FeedbackUtil.putIsCancled(true);
                FeedbackUtil.putLastCancleTime(System.currentTimeMillis());
                this.dismiss();

                if (className.contains("SoundRecorderNew")) {
                    UmengApi.onEvent("select_cancel_after_tip_user_praise_num");
                    FirebaseApi.recordCountNumForFB("select_cancel_after_tip_user_praise_num");
                } else if (className.contains("RecordingFileList")) {
                    UmengApi.onEvent("select_cancel_in_popup_num");
                    FirebaseApi.recordCountNumForFB("select_cancel_in_popup_num");
                }
                break;
        }
    }

    /**
     * Starts an activity in this app's package by class name. Any exception, such as that activity
     * not being declared, is caught and only its stack trace printed.
     */
    public void openFeedBack(Context context) {
        try {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(context.getPackageName(), "com.ralsadex.settings.feedback.FeedbackActivity");
            intent.setComponent(cn);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public interface RateListener {
        void onStartClick();

        void onFeedBackClick();
    }

    public void setRateListener(RateListener rateListener) {
        this.rateListener = rateListener;
    }
}
