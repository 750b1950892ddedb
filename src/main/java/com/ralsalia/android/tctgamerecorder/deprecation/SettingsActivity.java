/*
 * Shows a settings panel whose rows share one row layout (icon, title, and either a radio button
 * used as an on/off toggle or a spinner) and stores each choice through SettingsUtil. onCreate
 * fills every row from the stored values, then attaches listeners that write changes back. Spinner
 * selections and every touch event on the window post MSG_SETTINGS to a static handler, which must
 * be supplied through setMainHandler before the activity gets any input. The panel closes on a tap
 * that reaches the root view, or on a broadcast whose command extra is finish_activity. The
 * settings status flag in SettingsUtil is set true on pause and false on resume and destroy.
 */
package com.ralsalia.android.tctgamerecorder.deprecation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsalia.android.tctgamerecorder.R;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;

public class SettingsActivity extends Activity {

    private static final String TAG = "ViewMe_YY";

    /**
     * Static, so one handler is shared by every instance and set from outside through
     * setMainHandler; it stays null until then, and each MSG_SETTINGS post dereferences it.
     */
    private static Handler mainHandler = null;
    /**
     * Sent with no arguments, so the receiver learns only that something changed and must read the
     * new values from SettingsUtil itself.
     */
    public static final int MSG_SETTINGS = 2;
    private Spinner mVideoSpinner;
    private Spinner mCountDownSpinner;
    private Spinner mMuteSpinner;
    private Context mContext;

    private RadioButton mTouchCheckBox;
    private RadioButton mShortcutCheckBox;
    private RadioButton mCameraCheckBox;

    /**
     * Lets other components close this panel by broadcasting the action registered in onCreate
     * with the extra command set to finish_activity; any other command is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if("finish_activity".equals(command)){
                SettingsActivity.this.finish();
            }
        }
    };

    /**
     * The status flag is true only while the activity is paused, because onResume and onDestroy
     * both clear it.
     */
    @Override
    protected void onPause() {
        SettingsUtil.setSettingsStatus(mContext, true);
        Log.e(TAG, "SettingsActivity->onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        SettingsUtil.setSettingsStatus(mContext, false);
        Log.e(TAG, "SettingsActivity->onResume");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "SettingsActivity->onCreate");

        // The layout must be set before the row setup methods run, because each one looks up its
        // views with findViewById.
        setContentView(R.layout.activity_settings);
        mContext = this;
        initialVideoLayout();
        initialMuteLayout();
        initialShowTouchLayout();
        initialShortcutLayout();
        initialCameraLayout();
        initialCountdownLayout();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this instance.
        IntentFilter intentFilter = new IntentFilter("com.ralsalia.android.tctgamerecorder.action");
        registerReceiver(mReceiver, intentFilter);

        // Made clickable so that a tap outside the rows, which the rows do not consume, dismisses
        // the panel.
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root_view);
        rootView.setClickable(true);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Each row is a copy of the same included layout, so the shared child ids (pre_icon,
     * pre_title, pre_checkbox) are looked up inside that row's container to reach that row's own
     * views.
     */
    private void initialCameraLayout(){
        ImageView cameraIcon = (ImageView) findViewById(R.id.settings_camera_layout).findViewById(R.id.pre_icon);
        cameraIcon.setBackground(getDrawable(R.drawable.ic_local_see_24dp));

        TextView cameraTitle = (TextView) findViewById(R.id.settings_camera_layout).findViewById(R.id.pre_title);
        cameraTitle.setText(R.string.front_camera);

        mCameraCheckBox = (RadioButton)findViewById(R.id.settings_camera_layout)
                .findViewById(R.id.pre_checkbox);
        mCameraCheckBox.setChecked(SettingsUtil.usingFrontCamera(this));
        mCameraCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the stored value, not the button's own state,
                // because a RadioButton stays checked when it is clicked again. For example,
                // stored false gives true, and the next click gives false again.
                boolean isChecked = false;
                if(!SettingsUtil.usingFrontCamera(mContext))
                    isChecked = true;
                mCameraCheckBox.setChecked(isChecked);
                SettingsUtil.setFrontCamera(mContext, isChecked);
            }
        });
    }

    private void initialShortcutLayout(){
        ImageView settingIcon = (ImageView) findViewById(R.id.settings_shortcut_layout).findViewById(R.id.pre_icon);
        settingIcon.setBackground(getDrawable(R.drawable.ic_autorenew_24dp));

        TextView settingTitle = (TextView) findViewById(R.id.settings_shortcut_layout).findViewById(R.id.pre_title);
        settingTitle.setText(R.string.settings_quick_launch);

        // Unlike the other rows, this one shows a subtitle, which the shared row layout keeps
        // hidden unless it is made visible here.
        TextView settingSubTitle = (TextView) findViewById(R.id.settings_shortcut_layout).findViewById(R.id.pre_sub_title);
        settingSubTitle.setVisibility(View.VISIBLE);
        settingSubTitle.setText(R.string.settings_short_cut_sub_title);

        mShortcutCheckBox = (RadioButton)findViewById(R.id.settings_shortcut_layout)
                .findViewById(R.id.pre_checkbox);
        mShortcutCheckBox.setChecked(SettingsUtil.isShortcutEnabled(this));
        mShortcutCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = false;
                if(!SettingsUtil.isShortcutEnabled(mContext))
                    isChecked = true;
                mShortcutCheckBox.setChecked(isChecked);
                SettingsUtil.setEnableShortcut(mContext, isChecked);
            }
        });
    }

    private void initialShowTouchLayout(){
        // The row is hidden, but it is still filled in and given a listener below, so its stored
        // value and toggle logic stay in place.
        findViewById(R.id.settings_show_touch_layout).setVisibility(View.GONE);
        ImageView touchIcon = (ImageView) findViewById(R.id.settings_show_touch_layout).findViewById(R.id.pre_icon);
        touchIcon.setBackground(getDrawable(R.drawable.ic_mouse_24px));

        TextView touchTitle = (TextView) findViewById(R.id.settings_show_touch_layout).findViewById(R.id.pre_title);
        touchTitle.setText(R.string.settings_touch_gesture);

        mTouchCheckBox = (RadioButton)findViewById(R.id.settings_show_touch_layout)
                .findViewById(R.id.pre_checkbox);
        mTouchCheckBox.setChecked(SettingsUtil.getShowTouchesStatus(this));
        mTouchCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = false;
                if(!SettingsUtil.getShowTouchesStatus(mContext))
                    isChecked = true;
                mTouchCheckBox.setChecked(isChecked);
                SettingsUtil.setShowTouchesStatus(mContext, isChecked);
            }
        });
    }

    private void initialMuteLayout() {
        ImageView muteIcon = (ImageView) findViewById(R.id.settings_mute_layout).findViewById(R.id.pre_icon);
        muteIcon.setBackground(getDrawable(R.drawable.ic_settings_voice_24dp));

        TextView muteTitle = (TextView) findViewById(R.id.settings_mute_layout).findViewById(R.id.pre_title);
        muteTitle.setText(R.string.settings_sound_recording);

        mMuteSpinner = (Spinner) findViewById(R.id.settings_mute_layout).findViewById(R.id.pre_spinner);
        // The stored sound value is the spinner position, so the order of the record_sound_source
        // array decides what each stored number means.
        String[] array = getResources().getStringArray(R.array.record_sound_source);
        ArrayAdapter<String> muteAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, array);
        muteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mMuteSpinner.setAdapter(muteAdapter);
        // The selection is set before the listener is attached, so restoring the stored position
        // does not go through the listener.
        mMuteSpinner.setSelection(SettingsUtil.getSoundResource(this));
        mMuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                SettingsUtil.setSoundResource(mContext, position);
                // The value is saved first, so whatever handles MSG_SETTINGS reads the new
                // setting.
                mainHandler.obtainMessage(MSG_SETTINGS).sendToTarget();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Tapping anywhere in the spinner's container opens the dropdown, not only the spinner
        // itself.
        LinearLayout spinnerLayout = (LinearLayout) findViewById(R.id.settings_mute_layout).findViewById(R.id.spinner_layout);
        spinnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMuteSpinner.performClick();
            }
        });
    }

    private void initialVideoLayout() {
        ImageView videoIcon = (ImageView) findViewById(R.id.settings_video_layout).findViewById(R.id.pre_icon);
        videoIcon.setBackground(getDrawable(R.drawable.ic_high_quality_24px));

        TextView videoTitle = (TextView) findViewById(R.id.settings_video_layout).findViewById(R.id.pre_title);
        videoTitle.setText(R.string.settings_video_settings);

        mVideoSpinner = (Spinner) findViewById(R.id.settings_video_layout).findViewById(R.id.pre_spinner);
        // As with sound, the video setting is stored as an index into video_settings_size, so
        // reordering that array changes what stored values mean.
        String[] array = getResources().getStringArray(R.array.video_settings_size);
        ArrayAdapter<String> videoAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, array);
        videoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mVideoSpinner.setAdapter(videoAdapter);
        mVideoSpinner.setSelection(SettingsUtil.getVideoSetting(this));
        mVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                SettingsUtil.setVideoSetting(mContext, position);
                mainHandler.obtainMessage(MSG_SETTINGS).sendToTarget();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LinearLayout spinnerLayout = (LinearLayout) findViewById(R.id.settings_video_layout).findViewById(R.id.spinner_layout);
        spinnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoSpinner.performClick();
            }
        });
    }

    private void initialCountdownLayout() {
        ImageView countdownIcon = (ImageView) findViewById(R.id.settings_countdown_layout).findViewById(R.id.pre_icon);
        countdownIcon.setBackground(getDrawable(R.drawable.ic_countdown_24dp));

        TextView countdownTitle = (TextView) findViewById(R.id.settings_countdown_layout).findViewById(R.id.pre_title);
        countdownTitle.setText(R.string.settings_countdown);

        mCountDownSpinner = (Spinner) findViewById(R.id.settings_countdown_layout).findViewById(R.id.pre_spinner);
        // The labels are built from one format string with 0, 3 and 5 seconds, while the stored
        // value is the position. For example, choosing the 5-second entry stores 2, not 5.
        String zeroSecond = getString(R.string.spinner_countdown, 0);
        String threeSecond = getString(R.string.spinner_countdown, 3);
        String fiveSecond = getString(R.string.spinner_countdown, 5);
        String[] array = new String[] {zeroSecond, threeSecond, fiveSecond };
        ArrayAdapter<String> countdownAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, array);
        countdownAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mCountDownSpinner.setAdapter(countdownAdapter);
        // Expects a stored value of 0, 1 or 2, the only positions this three-entry adapter has.
        mCountDownSpinner.setSelection(SettingsUtil.getCountDown(this));
        mCountDownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                SettingsUtil.setCountDown(mContext, position);
                mainHandler.obtainMessage(MSG_SETTINGS).sendToTarget();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        LinearLayout spinnerLayout = (LinearLayout) findViewById(R.id.settings_countdown_layout).findViewById(R.id.spinner_layout);
        spinnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountDownSpinner.performClick();
            }
        });
    }

    /**
     * The status flag is cleared before super.onDestroy, so a destroyed panel never leaves it set
     * from the last onPause.
     */
    @Override
    public void onDestroy() {
        SettingsUtil.setSettingsStatus(mContext, false);
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate, so the receiver is not leaked once the
        // activity is gone.
        unregisterReceiver(mReceiver);

        Log.e(TAG, "SettingsActivity->onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Posts MSG_SETTINGS for every touch event (down, move and up alike) before normal dispatch,
     * so one gesture can send several messages; the event is still handled as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mainHandler.obtainMessage(MSG_SETTINGS).sendToTarget();

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Must be called with a handler before this activity is shown, since touches and spinner
     * selections post to it.
     */
    public static void setMainHandler(Handler handler) {
        mainHandler = handler;
    }
}
