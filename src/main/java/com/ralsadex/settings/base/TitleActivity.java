/*
 * Base activity that puts a subclass's content under a shared title bar with a back icon. onCreate
 * sets the title layout, inflates the layout from getContentLayoutId into the ViewStub, then runs
 * findView and initView, so findContentView only runs once the content exists and initContentView
 * only after findContentView. Subclasses may override getTitleText and getTitleBackgroundColor
 * (both resource IDs) and backArrowClick, which by default finishes the activity.
 */
package com.ralsadex.settings.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.settings.R;
import com.ralsadex.settings.utils.BtnClickUtils;

public abstract class TitleActivity extends Activity {
    /**
     * Public so subclasses can inflate extra views into the title bar.
     */
    public LinearLayout mTitleLayout;
    private TextView mTitle;
    private ImageView mBackIcon;
    private LinearLayout mTitleBack;
    /**
     * Sentinel for no title resource; Android never assigns 0 as a resource ID, so it can't clash
     * with a real string.
     */
    protected static final int INVALID_INT = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        initViewStub();
        findView();
        initView();
    }

    private void initViewStub() {
        ViewStub viewStub = (ViewStub) findViewById(R.id.viewstub_content);
        // The layout must be set before inflate(); the stub replaces itself with the content, so
        // this can run only once.
        viewStub.setLayoutResource(getContentLayoutId());
        viewStub.inflate();
    }

    private void findView() {
        mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitleBack = (LinearLayout)findViewById(R.id.title_back);
        mBackIcon = (ImageView) findViewById(R.id.back_icon);
        findContentView();
    }

    private void initView() {
        initContentView();
        // getTitleBackgroundColor returns a color resource ID, resolved here to the color value.
        mTitleLayout.setBackgroundColor(getResources().getColor(getTitleBackgroundColor()));
        if (getTitleText() != INVALID_INT) {
            mTitle.setText(getResources().getText(getTitleText()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }


        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backArrowClick();
            }
        });
    }

    protected void backArrowClick() {
        finish();
    }

    protected void startActivityByClass(Class<? extends Activity> cls) {
        // Starts nothing when BtnClickUtils reports a fast double click, so a quick second tap
        // opens no second copy.
        if (!BtnClickUtils.isFastDoubleClick()) {
            Intent intent = new Intent(this, cls);
            startActivity(intent);
        }
    }

    /**
     * @return id of content layout
     */
    protected abstract int getContentLayoutId();

    /**
     * you can use findViewById to find any view you need under the root view
     */
    protected abstract void findContentView();

    /**
     * init the content layout's views
     */
    protected abstract void initContentView();

    /**
     * Valid only after onCreate has run findView; before that mTitle is null.
     */
    protected void setTitle(String title) {
        mTitle.setText(title);
    }

    protected int getTitleText() {
        return INVALID_INT;
    }

    protected int getTitleBackgroundColor() {
        return R.color.primary;
    }
}
