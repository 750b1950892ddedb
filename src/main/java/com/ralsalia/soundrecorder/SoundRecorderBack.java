/*
 * Drives the recording screen: it checks runtime permissions, starts and binds
 * SoundRecorderService, then mirrors the service's state codes in the buttons, timer text and wave
 * views. The usual path is onStart, then checkPermission, then allPermissionsAllowed, then the
 * service connection, then initWhenHaveService. After that the service calls back through
 * onStateChanged, onEvent and onError to refresh the UI. Two Handler loops run on the main thread:
 * one refreshes elapsed time and amplitude every 50 ms while recording, the other blinks the timer
 * every 500 ms while paused and saves automatically after three minutes. A stop from the launcher
 * goes through a rename dialog and RenameTask, while other launches save directly and may hand the
 * saved Uri back to the caller.
 */
package com.ralsalia.soundrecorder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.faext.FAExt;
import com.ralsalia.android.tctgamerecorder.MainActivity;
import com.ralsalia.soundrecorder.fireBaseUtil.FirebaseApi;
import com.ralsalia.soundrecorder.popWindow.RatePopWindow;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.PlfUtils;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;
import com.ralsalia.soundrecorder.view.WaveView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the service's event, error, state and bind listener in initWhenHaveService.
 * mService is null until the connection completes, and again after onServiceDisconnected or
 * onDestroy, so handlers that can run earlier check it first.
 */
public class SoundRecorderBack extends AppCompatActivity implements
        SoundRecorderService.OnEventListener, SoundRecorderService.OnErrorListener,
        SoundRecorderService.OnStateChangedListener, SoundRecorderService.OnSoundRecordBindListener,
        View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Idle time in minutes that a paused recording may wait before mTwinkleTimer saves it;
     * AUTO_SAVE_TIMER converts it to milliseconds.
     */
    private static final int AUTO_SAVE_TIME = 3; // minute
    public static final String EMPTY = "";
    /**
     * Intent extra keys and values: FROM may carry LOCKSCREEN, and DOWHAT carries RECORD to start
     * recording as soon as the service is ready.
     */
    public static final String FROM = "from";
    public static final String DOWHAT = "dowhat";
    public static final String LOCKSCREEN = "lockscreen";
    public static final String RECORD = "record";

    private static final String TAG = "SoundRecorderBack";

    /**
     * Format index passed to RecordParamsSetting.getRecordParams; restoreRecordParamsSettings sets
     * it to 0, so -1 lasts only until then.
     */
    private int mSelectedFormat = -1;
    /**
     * Cached state code from the service. updateUi draws 1 as idle, 2 as recording and 3 as
     * paused, and the click handlers branch on this cached copy rather than asking the service.
     */
    private int mCurrentState = 1;
    /**
     * MIME type requested by the launching intent, defaulting to any audio; initFromIntent
     * replaces it only with a type RecordParamsSetting accepts.
     */
    private String mRequestedType = AUDIO_NOT_LIMIT_TYPE;
    private static final String AUDIO_NOT_LIMIT_TYPE = "audio/*";
    private String mCurrentFilePath;

    private String mFileName = NULL_STRING;
    private static final String NULL_STRING = "";
    private TextView mRemainingTimeTextView;
    /**
     * Byte limit from MediaStore.Audio.Media.EXTRA_MAX_BYTES. The value -1 (MAX_FILE_SIZE_NULL)
     * means the caller gave none, and mHasFileSizeLimitation then stays false.
     */
    private long mMaxFileSize = MAX_FILE_SIZE_NULL;
    private static final long MAX_FILE_SIZE_NULL = -1L;
    /**
     * True when started by ACTION_MAIN or by the activity's own action. It decides whether stop
     * opens the rename dialog and whether event code 2 redraws or finishes.
     */
    private boolean mRunFromLauncher = true;
    /**
     * Blink phase of the paused timer text, flipped on each mTwinkleTimer run.
     */
    private boolean mTimerShown;

    /**
     * Pending action from the DOWHAT extra or from the storage settings result;
     * initWhenHaveService consumes it and clears it.
     */
    private String mDoWhat;
    private String mFrom;

    private TextView mTimerTextView;

    private int mTimerColor;
    /**
     * Delays in ms: the elapsed-time loop reposts every 50 ms, and the pause blink every 500 ms.
     */
    private static final int UPDATE_TIMER_VIRE_POST_DELAYED = 50;
    private static final int UPDATE_TWINKLE_VIRE_POST_DELAYED = 500;

    // Format strings for the timer
    private String mTimerFormat;

    private ImageView mIconStart;
    private ImageView mIconPause;
    private View mRecordButton;
    private View mBtnStop;
    private View mBtnDiscard;

    private WaveView mRecordingWave;
    private WaveView mPlayShadowView;
    private WaveView mStopShadowView;
    private View mBlueDivider;

    private RatePopWindow mRatePopWindow;

    private static final int BOOMKEY_KEYCODE = 280;
    private static final int ONE_SECOND = 1000;
    private static final int TIME_BASE = 60;

    private static final int INIT_HOUR_TIME = 0;
    private static final int INIT_MINUTE_TIME = 0;
    private static final int INIT_SECOND_TIME = 0;

    private SoundRecorderService mService;
    /**
     * Remaining-time threshold in seconds: 9 × 60 = 540. Below it the remaining time is shown even
     * when no size limit was given.
     */
    private static final int TIME_NINE_MIN = 9 * TIME_BASE;
    private boolean mHasFileSizeLimitation;

    /**
     * True between onSaveInstanceState and the next onResume. While set, error and cancel dialogs
     * are not shown, and back press calls finish instead of the superclass handler.
     */
    private boolean mOnSaveInstanceStateHasRun;

    /**
     * Kept so the storage receiver can toggle the settings item after the menu is built; null
     * until onCreateOptionsMenu runs.
     */
    private Menu mMenu;

    /**
     * 3 × 60 × 1000 = 180000 ms of pause before the auto-save.
     */
    private static final int AUTO_SAVE_TIMER = AUTO_SAVE_TIME * TIME_BASE * ONE_SECOND;

    /**
     * Anchor for the feedback pop-up; it is the timer view, looked up again after each layout
     * change.
     */
    private TextView feedbackchildView;

    /**
     * Request codes that tell onActivityResult which screen returned; the storage code is handled
     * by its final else branch.
     */
    private static final int REQUESTCODE_REQUEST_PERMISSIONS = 1;
    private static final int REQUESTCODE_GOTO_FILELIST = 2;
    private static final int REQUESTCODE_GOTO_STORAGE = 3;

    /**
     * Multi-window mode selects the phone layout even when the tablet flag is set.
     */
    private boolean inMultiWindowMode;
    /**
     * File name of the target path of the last rename attempt, set by RenameDoneListener.
     */
    public String newFileName;

    private static final String VODAFONE_PHONE_PRODUCT = "Vodafone";
    private static final String DIALOG_TAG_RENAME = "dialog_tag_rename";

    private static final int HAWKEYE_DATA_UPLOAD_CYCLE = 1;

    /**
     * Handles the service's event codes. Code 1 reads the saved file's Uri; a launch to capture
     * sound or pick content returns that Uri and finishes, and any other launch resets the service
     * and redraws. Code 2 resets, then redraws for launcher starts or finishes otherwise. Code 3
     * only hides the dialog tagged error_dialog.
     */
    @Override
    public void onEvent(int eventCode) {
        switch (eventCode) {
            case 1:
                Uri uri = mService.getSaveFileUri();
                String action = getIntent().getAction();
                if ((TextUtils.equals(action, MediaStore.Audio.Media.RECORD_SOUND_ACTION)) ||
                        (TextUtils.equals(action, Intent.ACTION_GET_CONTENT))) {
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the returned Uri
                    // through this grant.
                    setResult(RESULT_OK, (new Intent()).setData(uri).setFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    );
                    TCTLogUtils.d(TAG, "Result uri: " + uri);
                    finish();
                } else {
                    mService.reset();
                    updateUi();
                }
                break;
            case 2:
                mService.reset();
                if (mRunFromLauncher) {
                    updateUi();
                } else {
                    finish();
                }
                break;
            case 3:
                SoundRecorderUtils.hideFragmentDialog(this, "error_dialog");
                break;
            default:
                break;
        }
    }

    /**
     * Caches the new state and invalidates the menu so onPrepareOptionsMenu runs again. It then
     * redraws through updateUi, which dereferences mService, so this callback relies on the
     * service being bound.
     */
    @Override
    public void onStateChanged(int stateCode) {
        mCurrentState = stateCode;
        this.invalidateOptionsMenu();

        //展现待保存文件的播放时间
        if (mCurrentState == 1
                && mService.isCurrentFileWaitToSave()) {
            int time = mService.getCurrentProgressInSecond();
            String timerString = SoundRecorderUtils.getRecordingTime(time);
            mTimerTextView.setText(timerString);
        }
        updateUi();
    }

    /**
     * Called through the bind listener. Starting the list for a result lets onActivityResult
     * finish this screen when the list returns RESULT_OK.
     */
    @Override
    public void showRecordingFileList() {
        Intent intent = new Intent();
        intent.setClass(this, RecordingFileList.class);
        startActivityForResult(intent, REQUESTCODE_GOTO_FILELIST);
    }

    /**
     * Errors that arrive after the instance state was saved are dropped instead of shown as a
     * dialog.
     */
    @Override
    public void onError(int errorCode) {
        if (!mOnSaveInstanceStateHasRun) {
            ErrorHandle.showErrorInfo(this, errorCode);
        }
    }

    /**
     * Routes the three buttons wired in initWidgets; any other id is ignored.
     */
    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.recordButton:
                onClickRecordButton();
                break;
            case R.id.stopButton:
                onClickStopButton();
                break;
            case R.id.cancelButton:
                onClickCancelButton();
                break;
            default:
                break;
        }
    }

    /**
     * Launch counts go to the analytics helpers first, then the window, layout and widgets are set
     * up. If initFromIntent rejects the intent's type, the activity cancels and finishes before
     * the storage receiver is registered. Otherwise record parameters are read, the receiver is
     * registered and the feedback pop-up is created. The service is not started here; that waits
     * for checkPermission in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("sjq2", "activity---onCreate");
        UmengApi.onEvent("soundrecorder_launch_num");
        FirebaseApi.recordCountNumForFB("soundrecorder_launch_num");

        // Only when the manufacturer equals VODAFONE_PHONE_PRODUCT, ignoring case, and the FROM
        // extra is LOCKSCREEN does the window get FLAG_SHOW_WHEN_LOCKED, so it can appear over the
        // lock screen.
        if (VODAFONE_PHONE_PRODUCT.equalsIgnoreCase(Build.MANUFACTURER)) {
            mFrom = getIntent().getStringExtra(FROM);
            if (LOCKSCREEN.equals(mFrom)) {
                Window window = getWindow();
                WindowManager.LayoutParams attr = window.getAttributes();
                attr.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | attr.flags;
                window.setAttributes(attr);
            }
        }
        // isInMultiWindowMode exists only from API 24 (N), so older versions use false.
        if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.N ){
            inMultiWindowMode = this.isInMultiWindowMode();
        } else {
            inMultiWindowMode = false;
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (PlfUtils.getBoolean(this, "def_recorder_for_tablet") && !inMultiWindowMode) {
            setContentView(R.layout.main_tablet);
        } else {
            setContentView(R.layout.main);
        }

        initWidgets();


        if (!initFromIntent()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        } else {
            restoreRecordParamsSettings();
            mStorageUmountReceiver.register();
            feedbackchildView = (TextView) findViewById(R.id.timerView);
            mRatePopWindow = new RatePopWindow(this);
        }

    }

    /**
     * setContentView replaces the whole view tree, so every cached view field is looked up again
     * through initWidgets, which also re-attaches the click listeners. Icons and timer text are
     * restored from the state only when the service is already bound, because updateUi needs it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.N ){
            inMultiWindowMode = this.isInMultiWindowMode();
        } else {
            inMultiWindowMode = false;
        }
        if (PlfUtils.getBoolean(this, "def_recorder_for_tablet") && !inMultiWindowMode) {
            setContentView(R.layout.main_tablet);
        } else {
            setContentView(R.layout.main);
        }

        initWidgets();
        feedbackchildView = (TextView) findViewById(R.id.timerView);
        if (mService != null) {
            initResourceRefs();
            updateUi();
        }
    }

    /**
     * Looks up every view the update methods use and shows the zero time from timer_format, with
     * hour, minute and second at 0. It must run after setContentView, and again after each layout
     * change.
     */
    private void initWidgets() {
        mRecordButton = findViewById(R.id.recordButton);
        mRecordButton.setOnClickListener(this);
        mBtnStop = findViewById(R.id.stopButton);
        mBtnStop.setOnClickListener(this);
        mBtnDiscard = findViewById(R.id.cancelButton);
        mBtnDiscard.setOnClickListener(this);

        mRecordingWave = (WaveView) findViewById(R.id.wave_view);

        mPlayShadowView = (WaveView) findViewById(R.id.PlayShadow_view);
        mStopShadowView = (WaveView) findViewById(R.id.StopShadow_view);

        mBlueDivider = findViewById(R.id.blue_divider);
        mRemainingTimeTextView = (TextView) findViewById(R.id.textview_remainingtimer);

        mIconStart = (ImageView) findViewById(R.id.icon_start);
        mIconPause = (ImageView) findViewById(R.id.icon_pause);
        mTimerFormat = getResources().getString(R.string.timer_format);
        mTimerColor = getResources().getColor(R.color.timerColor);

        mTimerTextView = (TextView) findViewById(R.id.timerView);
        mTimerTextView.setTextColor(mTimerColor);
        mTimerTextView.setText(String.format(mTimerFormat, INIT_HOUR_TIME,
                INIT_MINUTE_TIME, INIT_SECOND_TIME));
    }

    /**
     * Wrapper around setRequestedOrientation; its declared RemoteException is caught in onResume.
     */
    private void setScreenOrientation(int orientation) throws RemoteException {
        setRequestedOrientation(orientation);
    }

    /**
     * Permission checking runs on every start; mShouldCheckPermission stops a request already in
     * progress from being sent twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkPermission();
    }

    /**
     * Clears mOnSaveInstanceStateHasRun and picks free or portrait orientation from
     * def_recorder_support_landscape. It then calls allPermissionsAllowed, which binds the service
     * the first time and otherwise reruns initWhenHaveService, so a DOWHAT kept from the storage
     * settings result is acted on. Audio focus is requested again once the service exists.
     */
    @Override
    protected void onResume() {
        super.onResume();

        UmengApi.onPageStart(getLocalClassName());
        UmengApi.onResume(this);
        if (Constants.isSupportSDKUpload) {
        }

        // Refresh the visibility of the menu items
        this.invalidateOptionsMenu();

        mOnSaveInstanceStateHasRun = false;

        try {
            if (getResources().getBoolean(R.bool.def_recorder_support_landscape)) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        allPermissionsAllowed();

        if (mService != null) {
            mService.requestFocus();
        }

    }

    /**
     * Only ends analytics page tracking; the service keeps its session.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UmengApi.onPageEnd(getLocalClassName());
        UmengApi.onPause(this);
        if (Constants.isSupportSDKUpload) {
        }
    }

    /**
     * Detaches the event listener and stops both Handler loops while the screen is hidden. When
     * onResume reruns initWhenHaveService, the listener is set back and updateUi restarts the loop
     * that matches the state.
     */
    @Override
    protected void onStop() {
        if (mService != null) {
            mService.setEventListener(null);
        }
        mHandler.removeCallbacks(mUpdateTimer);
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        super.onStop();

    }

    /**
     * Clearing mRunFromLauncher first makes onClickStopButton save a running or paused recording
     * directly instead of opening the rename dialog. Once the state has been saved, finish is
     * called instead of the superclass handler.
     */
    @Override
    public void onBackPressed() {
        mRunFromLauncher = false;
        onClickStopButton();
        if (!mOnSaveInstanceStateHasRun) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * Stops SecularService. If the service is bound, it removes the bind listener and hands the
     * listeners back to the service when this activity is still registered. It then closes the
     * recorder state and clears its parameters before unbinding and stopping the service. mService
     * is nulled so later checks skip service work, and the receiver is unregistered last.
     */
    @Override
    protected void onDestroy() {
        Log.i("sjq2", "SoundRecorderBack----OnDestory");
        final Intent secularServiceIntent = new Intent(SoundRecorderBack.this,
                SecularService.class);
        stopService(secularServiceIntent);

        if (mService != null) {
            mService.setOnSoundRecordBindListener(null);
            boolean isListener = mService.isListener(this);
            if (isListener) {
                mService.setAllListenerSelf();
            }
            mService.closeRecorderState();
            mService.resetLastParams();
            unbindService(mServiceConnection);
            final Intent stopSoundServiceIntent = new Intent(SoundRecorderBack.this, SoundRecorderService.class);
            stopService(stopSoundServiceIntent);
            mService = null;
        }
        mStorageUmountReceiver.unregister();
        super.onDestroy();
    }

    /**
     * Marks that fragment dialogs must not be shown until onResume clears the flag.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mOnSaveInstanceStateHasRun = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * After recreation, a leftover cancel dialog is hidden and the record parameters are read
     * again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreDialogFragment();
        restoreRecordParamsSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = new MenuInflater(getApplicationContext());
        inflater.inflate(R.menu.option_menu, menu);
        mMenu = menu;

        return true;
    }

    /**
     * The settings item is visible only when three checks pass: force_hidden_menu is not true,
     * SoundRecorderUtils.isMultipleStorage reports more than one storage, and this package is
     * signed with the same certificate as com.android.settings. Any failed check hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean bVisible = false;
        boolean forceHiddenMenu = getIntent().getBooleanExtra("force_hidden_menu", false);
        MenuItem item = menu.findItem(R.id.settings);
        PackageManager pm = getApplicationContext().getPackageManager();
        if (!forceHiddenMenu && SoundRecorderUtils.isMultipleStorage(this) && pm.checkSignatures(getPackageName(), "com.android.settings")
                == PackageManager.SIGNATURE_MATCH) {
            bVisible = true;
        }

        Log.i(TAG, "settings bVisible = " + bVisible);
        item.setVisible(bVisible);

        return true;
    }

    /**
     * Storage settings is started for a result so that a DOWHAT in its reply reaches
     * onActivityResult. The screen recorder entry starts MainActivity without a result. Feedback
     * shows the rate pop-up centred over the timer view. Unknown items return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = new Intent();

        switch (item.getItemId()) {
            case R.id.settings:
                intent.setClass(SoundRecorderBack.this,
                        StorageSettings.class);
                startActivityForResult(intent, REQUESTCODE_GOTO_STORAGE);
                handled = true;
                break;
            case R.id.screen_recorder:
                intent.setClass(SoundRecorderBack.this,
                        MainActivity.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.feedback:
                //提交反馈
                mRatePopWindow.showAtLocation(feedbackchildView, Gravity.CENTER, 0, 0);
                handled = true;
                break;
        }

        return handled;
    }

    // Service
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Gets the service object from its SoundRecorderBinder. A non-launcher start that finds a
        // session recording or paused stops it and saves it before anything else runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("sjq2", "activity----onServiceConnected");
            mService = ((SoundRecorderService.SoundRecorderBinder) service).getService();

            // save the running recording when not started from the launcher
            if ((mService.getCurrentState() == 2 ||
                    mService.getCurrentState() == 3) &&
                    !mRunFromLauncher) {
                mService.stopRecord();
                mService.saveRecord(true, null);
            }

            // This flag is false while a permission request is pending. Setup is then deferred
            // until the result path calls allPermissionsAllowed, which reaches initWhenHaveService
            // because mService is now set.
            if (mShouldCheckPermission) {
                initWhenHaveService();
            }
        }

        // Called when the connection to the service is lost; afterwards, handlers that check
        // mService skip their service calls.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Runs once the service is bound and permissions are granted, from the connection callback or
     * from allPermissionsAllowed on later resumes. It can therefore run several times for one
     * binding, and each run registers the same listeners again.
     */
    private void initWhenHaveService() {

        mService.setErrorListener(SoundRecorderBack.this);
        TCTLogUtils.d(TAG, "Set event listener");
        mService.setEventListener(SoundRecorderBack.this);
        mService.setStateChangedListener(SoundRecorderBack.this);
        mService.setOnSoundRecordBindListener(SoundRecorderBack.this);


        mCurrentState = mService.getCurrentState();
        initResourceRefs();

        // A "record" request, from the intent or kept from the storage settings result, first
        // closes any running session (saving it if it waits to be saved), then starts a fresh
        // recording. The extra is removed afterwards so the same intent is not acted on twice.
        if (getIntent().hasExtra(DOWHAT)) {
            mDoWhat = getIntent().getStringExtra(DOWHAT);
        }
        if (TextUtils.equals(RECORD, mDoWhat)) {
            if (mCurrentState == 2
                    || mCurrentState == 3) {
                mService.stopRecord();
            }
            if (mService.isCurrentFileWaitToSave()) {
                mService.saveRecord(true, null);
            } else {
                mService.reset();
            }

        }

        // Codes 4 and 5 have no branch in updateUi, so they are stopped with stopPlay and reset
        // before the screen is drawn.
        if (mCurrentState == 5
                || mCurrentState == 4) {
            mService.stopPlay();
            mService.reset();
        }

        updateUi();
        if (TextUtils.equals(RECORD, mDoWhat)) {
            onClickRecordButton();
        }
        // Both copies of the request are cleared so a later resume does not start another
        // recording.
        mDoWhat = null;
        getIntent().removeExtra(DOWHAT);
    }

    /**
     * Partial redraw from the cached state. A paused session shows the start icon, and any state
     * other than recording gets the zero timer text until updateUi fills in real values.
     */
    private void initResourceRefs() {
        if (mCurrentState == 3) {
            mIconPause.setVisibility(View.INVISIBLE);
            mIconStart.setVisibility(View.VISIBLE);
        }
        if (mCurrentState != 2) {
            String timerString = String.format(mTimerFormat, INIT_HOUR_TIME,
                    INIT_MINUTE_TIME, INIT_SECOND_TIME);
            mTimerTextView.setText(timerString);
        }
    }

    /**
     * Returns false only when the intent names a MIME type that RecordParamsSetting does not
     * accept. A null intent or a missing type keeps the defaults and returns true.
     */
    private boolean initFromIntent() {
        Intent i = getIntent();
        if (i != null) {
            // A launch with ACTION_MAIN or the com.android.soundrecorder.SoundRecorderBack action
            // counts as a launcher start; any other action, such as a capture request, does not.
            mRunFromLauncher = Intent.ACTION_MAIN.equals(i.getAction()) || "com.android.soundrecorder.SoundRecorderBack".equals(i.getAction());
            String s = i.getType();
            if (s != null) {
                if (!RecordParamsSetting.isAvailableRequestType(s)) {
                    return false;
                }
                mRequestedType = s;
            }

            // Without EXTRA_MAX_BYTES the default -1 equals MAX_FILE_SIZE_NULL, so the limit flag
            // stays false. A caller passing 1048576 sets it, and updateTimerView then always shows
            // the remaining time.
            mMaxFileSize = i.getLongExtra(
                    MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
            TCTLogUtils.d(TAG, "Init from intent, max file size is " + mMaxFileSize);
            mHasFileSizeLimitation = mMaxFileSize != MAX_FILE_SIZE_NULL;
        }
        return true;
    }

    private static final String DIALOG_TAG_CANCEL = "dialog_tag_cancel";

    /**
     * Hides any rename or cancel dialog first so an earlier one does not stay under the new one.
     * It then shows a discard confirmation: its done button discards the recording, and its
     * dismissal may restart the pause blink. Exceptions while showing are only logged.
     */
    private void showCancelDialog() {
        try {
            SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
            SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
            AlertDialogFragment cancelFragment = new AlertDialogFragment.AlertDialogFragmentBuilder()
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.cancel_record).setCancelTitle(R.string.cancel)
                    .setDoneTitle(R.string.dialog_discard).create();
            cancelFragment.setOnDoneListener(mCancelDoneListener);
            cancelFragment.setDismissListener(mCancelDismissListener);
            SoundRecorderUtils.showFragmentDialog(this, cancelFragment, DIALOG_TAG_CANCEL);
        } catch (Exception e) {
            TCTLogUtils.d(TAG, "showCancelDialog Exception e: " + e.getMessage());
        }
    }

    /**
     * Discard path: the record animation is cleared only while recording, then the service stops
     * and throws away the file.
     */
    private DialogInterface.OnClickListener mCancelDoneListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (mCurrentState == 2) {
                clearRecordAnimation();
            }

            if (mService != null) {
                mService.stopRecord();
                mService.discardRecord();
            }
        }

    };

    /**
     * Runs however the dialog closes. If the session is still paused, the three-minute auto-save
     * countdown restarts from now, because onClickCancelButton stopped the blink loop before
     * showing the dialog.
     */
    private DialogInterface.OnDismissListener mCancelDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mService != null) {
                if (mService.getCurrentState() == 3) {
                    mAutoSaveTimer = SystemClock.elapsedRealtime();
                    mTwinkleHandler.post(mTwinkleTimer);
                }
            }
        }
    };

    /**
     * Hides and disables stop and discard and hides the remaining time while the service is still
     * connecting, so these controls are not available before mService is set.
     */
    private void resetUi() {
        mBtnStop.setEnabled(false);
        mBtnStop.setFocusable(false);
        mBtnDiscard.setVisibility(View.GONE);
        mBtnDiscard.setEnabled(false);
        mBtnDiscard.setFocusable(false);
        mBtnStop.setVisibility(View.GONE);
        mRemainingTimeTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Derives the display name from the current file path, then draws the state; mService must be
     * non-null here. For example, /storage/Recordings/rec1.amr.tmp gives rec1.amr.tmp, then
     * rec1.amr once the .tmp suffix is cut, then rec1. Codes 1 and 6 draw idle, 2 recording and 3
     * paused; other codes leave the views unchanged.
     */
    private void updateUi() {

        // set mFileName with current filePath
        String filePath = mService.getCurrentFilePath();
        mFileName = NULL_STRING;
        if (!TextUtils.isEmpty(filePath)) {
            mFileName = filePath.substring(
                    filePath.lastIndexOf(File.separator) + 1, filePath.length());
            mFileName = mFileName.endsWith(".tmp") ? mFileName
                    .substring(0, mFileName
                            .lastIndexOf(".tmp"))
                    : mFileName;
            if (mFileName.contains(".")) {
                mFileName = mFileName.substring(0, mFileName.lastIndexOf("."));
            } else {
                mFileName = mFileName.substring(0, mFileName.length());

            }
        }

        switch (mService.getCurrentState()) {
            case 1:
            case 6:
                updateUiOnIdleState();
                break;
            case 2:
                updateUiOnRecordingState();
                break;
            case 3:
                updateUiOnPauseRecordingState();
                break;
            default:
                break;
        }
    }

    /**
     * Returns every control to its start state: animation cleared, dialogs hidden, both Handler
     * loops stopped, and stop and discard hidden and disabled. The timer is reset to zero in the
     * normal colour, which also undoes a transparent blink phase.
     */
    private void updateUiOnIdleState() {

        clearRecordAnimation();

        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
        mIconStart.setVisibility(View.VISIBLE);
        mIconPause.setVisibility(View.GONE);
        mHandler.removeCallbacks(mUpdateTimer);
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        mRecordButton.setBackgroundResource(R.drawable.bg_startandpause);

        mBtnStop.setEnabled(false);
        mBtnStop.setFocusable(false);
        mBtnStop.setVisibility(View.GONE);

        mBtnDiscard.setVisibility(View.GONE);
        mBtnDiscard.setEnabled(false);
        mBtnDiscard.setFocusable(false);

        mRemainingTimeTextView.setVisibility(View.INVISIBLE);
        mBlueDivider.setVisibility(View.GONE);
        String timerString = String.format(mTimerFormat, INIT_HOUR_TIME,
                INIT_MINUTE_TIME, INIT_SECOND_TIME);
        mTimerTextView.setText(timerString);

        mTimerTextView.setTextColor(mTimerColor);
    }

    /**
     * Shows stop and discard, stops the blink, and restarts the 50 ms timer loop. Removing the
     * callback before posting stops repeated redraws from running two loops at once. The
     * remaining-time text is emptied here, and updateTimerView fills it later.
     */
    private void updateUiOnRecordingState() {

        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        mIconStart.setVisibility(View.GONE);
        mIconPause.setVisibility(View.VISIBLE);
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);

        mBtnDiscard.setVisibility(View.VISIBLE);
        mBtnDiscard.setEnabled(true);
        mBtnDiscard.setFocusable(true);

        mRecordButton.setBackgroundResource(R.drawable.bg_ongoing);

        mBtnStop.setVisibility(View.VISIBLE);
        mBtnStop.setEnabled(true);
        mBtnStop.setFocusable(true);
        mBlueDivider.setVisibility(View.VISIBLE);
        mRemainingTimeTextView.setText(NULL_STRING);
        mRemainingTimeTextView.setVisibility(View.VISIBLE);
        mTimerTextView.setTextColor(getResources().getColor(R.color.timer_Color));
        mRecordingWave.setVisibility(View.VISIBLE);
        mStopShadowView.setVisibility(View.INVISIBLE);
        mPlayShadowView.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mUpdateTimer);
        mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);

        // recording continue to show animation effects
        mPlayShadowView.playShadow();
    }

    /**
     * Freezes the timer on the elapsed seconds, stops the timer loop and starts the blink loop
     * with mAutoSaveTimer set to now. Each redraw of the paused state therefore restarts the
     * three-minute countdown.
     */
    private void updateUiOnPauseRecordingState() {
        clearRecordAnimation();
        mIconPause.setVisibility(View.GONE);
        mIconStart.setVisibility(View.VISIBLE);

        mHandler.removeCallbacks(mUpdateTimer);

        mBtnDiscard.setVisibility(View.VISIBLE);
        mBtnDiscard.setEnabled(true);
        mBtnDiscard.setFocusable(true);

        mRecordButton.setBackgroundResource(R.drawable.bg_startandpause);

        mBtnStop.setVisibility(View.VISIBLE);
        mBtnStop.setEnabled(true);
        mBtnStop.setFocusable(true);

        mRemainingTimeTextView.setVisibility(View.INVISIBLE);
        int time = mService.getCurrentProgressInSecond();
        String timerString = SoundRecorderUtils.getRecordingTime(time);
        mTimerTextView.setText(timerString);

        // Twinkle timer
        mAutoSaveTimer = SystemClock.elapsedRealtime();
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        mTwinkleHandler.post(mTwinkleTimer);

        mBlueDivider.setVisibility(View.VISIBLE);

        // recording stop
        mStopShadowView.stopShadow();

    }

    /**
     * Swaps the live wave and play shadow for the stop shadow; used on idle, on pause and on
     * discard while recording.
     */
    private void clearRecordAnimation() {
        mRecordingWave.setVisibility(View.INVISIBLE);
        mPlayShadowView.setVisibility(View.INVISIBLE);
        mStopShadowView.setVisibility(View.VISIBLE);
    }


    /**
     * False while a permission request is outstanding. It gates both checkPermission and the setup
     * in onServiceConnected, and each result path sets it true again.
     */
    private boolean mShouldCheckPermission = true;

    /**
     * Collects every denied permission. If any remain, GrantPermissionActivity is opened for a
     * result with single-top and clear-top flags; otherwise setup continues through
     * allPermissionsAllowed. An empty grantResults array, as when the request is interrupted,
     * leaves the list empty and takes the all-allowed branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUESTCODE_REQUEST_PERMISSIONS:
                int requestPermissionSize = 0;

                List<String> requestPermissions = new ArrayList<String>();
                for(int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions.add(permissions[i]);
                    }
                }
                requestPermissionSize = requestPermissions.size();
                if (requestPermissionSize > 0) {
                    Intent intent = new Intent();
                    intent.setClass(this, GrantPermissionActivity.class);
                    intent.putExtra("key_permission_text", getString(R.string.grant_permission_text_soundrecorder_activity));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, REQUESTCODE_REQUEST_PERMISSIONS);
                } else {
                    TCTLogUtils.d(TAG, "onRequestPermissionsResult, all allowed");
                    mShouldCheckPermission = true;
                    allPermissionsAllowed();
                }
                break;
            default:
                break;

        }
    }


    /**
     * A return from the permission screen allows checking again, and RESULT_OK from it finishes
     * this activity; RESULT_OK from the file list also finishes. The only other request started
     * here, storage settings, stores its DOWHAT value so the next initWhenHaveService can start a
     * recording.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_REQUEST_PERMISSIONS) {
            mShouldCheckPermission = true;
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if(requestCode == REQUESTCODE_GOTO_FILELIST) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
               if (bundle != null) {
                    mDoWhat = bundle.getString(SoundRecorderBack.DOWHAT);
               }
            }
        }
    }


    /**
     * Builds the list of missing permissions: storage and microphone always, phone state only when
     * the platform flag def_recorder_saved_incoming_call is set. If any are missing, the flag is
     * cleared before requesting, so neither onStart nor the service connection proceeds until the
     * result arrives. If none are missing, setup goes straight to allPermissionsAllowed. For
     * example, only RECORD_AUDIO denied gives a one-element request array.
     */
    private void checkPermission() {
        FAExt.getInstance(this);
        if (mShouldCheckPermission) {
            int requestPermissionSize = 0;
            String[] permissions = null;
            List<String> requestPermissions = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (PlfUtils.getBoolean(this, "def_recorder_saved_incoming_call") &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            requestPermissionSize = requestPermissions.size();
            if (requestPermissionSize > 0) {
                permissions = new String[requestPermissionSize];
                for(int i = 0; i < requestPermissionSize; i++ ) {
                    permissions[i] = requestPermissions.get(i);
                }
                TCTLogUtils.d(TAG, "requestPermissions");
                mShouldCheckPermission = false;
                ActivityCompat.requestPermissions(this, permissions, REQUESTCODE_REQUEST_PERMISSIONS);
                FAExt.checkCollectOnWhenLaunch(this);
            } else {
                allPermissionsAllowed();
                FAExt.checkCollectOnWhenLaunch(this);
            }
        }
    }


    /**
     * Without a service it both starts and binds SoundRecorderService, so the service stays
     * started independently of this binding. A failed bind finishes the activity, and resetUi
     * keeps the controls hidden until the connection arrives. With a service already bound, it
     * only reruns initWhenHaveService.
     */
    private void allPermissionsAllowed() {

        if (mService == null) {
            startService(new Intent(this, SoundRecorderService.class));
            if (!bindService(new Intent(this, SoundRecorderService.class),
                    mServiceConnection, BIND_AUTO_CREATE)) {
                finish();
                return;
            } else {
                resetUi();
            }
        } else {
            initWhenHaveService();
        }

    }

    /**
     * Toggles the session: in state 2 it pauses, and in any other state it calls record with the
     * parameters for mRequestedType and mSelectedFormat and the byte limit. The guard lets the
     * call through unless the service is unbound, or a pending RECORD request from a non-launcher
     * start meets a cached state of 2.
     */
    void onClickRecordButton() {
        TCTLogUtils.d(TAG, "onClickRecordButton:" + mDoWhat + ", "
                + mRunFromLauncher + ", " + mCurrentState + ", "
                + (mService == null));
        if ((!RECORD.equals(mDoWhat) || mRunFromLauncher || mCurrentState != 2)
                && mService != null) {
            if (mCurrentState == 2) {
                mService.pauseRecord();
            } else {
                // show animation effects
                mRecordingWave.setVisibility(View.VISIBLE);
                mPlayShadowView.setVisibility(View.VISIBLE);
                mStopShadowView.setVisibility(View.INVISIBLE);

                mService.record(RecordParamsSetting.getRecordParams(mRequestedType,
                        mSelectedFormat), (int) mMaxFileSize);
            }
        }
    }

    /**
     * Acts only while recording or paused. Short sessions are resumed if paused, then stopped,
     * discarded and reported with a toast. Longer launcher sessions are paused through
     * onClickRecordButton when in state 2 and offered for renaming, and RenameTask saves them
     * later. Other starts are resumed if paused, stopped and saved at once. For example, 1500 ms
     * is discarded and 2000 ms is kept.
     */
    void onClickStopButton() {
        if (mService != null) {
            int state = mService.getCurrentState();
            if (state == 2
                    || state == 3) {
                mCurrentFilePath = mService.getCurrentFilePath();
                // recordings shorter than two seconds are discarded
                if ((mService.getCurrentProgressInMillSecond() < 2000L)) {

                    if (state == 3) {
                        mService.goonRecord();
                    }
                    mService.stopRecord();
                    mService.discardRecord();

                    SoundRecorderUtils.showTextToast(this,
                            getString(R.string.save_failed_due_to_short_time));
                } else {
                    if (mRunFromLauncher) {
                        if (state != 3) {
                            onClickRecordButton();
                        }
                        showRenameDialog(mCurrentFilePath);
                    } else {
                        if (state == 3) {
                            mService.goonRecord();
                        }
                        mService.stopRecord();
                        mService.saveRecord(true, null);
                    }
                }
            }
        }
    }

    /**
     * Pre-fills the name field with the file name minus its directory, .tmp suffix and extension;
     * for example, rec1.amr.tmp becomes rec1. The listener keeps the full original path so the
     * chosen name lands in the same directory with the same extension.
     */
    private void showRenameDialog(String originalFilePath) {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        mFileName = originalFilePath.substring(
                originalFilePath.lastIndexOf(File.separator) + 1, originalFilePath.length());
        mFileName = mFileName.endsWith(".tmp") ? mFileName
                .substring(0, mFileName
                        .lastIndexOf(".tmp"))
                : mFileName;
        mFileName = mFileName.substring(0, mFileName.lastIndexOf("."));
        AlertDialogFragment.EditDialogFragmentBuilder builder = new AlertDialogFragment.EditDialogFragmentBuilder();
        builder.setDefault(mFileName, mFileName.length())
                .setDoneTitle(R.string.save_record)
                .setCancelTitle(R.string.cancel).setTitle(R.string.name);
        AlertDialogFragment.EditTextDialogFragment renameDialogFragment = builder.create();
        renameDialogFragment.setOnEditTextDoneListener(new RenameDoneListener(originalFilePath));
        SoundRecorderUtils.showFragmentDialog(this, renameDialogFragment, DIALOG_TAG_RENAME);
    }

    /**
     * Resets the service state first, then opens the list for a result. It is reached after a
     * successful rename save and after a launcher auto-save.
     */
    void onClickFileListButton() {

        if (mService != null) {
            mService.reset();
        }

        Intent intent = new Intent();
        intent.setClass(SoundRecorderBack.this, RecordingFileList.class);
        startActivityForResult(intent, REQUESTCODE_GOTO_FILELIST);
    }

    /**
     * The blink loop is stopped so the auto-save cannot fire while the confirmation is open, and
     * the dismiss listener restarts it. After the state is saved no dialog is shown, and the loop
     * stays stopped until the next paused redraw.
     */
    void onClickCancelButton() {
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        if (!mOnSaveInstanceStateHasRun) {
            showCancelDialog();
        }
    }



    // Handler
    private final Handler mHandler = new Handler();

    /**
     * Timer loop body. updateTimerView posts this runnable again, so the loop runs until some path
     * removes it from mHandler.
     */
    private final Runnable mUpdateTimer = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };

    private final Handler mTwinkleHandler = new Handler();
    /**
     * Start of the current pause countdown, in elapsedRealtime milliseconds.
     */
    private long mAutoSaveTimer;

    /**
     * Every 500 ms while paused, it flips the timer text between transparent and coloured. Once
     * 180000 ms have passed since mAutoSaveTimer, it stops and saves the recording, and opens the
     * file list for launcher starts when the save succeeds. It then stops posting and restores the
     * colour. For example, a pause at time t with no further action saves on the first run at or
     * after t + 180 s.
     */
    private final Runnable mTwinkleTimer = new Runnable() {
        public void run() {

            long pauseTime = SystemClock.elapsedRealtime();

            if ((pauseTime - mAutoSaveTimer) >= AUTO_SAVE_TIMER) {
                if (mService != null) {
                    mService.stopRecord();

                    if (mService.saveRecord(true, null)) {
                        if (mRunFromLauncher) {
                            onClickFileListButton();
                        }
                    }
                }

                mTwinkleHandler.removeCallbacks(mTwinkleTimer);
                mTimerTextView.setTextColor(mTimerColor);

            } else {

                // Twinkle Timer
                if (mTimerShown) {
                    mTimerShown = false;
                    mTimerTextView.setTextColor(Color.TRANSPARENT);
                } else {
                    mTimerShown = true;
                    mTimerTextView.setTextColor(getResources().getColor(R.color.timer_Color));
                }
                // Removing before reposting leaves a single pending copy even if another post was
                // made in between.
                mTwinkleHandler.removeCallbacks(mTwinkleTimer);
                mTwinkleHandler.postDelayed(mTwinkleTimer, UPDATE_TWINKLE_VIRE_POST_DELAYED);
            }
        }
    };

    // Update the recorded time amplitude
    private void updateAmplitude(int amp) {
        mRecordingWave.setAmplitude(amp);
    }

    /**
     * Shows elapsed seconds and passes the recorder's peak amplitude to the wave, then schedules
     * itself again in 50 ms. While recording, it warns when storage is low and shows the remaining
     * time either when a byte limit was given or when fewer than 540 seconds remain.
     */
    private void updateTimerView() {

        if (mService != null) {
            int time = mService.getCurrentProgressInSecond();
            String timerString = SoundRecorderUtils.getRecordingTime(time);
            mTimerTextView.setText(timerString);
            updateAmplitude(mService.getRecorder().getMaxAmplitude());
            mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);

            if (mService.getCurrentState() == 2) {
                int remainingTime = (int) mService.getRemainingTime();
                if (mService.isStorageLower()) {
                    SoundRecorderUtils.showTextToast(this,
                            getString(R.string.storage_low));
                }
                TCTLogUtils.d(TAG, "updateTimerView:" + mHasFileSizeLimitation
                        + ", " + remainingTime);
                if (mHasFileSizeLimitation || remainingTime < TIME_NINE_MIN) {
                    updateRemainingTimerView(remainingTime);
                }
            }
        }
    }

    private void restoreDialogFragment() {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
    }

    /**
     * Reads the mono-channel platform flag into RecordParamsSetting and selects format 0 for later
     * record calls.
     */
    private void restoreRecordParamsSettings() {
        RecordParamsSetting.setMonoAudioChannel(PlfUtils.getBoolean(this, "def_recorder_audio_format_m4a_audiochannel_mono"));
        mSelectedFormat = 0;
    }

    /**
     * Chooses a format by the number of seconds. Negative gives empty text. 0 to 59 uses
     * sec_available (45 gives 45). Exactly 60 uses m_available with 1. Other whole minutes use
     * min_available (120 gives 2). 61 to 119 uses t_available with minutes and seconds (90 gives
     * 1, 30). Larger values use time_available (150 gives 2, 30). The view is made visible in
     * every case.
     */
    private void updateRemainingTimerView(int remainingTime) {
        String remainingTimeString = NULL_STRING;
        if (remainingTime < 0) {
            remainingTimeString = NULL_STRING;
        } else if (remainingTime < TIME_BASE) {
            remainingTimeString = String.format(getString(R.string.sec_available), remainingTime);
        } else if (remainingTime == TIME_BASE) {
            remainingTimeString = String.format(getString(R.string.m_available), remainingTime / TIME_BASE);
        } else if (remainingTime % TIME_BASE == 0) {
            remainingTimeString = String.format(getString(R.string.min_available), remainingTime / TIME_BASE);
        } else if (remainingTime < TIME_BASE * 2) {
            remainingTimeString = String.format(getString(R.string.t_available), remainingTime / TIME_BASE, remainingTime % TIME_BASE);
        } else {
            remainingTimeString = String.format(getString(R.string.time_available), remainingTime / TIME_BASE, remainingTime % TIME_BASE);
        }

        mRemainingTimeTextView.setText(remainingTimeString);
        mRemainingTimeTextView.setVisibility(View.VISIBLE);
    }

    /**
     * BOOMKEY_KEYCODE is treated like a tap on the record button and consumed; all other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == BOOMKEY_KEYCODE) {
            onClickRecordButton();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Builds the target path from the original directory, the typed name and the original
     * extension; for example, /a/rec1.amr.tmp with talk gives /a/talk.amr, as /a/rec1.amr does. If
     * a file already exists at that path, a toast reports it and nothing is saved, so the session
     * stays as it was. Otherwise RenameTask validates the name and saves.
     */
    protected class RenameDoneListener implements AlertDialogFragment.EditTextDialogFragment.EditTextDoneListener {
        private String mmOriginalFilePath;

        public RenameDoneListener(String originalFilePath) {
            mmOriginalFilePath = originalFilePath;
        }

        @Override
        public void onClick(String filename) {
            TCTLogUtils.d(TAG, "SoundRecorderBack.Rename:" + mmOriginalFilePath);
            String fileRenamePath = mmOriginalFilePath.substring(0,
                    mmOriginalFilePath.lastIndexOf("/") + 1);
            String fileExtention = mmOriginalFilePath.endsWith(".tmp") ? mmOriginalFilePath.substring(0,
                    mmOriginalFilePath.lastIndexOf(".")) : mmOriginalFilePath;
            // As in showRenameDialog, the ".tmp" suffix is optional; the original path needs one
            // dot for the extension.
            fileExtention = fileExtention.substring(fileExtention.lastIndexOf("."));
            fileRenamePath = fileRenamePath + filename + fileExtention;
            newFileName = SoundRecorderUtils.getFileNameFromPath(fileRenamePath);
            if (new File(fileRenamePath).exists()) {
                ErrorHandle.showErrorInfoInToast(getApplicationContext(), -4);
            } else {
                RenameTask renameTask = new RenameTask(fileRenamePath, mmOriginalFilePath.substring(0,
                        mmOriginalFilePath.lastIndexOf(".")));
                renameTask.execute();
            }
        }
    }

    /**
     * Checks the typed name off the main thread and trims trailing dots from the target path; the
     * save itself happens in onPostExecute on the main thread. A negative checkFileName result is
     * passed through as the error code.
     */
    private class RenameTask extends AsyncTask<Void, Object, Integer> {

        private String mNewPath;

        public RenameTask(String newPath, String oldPath) {
            mNewPath = newPath;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String fileName = SoundRecorderUtils.getFileNameFromPath(mNewPath);
            int ret = SoundRecorderUtils.checkFileName(fileName);
            if (ret < 0) {
                return ret;
            } else {
                // For example, /a/x.. becomes /a/x after two passes.
                if (mNewPath.endsWith(".")) {
                    while (mNewPath.endsWith(".")) {
                        mNewPath = mNewPath.substring(0, mNewPath.length() - 1);
                    }
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            // A positive result means the name was accepted: the recording is stopped and the
            // result becomes 1 or -1 depending on whether the save succeeded. A negative value is
            // shown as an error toast, and a refused name leaves the recording paused.
            if (ret > 0) {
                mService.stopRecord();
                File newFile = new File(mNewPath);
                boolean isSuccess = mService.saveRecord(true, newFile);
                ret = isSuccess ? 1 : -1;
            }
            if (ret < 0) {
                ErrorHandle.showErrorInfoInToast(getApplicationContext(), ret);
            } else {
                onClickFileListButton();
            }
        }
    }

    /**
     * Created with the activity but registered only after initFromIntent has accepted the intent.
     */
    private StorageUmountReceiver mStorageUmountReceiver = new StorageUmountReceiver();

    /**
     * On unmount or eject it hides the settings item. If the affected storage is the one being
     * recorded to, it also stops and resets the session, stops the timer loop and shows a toast. A
     * mount shows the item again under the signature and force_hidden_menu checks of
     * onPrepareOptionsMenu, without the multiple-storage check.
     */
    private class StorageUmountReceiver extends BroadcastReceiver {
        private boolean mRegistered;

        /**
         * mRegistered records the registration, so unregister only calls unregisterReceiver for a
         * registered receiver.
         */
        public void register() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file: Uri, and a filter without a data scheme does not
            // match intents that have data, so this line is needed for any of these actions to
            // arrive.
            iFilter.addDataScheme("file");
            registerReceiver(this, iFilter);
            mRegistered = true;
        }

        public void unregister() {
            // the receiver is not registered when the activity finished early in onCreate
            if (!mRegistered) {
                return;
            }
            unregisterReceiver(this);
            mRegistered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PackageManager pm = getApplicationContext().getPackageManager();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                if (mMenu != null) {
                    mMenu.findItem(R.id.settings).setVisible(false);
                }

                if (mService != null
                        && mService.isCurrentAccessStorage(intent.getData())) {
                    mService.stopRecord();
                    mService.reset();
                    mHandler.removeCallbacks(mUpdateTimer);
                    SoundRecorderUtils.showTextToast(context,
                            getString(R.string.sd_unmounted));
                }

            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                if (pm.checkSignatures(getPackageName(), "com.android.settings") == PackageManager.SIGNATURE_MATCH) {
                    if (!getIntent().getBooleanExtra("force_hidden_menu", false)) {
                        if (mMenu != null) {
                            mMenu.findItem(R.id.settings).setVisible(true);
                        }
                    }
                }
            }
        }
    }
}
