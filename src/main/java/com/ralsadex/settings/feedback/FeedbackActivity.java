/*
 * Feedback form with a description, an email contact, an issue type from a spinner, a star rating
 * and picked images. Submitting is a two-request chain: the submit icon validates the form and
 * disables input, then getTimeStamp fetches a server timestamp. Either outcome stores a time in
 * mTimeStamp and calls onLoadFinished, which runs submit to post the feedback. Network callbacks
 * change views only through runOnUiThread, each guarded by isFinishing; errors re-enable the form
 * for a retry, while success clears it, reports an event, saves the contact and finishes. High
 * ratings open FeedbackRatingDialog, and images picked through MIMEChooser come back in
 * onActivityResult as previews.
 */
package com.ralsadex.settings.feedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.net.core.service.connect.Callback;
import com.net.core.service.connect.ServiceConnectInstance;
import com.net.core.unit.AESUtil;
import com.net.core.unit.Base64Utils;
import com.ralsadex.settings.R;
import com.ralsadex.settings.SettingInfoProvider;
import com.ralsadex.settings.base.TitleActivity;
import com.ralsadex.settings.dialog.BIUtil;
import com.ralsadex.settings.dialog.CustomSpinner;
import com.ralsadex.settings.dialog.FeedbackRatingDialog;
import com.ralsadex.settings.network.ParamsAssist;
import com.ralsadex.settings.network.TimeStampCallBack;
import com.ralsadex.settings.network.TimeStampInfo;
import com.ralsadex.settings.report.SettingsReportManager;
import com.ralsadex.settings.utils.BitmapUtils;
import com.ralsadex.settings.utils.MIMEChooser;
import com.ralsadex.settings.utils.PermissionUtil;
import com.ralsadex.settings.utils.SettingUtil;
import com.ralsadex.settings.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

public class FeedbackActivity extends TitleActivity implements View.OnFocusChangeListener, TimeStampCallBack.LoadFinishedListener {
    private static final String TAG =  "FeedbackActivity";
    private EditText mETQuestionDescript;
    private TextView mTVNumberWord;
    private EditText mETContactWay;
    private RelativeLayout mRelativeContent;
    private LinearLayout mLinearMail;
    private String mContact = "";
    private ImageView mTitleSubmit;
    /**
     * Seconds, written by timeStampValue just before onLoadFinished triggers submit, which reads
     * it.
     */
    private long mTimeStamp;
    /**
     * Set to this activity in onCreate; the timestamp callbacks go on to submit only while it is
     * non-null.
     */
    private TimeStampCallBack.LoadFinishedListener finishedListener;
    private RatingBar mRatingBar;
    private long mRatingBarLastClickTime;
    private FeedbackPictureView mPictureView;
    /**
     * Float extra giving the star rating the form opens with.
     */
    public static final String RATING_KEY = "rating";
    /**
     * String extra naming where the form was opened from; also the key used in the saved state.
     */
    public static final String SOURCE = "source";
    private String mSource = "";
    private CustomSpinner mSpinner;
    private int mRatingBarClickCounts = 0;
    /**
     * Zero stars: the default when RATING_KEY is absent and the value restored after a successful
     * submit.
     */
    private static final int EMPTY_NUMBER = 0;

    /**
     * Called by TitleActivity once the content layout is inflated; also adds the submit icon to
     * the title bar.
     */
    @Override
    protected void findContentView() {
        mETQuestionDescript = (EditText) findViewById(R.id.et_question_descript);
        mETContactWay = (EditText) findViewById(R.id.et_contact_way);
        mRelativeContent = (RelativeLayout) findViewById(R.id.feedback_layout_content);
        mLinearMail = (LinearLayout) findViewById(R.id.linear_text_mail);
        mETQuestionDescript.setOnFocusChangeListener(this);
        mETContactWay.setOnFocusChangeListener(this);
        mRatingBar = (RatingBar) findViewById(R.id.rating_bar);
        mPictureView = (FeedbackPictureView) findViewById(R.id.pic_view);
        mSpinner = (CustomSpinner) findViewById(R.id.spinner);
        addView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mSource = intent.getStringExtra(SOURCE);
        // When the activity is recreated, the saved-state value replaces the intent extra.
        if (null != savedInstanceState) {
            mSource = savedInstanceState.getString(SOURCE);
        }
        // Makes this activity the receiver of the timestamp result, so onLoadFinished runs submit.
        setLoadFinishListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the source is refreshed; getIntent() still returns the launching intent, since
        // setIntent isn't called.
        if(null != intent) {
            mSource = intent.getStringExtra(SOURCE);
        }
    }

    private void addView(){
        // With a root given, inflate attaches the layout to mTitleLayout and returns that root, so
        // the lookup below searches the title bar.
        View view = View.inflate(this, R.layout.layout_feedback_title_submit, mTitleLayout);
        mTitleSubmit = (ImageView) view.findViewById(R.id.feedback_title_submit);
    }

    @Override
    protected void initContentView() {
        updateNumberOfWord();
        mETQuestionDescript.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Fires on every change while the text is 200 characters or longer: typing the
                // 200th character shows the toast, and so does any later edit that leaves 200 or
                // more.
                if(charSequence.length() >= 200) {
                    ToastUtil.show(getApplicationContext(), FeedbackActivity.this.getApplicationContext().getResources().getString(R.string.setting_tip_question_descript_too_much), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateNumberOfWord();
            }
        });

        mTitleSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mETQuestionDescript.clearFocus();
                mETContactWay.clearFocus();
                if (checkContentValid()) {
                    // Disabling the icon and both fields blocks a second submission and edits
                    // while the request chain runs; showFeedbackError and the non-zero status
                    // branch enable them again.
                    mTitleSubmit.setEnabled(false);
                    mETQuestionDescript.setEnabled(false);
                    mETContactWay.setEnabled(false);
                    try {
                        getTimeStamp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // checkContentValid failed, so getTipContent returns one of its two tips here.
                    ToastUtil.show(FeedbackActivity.this, getTipContent(), Toast.LENGTH_SHORT);
                }
            }
        });

        // Prefills the last sent contact, else the account email; with neither, the field keeps
        // its layout text.
        if (getContact() != null) {
            mETContactWay.setText(getContact());
        }
        initRatingBar();
        mPictureView.setAddItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back in onActivityResult.
                MIMEChooser.chooseImage(FeedbackActivity.this);
            }
        });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_feedback;
    }

    @Override
    protected int getTitleText() {
        return R.string.setting_feedback_title;
    }

    private void updateNumberOfWord() {
    }

    private boolean checkContentValid() {
        // A description made only of whitespace fails this check, and getTipContent gives the
        // empty-description tip for it.
        return (mETQuestionDescript.getText().toString().trim().length() > 0) && checkContact();
    }

    /**
     * Checks in the same order as checkContentValid, so a blank description wins over a bad
     * contact. The empty string is reached only when both pass, and the caller never asks then.
     */
    private String getTipContent() {
        if (mETQuestionDescript.getText().toString().trim().isEmpty()) {
            return getResources().getString(R.string.setting_tip_empty_question_descript);
        } else if (!checkContact()) {
            return getResources().getString(R.string.setting_tip_email_error);
        }

        return "";
    }

    /**
     * check content of mETContactWay, only an email passes
     * @return valid or invalid
     */
    private boolean checkContact() {
        // Not trimmed, so surrounding spaces reach FeedBackUtils.isEmail as typed; an empty field
        // fails without calling it.
        String content = mETContactWay.getText().toString();

        if (TextUtils.isEmpty(content)) {
            return false;
        } else if (FeedBackUtils.isEmail(content)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Always seconds: the server value, or device time divided by 1000, e.g. 12,345 ms gives 12.
     */
    private void timeStampValue(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    private TimeStampInfo mTimeStampInfo;
    private void getTimeStamp() {
        // Requested with no parameters; the result only supplies the timestamp sent with the
        // feedback.
        String url = "https://settings-api.example/tlauncher-api/api/timestamp";
        ServiceConnectInstance connect = ServiceConnectInstance.getInstance(getApplicationContext());
        connect.fetchValueWithURL(new com.net.core.service.connect.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request still submits, using device time, so the timestamp fetch never
                // blocks feedback.
                if (null != finishedListener) {
                    timeStampValue(System.currentTimeMillis()/1000);
                    finishedListener.onLoadFinished();
                }
            }

            @Override
            public void onResponse(Call call, String response) throws IOException {
                try {
                    if (TextUtils.isEmpty(response)) {
                        // An empty response is taken as a failed request: device time, then
                        // onLoadFinished.
                        onFailure(call, new IOException("empty response"));
                        return;
                    }
                    mTimeStampInfo = JSON.parseObject(response, TimeStampInfo.class);
                    // Only status "0" with data is decrypted: Base64, then AES, then JSON. A body
                    // that parses to null leaves mTimeStampInfo null, so device time is used.
                    if (mTimeStampInfo != null && "0".equals(mTimeStampInfo.status) && !TextUtils.isEmpty(mTimeStampInfo.data)) {
                        byte[] base64Byte = Base64Utils.decodeBase64(mTimeStampInfo.data);
                        byte[] decryptByte = AESUtil.decrypt2(base64Byte, AESUtil.AES_DECRYPT_KEY);
                        String decrypt = new String(decryptByte);
                        mTimeStampInfo.dataBody = JSON.parseObject(decrypt, TimeStampInfo.DataBody.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (null != finishedListener) {
                    // Server time is used only when the decrypted body parsed.
                    if (mTimeStampInfo != null && mTimeStampInfo.dataBody != null) {
                        timeStampValue(mTimeStampInfo.dataBody.timestamp);
                    } else {
                        timeStampValue(System.currentTimeMillis()/1000);
                    }
                    finishedListener.onLoadFinished();
                }
            }
        }, url, null);
    }

    /**
     * Handles every submit failure except a non-zero status, which shows its own toast; the typed
     * text stays so the user can retry.
     */
    private void showFeedbackError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the toast and view changes once the activity is finishing.
                if(!isFinishing()) {
                    SettingUtil.toastShow(FeedbackActivity.this, R.string.setting_http_request_failed);
                    mTitleSubmit.setEnabled(true);
                    mETQuestionDescript.setEnabled(true);
                    mETContactWay.setEnabled(true);
                }
            }
        });

    }

    /**
     * submit feedback to server
     */
    private void submit(){
        String url = "https://settings-api.example/tlauncher-api/api/feedback";
        Log.e(TAG, "submit: url is " + url);
        ServiceConnectInstance connect = ServiceConnectInstance.getInstance(getApplicationContext());
        // Both flags are passed to ParamsAssist.getFeedbackParam, which builds the request
        // parameters.
        boolean isNeedBaseParam = true;
        boolean compress = false;
        String description = mETQuestionDescript.getText().toString();
        String contact = mETContactWay.getText().toString();
        // Kept in a field because the success runnable clears the contact field on the UI thread,
        // possibly before the contact is saved below.
        mContact = contact;
        long timestamp  = mTimeStamp;
        // The issue type is the spinner's shown text.
        String issueType = mSpinner.getText().toString();

        HashMap<String, String> params = ParamsAssist.getFeedbackParam(
                getApplicationContext(), isNeedBaseParam, compress, description, contact, timestamp, issueType);

        connect.fetchValueWithURL(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFeedbackError();
            }

            @Override
            public void onResponse(Call call, String response) throws IOException {
                // Set on each failure path that reaches the end; the empty-response branch returns
                // early instead, so only success runs the tail below.
                boolean isFeedbackFailed = false;
                try {
                    if(TextUtils.isEmpty(response)){
                        showFeedbackError();
                        return;
                    }
                    FeedbackInfo feedbackInfo = JSON.parseObject(response, FeedbackInfo.class);
                    if (null != feedbackInfo) {
                        // status is an int, so this tests status == 0: 0 becomes "0" and succeeds,
                        // 1 becomes "1" and takes the else branch.
                        if("0".equals(feedbackInfo.status+"")) {
                            String data = feedbackInfo.data;
                            // Base64 and AES decoding as for the timestamp; any exception here
                            // lands in the catch and is reported as a failure.
                            byte[] base64Byte = Base64Utils.decodeBase64(data);
                            byte[] decryptbyte = AESUtil.decrypt2(base64Byte, AESUtil.AES_DECRYPT_KEY);
                            String decrypt = new String(decryptbyte);
                            Log.d("jon.roe","decryptbyte is " + decrypt);
                            feedbackInfo.data = decrypt;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isFinishing()) {
                                        SettingUtil.toastSpecialShow(FeedbackActivity.this, FeedbackActivity.this.getResources().getString(R.string.setting_thx_feedback));
                                        mTitleSubmit.setEnabled(true);
                                        mETQuestionDescript.setEnabled(true);
                                        mETContactWay.setEnabled(true);
                                        mETQuestionDescript.setText("");
                                        mETContactWay.setText("");
                                        // Clears the stars along with the text fields and image
                                        // previews.
                                        mRatingBar.setRating(EMPTY_NUMBER);
                                        mPictureView.removeAllPreview();
                                    }
                                }
                            });

                        }else{
                            String msg = feedbackInfo.msg;
                            isFeedbackFailed = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isFinishing()) {
                                        SettingUtil.toastSpecialShow(FeedbackActivity.this, FeedbackActivity.this.getResources().getString(R.string.setting_http_request_failed));
                                        mTitleSubmit.setEnabled(true);
                                        mETQuestionDescript.setEnabled(true);
                                        mETContactWay.setEnabled(true);
                                    }
                                }
                            });
                        }
                    } else {
                        isFeedbackFailed = true;
                        showFeedbackError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isFeedbackFailed = true;
                    showFeedbackError();
                }
                // Runs on the callback thread right after the success runnable was posted.
                if(!isFeedbackFailed) {
                    Log.d("jon.roe","feedback onSuccess ");
                    // The event's source is the SOURCE extra of getIntent().
                    SettingsReportManager.getInstance().onEvent("launcher_settings_feedback_submit_success", getIntent().getStringExtra(SOURCE));
                    // Stores the contact that was sent, for the next prefill.
                    SettingInfoProvider.setFeedbackContact(mContact);
                    // Posted behind the thanks toast, so its isFinishing() check runs first.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FeedbackActivity.this.finish();
                        }
                    });
                }
            }
        }, url, params);
    }

    /**
     * get contact content: the saved feedback contact, else the account email
     * @return contact
     */
    private String getContact() {
        // Each source is read twice, once to test and once to return; null when both are empty.
        if(!TextUtils.isEmpty(SettingInfoProvider.getFeedbackContact())){
            return SettingInfoProvider.getFeedbackContact();
        }else if(!TextUtils.isEmpty(SettingUtil.getEmail(FeedbackActivity.this))){
            return SettingUtil.getEmail(FeedbackActivity.this);
        }else {
            return null;
        }
    }

    public void setLoadFinishListener(TimeStampCallBack.LoadFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    @Override
    public void onLoadFinished() {
        // Runs on whichever thread delivered the timestamp result, and submit starts the second
        // request from there.
        submit();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    private void initRatingBar() {
        Intent intent = getIntent();
        float initialRating = intent.getFloatExtra(RATING_KEY, EMPTY_NUMBER);
        // Set before the listener is attached, so the preset rating reports no event and opens no
        // dialog.
        mRatingBar.setRating(initialRating);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("kim:", "feedback:" + rating + "stars");
                // Ratings of 4 or less, e.g. 4.0, report feedback_rating_stars_less_four. Anything
                // higher, e.g. 5.0, opens a new FeedbackRatingDialog each time unless on the
                // app-center channel, and reports feedback_rating_five_stars.
                if (rating <= 4) {
                    SettingsReportManager.getInstance().onEvent("feedback_rating_stars_less_four");
                } else {
                        if(!SettingUtil.isAppCenterChannel()) {
                            FeedbackRatingDialog dialog = new FeedbackRatingDialog(FeedbackActivity.this);
                            dialog.show();
                            BIUtil.getInstance().BIPageCondition("4", "103", "1", "3");
                        }

                    SettingsReportManager.getInstance().onEvent("feedback_rating_five_stars");
                }

            }
        });

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK is handled.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Without data or read-storage permission the pick is dropped silently.
            if (data != null && PermissionUtil.hasReadExternalStoragePermission(this)) {
                Uri selectedImage = data.getData();
                String picturePath = MIMEChooser.getPath(FeedbackActivity.this, selectedImage);
                View preview = mPictureView.obtainOnePreView(picturePath);
                ImageView imageView = (ImageView) preview.findViewById(R.id.preview_image);
                // The image is decoded by BitmapUtils.getSmallBitmap toward a 58dp square,
                // converted to pixels, to fill the preview.
                int desireWidth = BitmapUtils.dp2Pix(FeedbackActivity.this, 58);
                int desireHeight = BitmapUtils.dp2Pix(FeedbackActivity.this, 58);
                Bitmap sampleBitmap = BitmapUtils.getSmallBitmap(picturePath, desireWidth, desireHeight);
                imageView.setImageBitmap(sampleBitmap);
                mPictureView.addPreview(preview);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the spinner's dialog with the activity rather than leaving it attached to a
        // destroyed window.
        mSpinner.dismissDialog();
    }
}
