/*
 * Activity screen for an audio recorder that drives a bound SoundRecorderService: buttons, a
 * hardware key and dialogs call into the service, and the service reports back through state,
 * event, error and amplitude callbacks that redraw the timer, buttons and timeline. onCreate reads
 * the launching intent and registers a storage receiver, onStart checks runtime permissions, and
 * allPermissionsAllowed starts and binds the service; after binding, initWhenHaveService attaches
 * the listeners. While recording, a 50 ms handler loop refreshes the timer; while paused, the
 * timer blinks every 500 ms and the recording is saved after three paused minutes. Marks are kept
 * as JSON objects in the MarkAdapter and turned into millisecond lists for the TimeLine. Stopping
 * discards clips under two seconds, saves at once when another app started the screen, or opens a
 * rename dialog whose task saves the file under the typed name.
 */
package com.ralsalia.soundrecorder;

import android.Manifest.permission;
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
import android.graphics.drawable.Drawable;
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
import android.support.v7.app.AlertDialog;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.faext.FAExt;
import com.ralsalia.android.tctgamerecorder.MainActivity;
import com.ralsalia.soundrecorder.adapter.MarkAdapter;
import com.ralsalia.soundrecorder.fireBaseUtil.FirebaseApi;
import com.ralsalia.soundrecorder.helper.ExtraDataHelper;
import com.ralsalia.soundrecorder.meetingrecorder.meetingview.TimeLine;
import com.ralsalia.soundrecorder.popWindow.RatePopWindow;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.PlfUtils;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;
import com.ralsalia.soundrecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the UI, the activity is the listener the service calls back on for events, errors,
 * state changes and the file-list request; initWhenHaveService registers it and onStop/onDestroy
 * detach it.
 */
public class SoundRecorderNew extends AppCompatActivity implements
        SoundRecorderService.OnEventListener,
        SoundRecorderService.OnErrorListener,
        SoundRecorderService.OnStateChangedListener,
        SoundRecorderService.OnSoundRecordBindListener,
        View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Default requested MIME type; initFromIntent replaces it only with a type that
     * RecordParamsSetting.isAvailableRequestType accepts.
     */
    private static final String AUDIO_NOT_LIMIT_TYPE = "audio/*";
    /**
     * Compared case-insensitively with Build.MANUFACTURER in onCreate to decide whether the
     * lock-screen window flag may be applied.
     */
    private static final String VODAFONE_PHONE_PRODUCT = "Vodafone";
    private static final String TAG = "SoundRecorderNew";
    private static final String DIALOG_TAG_CANCEL = "dialog_tag_cancel";
    /**
     * Sentinel meaning no size limit; the same -1 is used literally in initFromIntent and for
     * mMaxFileSize's default.
     */
    private static final long MAX_FILE_SIZE_NULL = -1;
    private static final int HAWKEYE_DATA_UPLOAD_CYCLE = 1;
    //val to solve onSaveInstanceState:  Can not perform this action inside of onSaveInstanceState
    private boolean mOnSaveInstanceStateHasRun;

    /**
     * Value of the FROM extra that, on the one manufacturer checked in onCreate, lets the window
     * show over the lock screen.
     */
    public static final String LOCKSCREEN = "lockscreen";
    /**
     * Intent extra key; when it holds RECORD, initWhenHaveService saves or resets any earlier
     * recording and then starts a new one.
     */
    public static final String DOWHAT = "dowhat";
    public static final String FROM = "from";
    public static final String RECORD = "record";
    private Menu mMenu;
    private SoundRecorderService mService;
    /**
     * Key code that onKeyDown treats exactly like a tap on the record button.
     */
    private static final int BOOMKEY_KEYCODE = 280;
    /**
     * 9 * 60 = 540 seconds; below this remaining time, updateTimerView calls
     * updateRemainingTimerView even without an intent size limit.
     */
    private static final int TIME_NINE_MIN = 9 * 60;
    private ListView mMarkListView;
    private MarkAdapter mMarkAdapter;
    public static final String EMPTY = "";
    /**
     * Set by RenameDoneListener to the file name of the path chosen in the rename dialog.
     */
    public String newFileName;
    /**
     * Callback set by RenameDoneListener and called by RenameTask only after a successful save, so
     * marks are written next to the renamed file.
     */
    public interface MarkListener {
        public void saveMark();
    }

    /**
     * Recording progress in ms when the last mark was added; 0 means no mark yet, which lets the
     * first mark through the one-second spacing check.
     */
    private long lastTimeInMillSecond = 0;
    /**
     * Refreshed in onCreate and onConfigurationChanged; only true on API N and later where the
     * platform reports multi-window.
     */
    private boolean inMultiWindowMode;

    private MarkAdapter.OnMarkChangeListener mMarkTimesChangeListener = new MarkAdapter.OnMarkChangeListener() {
        @Override
        public void onUpdateMarks() {
            ArrayList<Long> marklist = getMarkTimeList();
            if (mTimeLine != null) {
                mTimeLine.setMarkTimes(marklist);
            }
        }
    };

    /**
     * Looks up every view and wires click handlers; must run after each setContentView because the
     * old view objects are replaced, and it creates a fresh empty MarkAdapter that callers restore
     * if needed.
     */
    private void initWidgets() {
        mTimeLine = (TimeLine) findViewById(R.id.timeLine);
        // TimeLine unit time is set to 100; its meaning is defined inside TimeLine.
        mTimeLine.setUnitTime(100);
        mRecordButtonText = (TextView) findViewById(R.id.record_btn_text);
        mRecordButton = findViewById(R.id.recordButton);
        mRecordButton.setOnClickListener(this);

        mStopButtonLayout = findViewById(R.id.stopButtonLayout);
        mBtnStop = findViewById(R.id.stopButton);
        mBtnStop.setOnClickListener(this);

        mFileListButtonLayout = findViewById(R.id.fileListButtonLayout);
        mBtnRecordFile = findViewById(R.id.fileListButton);
        mBtnRecordFile.setOnClickListener(this);

        mEditTextButton = (Button) findViewById(R.id.editTextButton);
        mEditTextButton.setOnClickListener(this);
        // The mark button starts disabled and is enabled only when onClickRecordButton starts or
        // resumes recording.
        mEditTextButton.setEnabled(false);
        mMarkListView = (ListView) findViewById(R.id.lv_mark);
        mMarkAdapter = new MarkAdapter(this);
        mMarkAdapter.setWhenForMaidian(MarkAdapter.RECORDING);
        // Whenever marks change, the JSON marks are converted to milliseconds and pushed to the
        // timeline so its markers match the list.
        mMarkAdapter.setMarkChangeListener(new MarkAdapter.OnMarkChangeListener() {
            @Override
            public void onUpdateMarks() {
                ArrayList<Long> marklist = getMarkTimeList();
                if (mTimeLine != null) {
                    mTimeLine.setMarkTimes(marklist);
                }
            }
        });
        mMarkListView.setAdapter(mMarkAdapter);
        // Format string with three numeric arguments (hour, minute, second); all three start at 0
        // so the idle timer reads as zero.
        mTimerFormat = getResources().getString(R.string.timer_format);
        mTimerColor = getResources().getColor(R.color.timeColor_waiting);
        mTimerTextView = (TextView) findViewById(R.id.timerView);
        mTimerTextView.setTextColor(mTimerColor);
        mTimerTextView.setText(String.format(mTimerFormat,
                        INIT_HOUR_TIME,
                        INIT_MINUTE_TIME,
                        INIT_SECOND_TIME));
    }

    /**
     * Thin wrapper over setRequestedOrientation; onResume passes UNSPECIFIED or PORTRAIT depending
     * on the landscape-support resource.
     */
    private void setScreenOrientation(int ori) throws RemoteException {

        setRequestedOrientation(ori);
    }

    /**
     * Timer refresh period: updateTimerView reposts itself every 50 ms while recording.
     */
    private static final int UPDATE_TIMER_VIRE_POST_DELAYED = 50;
    /**
     * Blink period while paused: every 500 ms the timer text switches between transparent and the
     * waiting color.
     */
    private static final int UPDATE_TWINKLE_VIRE_POST_DELAYED = 500;
    /**
     * Seconds per minute; used both for the 3-minute auto-save threshold and for splitting
     * remaining seconds into minutes and seconds.
     */
    private static final int TIME_BASE = 60;
    /**
     * Minutes of pause after which mTwinkleTimer stops and saves the recording: 1000 * 60 * 3 =
     * 180000 ms.
     */
    private static final int AUTO_SAVE_TIME = 3;
    private static final String NULL_STRING = "";
    /**
     * Main-thread handler that runs mUpdateTimer; updateUiOnIdleState,
     * updateUiOnPauseRecordingState and onStop remove the callback to end the loop.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateTimer = new Runnable() {
        @Override
        public void run() {
            updateTimerView();
        }
    };

    private String mTimerFormat;
    private int mTimerColor;
    /**
     * elapsedRealtime() captured when pausing starts (or when the cancel dialog closes during a
     * pause); mTwinkleTimer measures the 180000 ms auto-save limit from it.
     */
    private long mAutoSaveTimer;

    private final Handler mTwinkleHandler = new Handler();
    /**
     * Tracks which blink phase is showing so each run of mTwinkleTimer flips it.
     */
    private boolean mTimerShown;

    /**
     * Runs first through post() on pause, then reposts itself every 500 ms; each run either saves
     * (limit reached) or flips the timer color.
     */
    private final Runnable mTwinkleTimer = new Runnable() {
        @Override
        public void run() {
            // auto save after being paused for AUTO_SAVE_TIME minutes
            if (SystemClock.elapsedRealtime() - mAutoSaveTimer >= ONE_SECOND * TIME_BASE * AUTO_SAVE_TIME) {
                // If the service is not bound the save is skipped, but the blink loop still ends
                // and the color is restored.
                if (mService != null) {
                    mService.stopRecord();
                    // saveRecord(true, null) saves under the default name; only on success, and
                    // only for a launcher start, does the screen switch to the file list.
                    if (mService.saveRecord(true, null)) {
                        if (mRunFromLauncher) {
                            onClickFileListButton();
                        }
                    }
                }
                // Ending the loop here stops further runs; otherwise the auto-save branch would
                // repeat every time the handler fired.
                mTwinkleHandler.removeCallbacks(mTwinkleTimer);
                mTimerTextView.setTextColor(mTimerColor);
            } else {
                // Example: at 0 ms visible, at 500 ms transparent, at 1000 ms visible again, until
                // the auto-save limit or a removeCallbacks stops it.
                if (mTimerShown) {
                    mTimerShown = false;
                    mTimerTextView.setTextColor(Color.TRANSPARENT);
                } else {
                    mTimerShown = true;
                    mTimerTextView.setTextColor(getResources()
                            .getColor(R.color.timeColor_waiting));
                }
                // Removing before reposting keeps exactly one pending run even if post() was also
                // called from elsewhere.
                mTwinkleHandler.removeCallbacks(mTwinkleTimer);
                mTwinkleHandler.postDelayed(mTwinkleTimer,
                        UPDATE_TWINKLE_VIRE_POST_DELAYED);
            }
        }
    };

    private TextView mRecordButtonText;
    private View mRecordButton;
    private TextView mTimerTextView;
    /**
     * Refers to the same timer view as mTimerTextView; used only as the anchor for the rating
     * popup.
     */
    private TextView feedbackchildView;
    private Button mEditTextButton;
    private View mStopButtonLayout;
    private View mFileListButtonLayout;
    private View mBtnStop;
    private View mBtnRecordFile;
    /**
     * Receives amplitude and time points from the service callback and the mark times in
     * milliseconds.
     */
    private TimeLine mTimeLine; //the timeLine for record state

    /**
     * Done button of the cancel dialog: stops the recorder and throws the recording away; marks
     * are not cleared here.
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
     * When the cancel dialog closes while the service is still in state 3 (paused UI), the
     * auto-save clock restarts from now and blinking resumes, since onClickCancelButton stopped it
     * before showing the dialog.
     */
    private DialogInterface.OnDismissListener mCancelDismissListener
            = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mService != null && mService.getCurrentState() == 3) {
                mAutoSaveTimer = SystemClock.elapsedRealtime();
                mTwinkleHandler.post(mTwinkleTimer);
            }
        }
    };

    private static final String DIALOG_TAG_RENAME = "dialog_tag_rename";
    private static final int INIT_HOUR_TIME = 0;
    private static final int INIT_MINUTE_TIME = 0;
    private static final int INIT_SECOND_TIME = 0;
    private static final int ONE_SECOND = 1000;
    /**
     * -1 until restoreRecordParamsSettings sets it to 0 in onCreate; passed with mRequestedType to
     * RecordParamsSetting.getRecordParams.
     */
    private int mSelectedFormat = -1;
    /**
     * Mirror of the service state, updated in onStateChanged and initWhenHaveService; 1 is
     * rendered as idle, 2 as recording and 3 as paused by updateUi.
     */
    private int mCurrentState = 1;

    /**
     * MIME type requested by the caller's intent, or the wildcard default.
     */
    private String mRequestedType = SoundRecorderNew.AUDIO_NOT_LIMIT_TYPE;
    /**
     * Copied from the DOWHAT extra in initWhenHaveService and then reset to null, so a record
     * request is acted on once.
     */
    private String mDoWhat;
    private String mFrom;
    private String mCurrentFilePath;

    private String mFileName = "";
    /**
     * Stays -1 unless the intent carries MediaStore.Audio.Media.EXTRA_MAX_BYTES.
     */
    private long mMaxFileSize = -1;  // can be specified in the intent
    /**
     * True only when the intent set a size limit; forces the remaining-time display on every timer
     * tick.
     */
    private boolean mHasFileSizeLimitation = false;

    /**
     * True when the intent action is ACTION_MAIN or the named recorder action; false means another
     * app asked for a recording, which changes how saving and finishing work.
     */
    private boolean mRunFromLauncher = true;

    /**
     * Registered in onCreate after the intent checks and unregistered in onDestroy; its own flag
     * makes unregister harmless if registration never happened.
     */
    private StorageUmountReceiver mStorageUmountReceiver = new StorageUmountReceiver();
    private RatePopWindow mRatePopWindow;
    /**
     * Set to false while a runtime permission request is outstanding so onStart does not ask again
     * and onServiceConnected does not initialize; set back to true when the result arrives.
     */
    private boolean mShouldCheckPermission = true;
    /**
     * Handles numbered events from the service; unknown codes are ignored.
     */
    @Override
    public void onEvent(int whatEvent) {
        switch (whatEvent) {
            case 1:
                // The saved file's uri is read before any branch so it can be returned to the
                // caller.
                final Uri uri = mService.getSaveFileUri();
                String action = getIntent().getAction();
                // Callers that asked for a recording through RECORD_SOUND_ACTION or GET_CONTENT
                // get the uri with read permission granted, and the activity closes; any other
                // start resets the service and stays on screen.
                if (TextUtils.equals(action, MediaStore.Audio.Media.RECORD_SOUND_ACTION) || TextUtils.equals(action, Intent.ACTION_GET_CONTENT)) {
                    setResult(RESULT_OK, new Intent().setData(uri).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    TCTLogUtils.d(TAG, "Result uri: " + uri);
                    finish();
                } else {
                    mService.reset();
                    updateUi();
                }
                break;
            // Event 2 resets the service; a launcher start keeps the screen and redraws it, other
            // starts finish without a result.
            case 2:
                mService.reset();
                if (mRunFromLauncher) {
                    updateUi();
                } else {
                    finish();
                }
                break;
            case 3:
                // Event 3 only closes a dialog shown under the "error_dialog" tag.
                SoundRecorderUtils.hideFragmentDialog(this, "error_dialog");
                break;
            default:
                break;
        }
    }

    /**
     * Every service state change re-prepares the options menu and redraws the whole UI from the
     * service state.
     */
    @Override
    public void onStateChanged(int state) {
        mCurrentState = state;
        SoundRecorderNew.this.invalidateOptionsMenu();
        updateUi();
        // In state 1 with a file still waiting to be saved, the elapsed time is shown rather than
        // the zeros the idle UI above has just set.
        if (mCurrentState == 1
                && mService.isCurrentFileWaitToSave()) {
            int timerInSecond = mService.getCurrentProgressInSecond();
            String timerTXT = SoundRecorderUtils.getRecordingTime(timerInSecond);
            mTimerTextView.setText(timerTXT);
        }
    }

    /**
     * Opened with the same request code as the file-list button, so a RESULT_OK from the list also
     * finishes this activity.
     */
    @Override
    public void showRecordingFileList() {
        Intent intent = new Intent();
        intent.setClass(this, RecordingFileList.class);
        startActivityForResult(intent, REQUESTCODE_GOTO_FILELIST);
    }

    /**
     * Error dialogs are skipped between onSaveInstanceState and the next onResume, where the flag
     * is cleared.
     */
    @Override
    public void onError(int errorCode) {
        if (mOnSaveInstanceStateHasRun) {
            return;
        }
        ErrorHandle.showErrorInfo(this, errorCode);
    }

    /**
     * Routes clicks by view id; ids not listed, including views without a handler, do nothing.
     */
    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.cancelButton:
                onClickCancelButton();
                break;
            case R.id.stopButton:
                onClickStopButton();
                break;
            case R.id.fileListButton:
                onClickFileListButton();
                break;
            case R.id.editTextButton:
                onclickEditTextButton();
                break;
            case R.id.recordButton:
                onClickRecordButton();
                break;
        }
    }

    /**
     * Request code shared by the runtime permission request and GrantPermissionActivity, so both
     * results reach the permission branches.
     */
    private static final int REQUESTCODE_REQUEST_PERMISSIONS = 1;
    /**
     * A RESULT_OK from the file list finishes this activity in onActivityResult.
     */
    private static final int REQUESTCODE_GOTO_FILELIST = 2;
    /**
     * Storage settings result falls into the generic branch of onActivityResult that reads DOWHAT
     * from the returned extras.
     */
    private static final int REQUESTCODE_GOTO_STORAGE = 3;

    /**
     * Sets up the window, views and intent-derived settings; binding to the recorder service
     * happens later through onStart and onResume.
     */
    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // Portrait is forced at creation; onResume may relax this to UNSPECIFIED when the
        // landscape resource allows it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //start secularService
        startService(new Intent(this, SecularService.class));
        Log.i("sjq2","SoundRecorderNew---onCreate");
        // Launch is counted in both analytics wrappers.
        UmengApi.onEvent("soundrecorder_launch_num");
        FirebaseApi.recordCountNumForFB("soundrecorder_launch_num");

        if (VODAFONE_PHONE_PRODUCT.equalsIgnoreCase(Build.MANUFACTURER)) {
            mFrom = getIntent().getStringExtra(FROM);
            if (LOCKSCREEN.equals(mFrom)) {
                Window win = getWindow();
                WindowManager.LayoutParams winParams = win.getAttributes();
                // This window flag is added only on that manufacturer, and only when the
                // intent says it came from the lock screen.
                winParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                win.setAttributes(winParams);
            }
        }
        // Both the recorder's reported SDK level and the platform's SDK_INT must be N or higher
        // before isInMultiWindowMode is queried.
        if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.N) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                inMultiWindowMode = isInMultiWindowMode();
            }
        }else {
            inMultiWindowMode = false;
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (PlfUtils.getBoolean(this,"def_recorder_for_tablet") && (!inMultiWindowMode)){
            setContentView(R.layout.main_new);
        }else {
            setContentView(R.layout.main_new);
        }
        // Widgets must exist before initFromIntent, since a failing intent returns early and the
        // later steps are skipped.
        initWidgets();
        // An intent MIME type that RecordParamsSetting rejects ends the activity with
        // RESULT_CANCELED before the receiver is registered.
        if (!initFromIntent()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Sets the mono-channel option from the platform flag and selects format 0.
        restoreRecordParamsSettings();
        mStorageUmountReceiver.register();
        feedbackchildView = (TextView) findViewById(R.id.timerView);
        mRatePopWindow = new RatePopWindow(this);
    }

    /**
     * Rebuilds the layout on a configuration change while keeping the mark list and mark button
     * state of the running recording.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.N) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                inMultiWindowMode = isInMultiWindowMode();
            }
        } else {
            inMultiWindowMode = false ;
        }
        // The marks and the mark button's state belong to the recording, not to the layout, so
        // they are carried over to the new views below.
        MarkAdapter markAdapter = mMarkAdapter;
        // The mark button's enabled flag and background are read before setContentView replaces
        // the views.
        boolean markEnabled = mEditTextButton.isEnabled();
        Drawable markBackground = mEditTextButton.getBackground();
        if ( PlfUtils.getBoolean(this, "def_recorder_for_tablet")
                && (!inMultiWindowMode))  {
            setContentView(R.layout.main_new);
        } else {
            setContentView(R.layout.main_new);
        }
        // Resource ids are invalid after configuration changed. We have to call initWidgets() to
        // get the new ids if the widgets should provide after view created.
        initWidgets();
        // initWidgets just created an empty adapter; the saved one is put back so existing marks
        // stay visible.
        mMarkAdapter = markAdapter;
        mMarkListView.setAdapter(mMarkAdapter);
        mEditTextButton.setEnabled(markEnabled);
        mEditTextButton.setBackground(markBackground);

        // updateUi reads the service, so the timer reset and redraw happen only once it is bound;
        // otherwise binding will redraw later.
        if (mService != null) {
            initResourceRefs();
            updateUi();
        }
    }

    /**
     * Each start goes through the permission check, which is skipped while a request is already
     * pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkPermission();
    }

    /**
     * Reports page analytics, fixes orientation, and each resume calls allPermissionsAllowed,
     * which binds the service the first time and re-runs initWhenHaveService afterwards.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UmengApi.onPageStart(getLocalClassName());
        UmengApi.onResume(this);
        UmengApi.onEvent("enter_record_page_num");
        FirebaseApi.recordCountNumForFB("enter_record_page_num");
        if (Constants.isSupportSDKUpload) {
        }
        invalidateOptionsMenu();
        // Cleared here so error and cancel dialogs may be shown again after a saved state.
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
            // Once bound, the service is asked for focus on every resume.
            mService.requestFocus();
        }
    }

    /**
     * Only ends the analytics page session; recording continues while the activity is paused.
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
     * Detaches the event listener so service events are not handled while stopped, and stops both
     * handler loops; initWhenHaveService reattaches the listener on the next resume.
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
     * A running recording is first paused through the record button; back then leaves only if
     * there is no service or it is idle, otherwise the save/discard dialog appears.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentState == 2) {
            onClickRecordButton();
        }
        if(mService == null || mService.getCurrentState() == 1){
            super.onBackPressed();
        }else {
            showMultiBtnDialog();
        }
    }

    /**
     * Tears down in order: the service is told to detach and close the recorder, unbound and then
     * stopped, and only after that the storage receiver is unregistered.
     */
    @Override
    protected void onDestroy() {
        Log.i("sjq2","SoundrecorderNew:--onDestory");
        stopService(new Intent(this, SecularService.class));
        if (mService != null) {
            mService.setOnSoundRecordBindListener(null);
            // If this activity is still the registered listener, setAllListenerSelf is called
            // before unbinding.
            boolean isSelf = mService.isListener(this);
            if (isSelf) {
                mService.setAllListenerSelf();
            }
            mService.closeRecorderState();
            mService.resetLastParams();
            unbindService(mServiceConnection);
            stopService(new Intent(this, SoundRecorderService.class));
            mService = null;
        }
        mStorageUmountReceiver.unregister();
        super.onDestroy();
    }

    /**
     * Marks that dialogs must not be shown until the next onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mOnSaveInstanceStateHasRun = true;
        super.onSaveInstanceState(outState);
    }
    /**
     * Any restored cancel dialog is closed, and recording parameters are applied again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        restoreDialogFragment();
        restoreRecordParamsSettings();
    }
    /**
     * Keeps the menu in mMenu so the storage receiver can show or hide the settings item later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = new MenuInflater(getApplicationContext());
        mi.inflate(R.menu.option_menu, menu);
        mMenu = menu;
        return true;
    }

    /**
     * The storage settings item is shown only when all three conditions hold; the receiver applies
     * the signature and hidden-menu conditions again on mount events.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // When the activity get start by another activity, using an extra in the intent to hidden
        // or show the menu here.
        boolean forceHiddenMenu = getIntent().getBooleanExtra("force_hidden_menu", false);
        MenuItem storageSettingMenuItem = menu.findItem(R.id.settings);
        PackageManager pm = getApplicationContext().getPackageManager();
        boolean bVisible = !forceHiddenMenu && // force hidden menu has the highest priority
                // if storage is multiple
                SoundRecorderUtils.isMultipleStorage(this) &&
                // signature check against the Settings app
                pm.checkSignatures(this.getPackageName(), "com.android.settings")
                        == PackageManager.SIGNATURE_MATCH;
        Log.i(TAG, "settings bVisible = " + bVisible);
        storageSettingMenuItem.setVisible(bVisible);
        return true;
    }

    /**
     * Returns true only for the listed ids so other items fall back to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.settings:
                intent.setClass(this, StorageSettings.class);

                startActivityForResult(intent, REQUESTCODE_GOTO_STORAGE);
                handled = true;
                break;
            case R.id.feedbackinsettings:
                // Feedback screen is addressed by an explicit component in this package and
                // started in a new task.
                final ComponentName cn = new ComponentName(this.getPackageName(), "com.ralsadex.settings.feedback.FeedbackActivity");
                intent.setComponent(cn);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                handled = true;
                break;
            case R.id.experience_improvement:
                FAExt.showInformedConsentActivity(this);
                handled = true;
                break;
            case R.id.screen_recorder:
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                UmengApi.onEvent("enter_screen_recorder_num");
                FirebaseApi.recordCountNumForFB("enter_screen_recorder_num");
                handled = true;
                break;
            case R.id.feedback:
                // Rating popup is centered over the timer view.
                mRatePopWindow.showAtLocation(feedbackchildView, Gravity.CENTER,0,0);
                UmengApi.onEvent("tip_user_praise_num");
                FirebaseApi.recordCountNumForFB("tip_user_praise_num");
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    // Save and reset the play state after the user switch activity
    private void initWhenHaveService() {
        // Attaches every listener, then syncs mCurrentState with the service before any UI code
        // reads it.
        mService.setErrorListener(this);
        TCTLogUtils.d(TAG, "Set event listener");
        mService.setEventListener(this);
        mService.setStateChangedListener(this);
        mService.setOnSoundRecordBindListener(this);
        mCurrentState = mService.getCurrentState();
        initResourceRefs();
        mDoWhat = getIntent().getStringExtra(DOWHAT);
        // For a DOWHAT=record request, a running or paused recording is stopped first; then a file
        // waiting to be saved is saved under the default name, otherwise the service is reset so a
        // fresh recording can start.
        if (TextUtils.equals(RECORD, mDoWhat)) {
            if (mCurrentState == 2
                    || mCurrentState == 3) {
                //a record task is running, stop it here
                mService.stopRecord();
            }
            if (mService.isCurrentFileWaitToSave()) {
                mService.saveRecord(true, null);
            } else {
                //reset the state to INIT
                mService.reset();
            }
        }
        // States 4 and 5 are stopped with stopPlay and reset before the UI is drawn, so updateUi
        // only sees states it renders.
        if(mCurrentState == 5
                || mCurrentState == 4){
            //In case stop/reset happen when playing,
            //we need stop and reset state to idle.
            mService.stopPlay();
            mService.reset();
        }

        updateUi();
        //start recording when requested by the intent
        if (TextUtils.equals(RECORD, mDoWhat)) {
            onClickRecordButton();
        }
        // Clearing both the field and the intent extra keeps later resumes, which call this method
        // again, from starting another recording.
        mDoWhat = null;
        getIntent().removeExtra(DOWHAT);
    }

    /**
     * Resets the timer text to zeros in every state except 2, where the running timer loop owns
     * the text.
     */
    private void initResourceRefs() {
        if (mCurrentState != 2) {
            String timerText = String.format(mTimerFormat,
                    INIT_HOUR_TIME,
                    INIT_MINUTE_TIME,
                    INIT_SECOND_TIME);
            mTimerTextView.setText(timerText);
        }
    }

    /**
     * Returns false only for an unsupported MIME type; a null intent keeps all defaults and
     * returns true.
     */
    private boolean initFromIntent() {
        Intent i = getIntent();
        if (i != null) {
            // Example: ACTION_MAIN from the launcher gives true; a RECORD_SOUND_ACTION request
            // from another app gives false.
            mRunFromLauncher = Intent.ACTION_MAIN.equals(i.getAction())
                    || "com.android.soundrecorder.SoundRecorderNew".equals(i.getAction());
            String s = i.getType();
            if (s != null) {
                if (RecordParamsSetting.isAvailableRequestType(s)) {
                    mRequestedType = s;
                } else {
                    return false;
                }
            }
            // The max file size may be restricted by the intent
            mMaxFileSize = i.getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
            TCTLogUtils.d(TAG, "Init from intent, max file size is " + mMaxFileSize);
            mHasFileSizeLimitation = mMaxFileSize != -1;
        }
        return true;
    }

    /**
     * Closes any rename or cancel dialog before showing a new cancel dialog, so only one is open;
     * any exception while building or showing it is logged and swallowed.
     */
    private void showCancelDialog() {
        try{
            SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
            SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
            AlertDialogFragment.AlertDialogFragmentBuilder builder =
                    new AlertDialogFragment.AlertDialogFragmentBuilder();
            AlertDialogFragment dialog = builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.cancel_record)
                    .setCancelTitle(R.string.cancel)
                    .setDoneTitle(R.string.dialog_discard).create();
            dialog.setOnDoneListener(mCancelDoneListener);
            dialog.setDismissListener(mCancelDismissListener);
            SoundRecorderUtils.showFragmentDialog(this, dialog, DIALOG_TAG_CANCEL);
        }catch (Exception e){
            TCTLogUtils.d(TAG, "showCancelDialog Exception e: "+e.getMessage());
        }

    }

    /**
     * Clears the timeline before the service connection completes.
     */
    private void resetUi() {
        mTimeLine.reset();
    }

    /**
     * Derives the display name from the service's current file path, then draws the layout for the
     * service's state; other states leave the views as they are.
     */
    private void updateUi() {
        String filePath = mService.getCurrentFilePath();
        mFileName = "";
        if (!TextUtils.isEmpty(filePath)) {
            // Example: "/rec/Rec_01.m4a.tmp" becomes "Rec_01.m4a", the ".tmp" suffix is cut to
            // "Rec_01.m4a", then the last extension is cut to "Rec_01"; a name without a dot is
            // kept whole.
            mFileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.length());
            mFileName = mFileName.endsWith(
                    ".tmp") ? mFileName.substring(0, mFileName.lastIndexOf(".tmp")) : mFileName;
            if (mFileName.contains(".")) {
                mFileName = mFileName.substring(0, mFileName.lastIndexOf("."));
            } else {
                mFileName = mFileName.substring(0, mFileName.length());
            }
        }
        switch (mService.getCurrentState()) {
            // States 1 and 6 share the idle layout.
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
        }
    }

    /**
     * Idle layout: both dialogs closed, both loops stopped, record button in start style,
     * file-list button in place of stop, timer at zero and timeline cleared.
     */
    private void updateUiOnIdleState() {
        clearRecordAnimation();
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
        mHandler.removeCallbacks(mUpdateTimer);
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        mRecordButton.setBackgroundResource(R.drawable.record_button_style);
        mRecordButtonText.setText(getResources().getString(R.string.notes_start));
        //layout
        mStopButtonLayout.setVisibility(View.GONE);
        mFileListButtonLayout.setVisibility(View.VISIBLE);
        String init_timer_text = String.format(mTimerFormat,
                INIT_HOUR_TIME,
                INIT_MINUTE_TIME,
                INIT_SECOND_TIME);
        mTimerTextView.setText(init_timer_text);
        mTimerTextView.setTextColor(mTimerColor);
        mTimeLine.reset();
    }

    /**
     * Recording layout: blinking stops and the timer loop is restarted after removing any pending
     * run, so only one 50 ms loop exists.
     */
    private void updateUiOnRecordingState() {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        mRecordButton.setBackgroundResource(R.drawable.pause_button_style);
        mRecordButtonText.setText(getResources().getString(R.string.notes_pause));
        //layout
        mStopButtonLayout.setVisibility(View.VISIBLE);
        mFileListButtonLayout.setVisibility(View.GONE);
        mTimerTextView.setTextColor(getResources().getColor(R.color.timerColor));
        mHandler.removeCallbacks(mUpdateTimer);
        mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);
    }

    /**
     * Paused layout: timer loop stopped, timer frozen at the current progress, and the auto-save
     * clock and blink loop started from now.
     */
    private void updateUiOnPauseRecordingState() {
        clearRecordAnimation();
        mHandler.removeCallbacks(mUpdateTimer);
        mRecordButton.setBackgroundResource(R.drawable.record_button_style);
        mRecordButtonText.setText(getResources().getString(R.string.notes_start));
        //layout
        mStopButtonLayout.setVisibility(View.VISIBLE);
        mFileListButtonLayout.setVisibility(View.GONE);

        //update timeText
        int timerInSecond = mService.getCurrentProgressInSecond();
        // Example: 75 seconds of progress is formatted by getRecordingTime; the text then stays
        // fixed while the blink only changes its color.
        String timerTXT = SoundRecorderUtils.getRecordingTime(timerInSecond);
        mTimerTextView.setText(timerTXT);
        mAutoSaveTimer = SystemClock.elapsedRealtime();
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        mTwinkleHandler.post(mTwinkleTimer);
    }

    private void clearRecordAnimation() {
    }

    /**
     * Handles only the runtime permission request; other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUESTCODE_REQUEST_PERMISSIONS:
                List<String> ungrantedPermissions = new ArrayList<String>();
                // permissions and grantResults line up by index. Any denial, or empty arrays from an
                // interrupted request, sends the user to the grant screen instead of continuing.
                for (int i = 0; i < grantResults.length; i++) {
                    // Example: [RECORD_AUDIO granted, WRITE_EXTERNAL_STORAGE denied] collects one
                    // entry, so GrantPermissionActivity is opened.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ungrantedPermissions.add(permissions[i]);
                    }
                }
                final int ungrantedPermissionSize = ungrantedPermissions.size();
                if (grantResults.length == 0 || ungrantedPermissionSize > 0) {
                    Intent intent = new Intent();
                    intent.setClass(this, GrantPermissionActivity.class);
                    intent.putExtra("key_permission_text", getString(R.string.grant_permission_text_soundrecorder_activity));
                    // CLEAR_TOP with SINGLE_TOP reuses an existing GrantPermissionActivity instead
                    // of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, REQUESTCODE_REQUEST_PERMISSIONS);
                } else {
                    TCTLogUtils.d(TAG, "onRequestPermissionsResult, all allowed");
                    // Allows future permission checks and, through allPermissionsAllowed, the
                    // service initialization that onServiceConnected skipped while the request was
                    // open.
                    mShouldCheckPermission = true;
                    allPermissionsAllowed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * GrantPermissionActivity or the file list returning RESULT_OK closes this screen; other OK
     * results may carry a DOWHAT extra for the next initialization.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUESTCODE_REQUEST_PERMISSIONS) {
            // Re-enables checking so the next onStart asks again if permissions are still missing.
            mShouldCheckPermission = true;
            if (resultCode == RESULT_OK) {
                finish();
            }
        }else if(requestCode == REQUESTCODE_GOTO_FILELIST) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if(resultCode == RESULT_OK){
            // Reached only for the storage-settings request; assumes a RESULT_OK result comes with
            // a non-null data intent.
            Bundle bundle = data.getExtras();
            if(bundle != null){
                mDoWhat = bundle.getString(DOWHAT);
            }
        }
    }

    /**
     * Builds the list of missing permissions; storage and microphone are always checked, phone
     * state only when the platform flag enables incoming-call saving.
     */
    private void checkPermission() {
        FAExt.getInstance(this);
        if(mShouldCheckPermission) {
            List<String> requestPermissions = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission.RECORD_AUDIO);
            }
            // PHONE
            if (PlfUtils.getBoolean(this, "def_recorder_saved_incoming_call")) {
                // READ_PHONE_STATE is requested only when def_recorder_saved_incoming_call is set.
                if (ActivityCompat.checkSelfPermission(this, permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions.add(permission.READ_PHONE_STATE);
                }
            }
            final int requestPermissionSize = requestPermissions.size();
            // Copies the list into an array for requestPermissions; the flag is cleared first so
            // another onStart during the system dialog does not request twice.
            if (requestPermissionSize > 0) {
                String[] permissions = new String[requestPermissionSize];
                for (int i = 0; i < requestPermissionSize; i++) {
                    permissions[i] = requestPermissions.get(i);
                }
                TCTLogUtils.d(TAG, "requestPermissions");
                mShouldCheckPermission = false;
                ActivityCompat.requestPermissions(this, permissions, REQUESTCODE_REQUEST_PERMISSIONS);
                FAExt.checkCollectOnWhenLaunch(this);
            } else {
                // With nothing missing, the service is started and bound right away.
                allPermissionsAllowed();
                FAExt.checkCollectOnWhenLaunch(this);
            }
        }
    }

    /**
     * First call starts the service and binds with BIND_AUTO_CREATE; a failed bind ends the
     * activity. Once bound, each call re-runs initWhenHaveService instead.
     */
    private void allPermissionsAllowed(){
        if (mService == null) {
            startService(new Intent(this, SoundRecorderService.class));
            if (!bindService(new Intent(this, SoundRecorderService.class), mServiceConnection, Context.BIND_AUTO_CREATE)) {
                finish();
            } else {
                resetUi();
            }
        } else {
            initWhenHaveService();
        }
    }

    /**
     * Toggles recording: state 2 asks the service to pause, any other state starts or resumes with
     * the requested type, selected format and size limit.
     */
    void onClickRecordButton() {
        TCTLogUtils.d(TAG, "onClickRecordButton:" + mDoWhat + ", " + mRunFromLauncher + ", " + mCurrentState + ", " + (mService == null));
        // When another app started the screen for a recording that is already running, taps on
        // record are ignored so that recording cannot be paused.
        if (RECORD.equals(mDoWhat)) {
            if (!mRunFromLauncher && mCurrentState == 2) {
                return;
            }
        }
        if (mService != null) {
            // The button style set here is redrawn by updateUi when the service reports the new
            // state.
            if (mCurrentState == 2) {//record -> pause
                Log.d("onClickRecordButton111", "STATE_RECORDING");
                mRecordButton.setBackgroundResource(R.drawable.pause_button_style);
                mRecordButtonText.setText(getResources().getString(R.string.notes_pause));
                mService.pauseRecord();
            } else {//idle -> record, pause->record
                // Starting from state 1 is a new recording, so old marks are dropped; resuming
                // from pause keeps them.
                if (mCurrentState == 1) {
                    clearMarkJsonArray();
                }
                mEditTextButton.setEnabled(true);
                mEditTextButton.setBackgroundResource(R.drawable.mark_button_style);
                mRecordButtonText.setText(getResources().getString(R.string.notes_start));
                mRecordButton.setBackgroundResource(R.drawable.record_button_style);
                // The long size limit is cast to int for the service; -1 passes through as the
                // no-limit value.
                mService.record(RecordParamsSetting.getRecordParams(mRequestedType, mSelectedFormat), (int) mMaxFileSize);
            }
        }
    }

    /**
     * Only acts in states 2 and 3; clips shorter than 2000 ms are discarded with a toast, longer
     * ones go to the rename dialog or are saved directly.
     */
    void onClickStopButton() {
        if (mService != null) {
            int currentState = mService.getCurrentState();

            if (currentState == 2
                    || currentState == 3) {
                mCurrentFilePath = mService.getCurrentFilePath();
                // Avoid the short time record
                if (mService.getCurrentProgressInMillSecond() < 2000) {
                    // A paused recording is resumed with goonRecord before stopRecord, matching
                    // the other stop paths in this class.
                    if (currentState == 3) {
                        mService.goonRecord();
                    }
                    mService.stopRecord();
                    mService.discardRecord();
                    SoundRecorderUtils.showTextToast(this, getString(R.string.save_failed_due_to_short_time));
                    clearMarkJsonArray();
                } else {
                    // For launcher starts the recording is paused (unless already paused) and kept
                    // until the rename dialog saves it; RenameTask does the stop and save.
                    if (mRunFromLauncher) {
                        //if the recording is paused now, just keep the state
                        if (currentState != 3) {
                            onClickRecordButton();
                        }
                        showRenameDialog(mCurrentFilePath);
                    } else {
                        //resume a paused recorder before stopping it
                        if (currentState == 3) {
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
     * Shows an edit dialog prefilled with the file name without ".tmp" and extension; expects a
     * name that still has an extension after ".tmp" is removed.
     */
    private void showRenameDialog(String filePath) {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        // Example: "/rec/Rec_01.m4a.tmp" gives "Rec_01", and the cursor position passed to
        // setDefault is its length, 6.
        mFileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.length());
        mFileName = mFileName.endsWith(".tmp") ? mFileName.substring(0, mFileName.lastIndexOf(".tmp")) : mFileName;
        mFileName = mFileName.substring(0, mFileName.lastIndexOf("."));
        AlertDialogFragment.EditDialogFragmentBuilder editBuilder = new AlertDialogFragment.EditDialogFragmentBuilder();
        editBuilder.setDefault(mFileName, mFileName.length())
                .setDoneTitle(R.string.save_record)
                .setCancelTitle(R.string.cancel)
                .setTitle(R.string.name);
        AlertDialogFragment.EditTextDialogFragment dialog = editBuilder.create();
        // The listener keeps the full original path so the new name can reuse its directory and
        // extension.
        dialog.setOnEditTextDoneListener(new RenameDoneListener(filePath));
        SoundRecorderUtils.showFragmentDialog(this, dialog, DIALOG_TAG_RENAME);
    }

    /**
     * Resets the service before opening the list; RESULT_OK from the list finishes this activity.
     */
    void onClickFileListButton() {
        if (mService != null) {
            mService.reset();
        }
        final Intent intent = new Intent();
        intent.setClass(this, RecordingFileList.class);
        startActivityForResult(intent, REQUESTCODE_GOTO_FILELIST);
    }

    /**
     * Blinking stops while the cancel dialog is open; the dialog's dismiss listener restarts it if
     * the recording is still paused.
     */
    void onClickCancelButton() {
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        if (!mOnSaveInstanceStateHasRun) {
            showCancelDialog();
        }
    }

    /**
     * Adds a mark at the current recording time, at most one per second; while paused, the mark
     * button is disabled after one mark.
     */
    void onclickEditTextButton() {
        if (RECORD.equals(mDoWhat) && !mRunFromLauncher && mCurrentState == 2) {
            return;
        }
        if (mService != null) {
            // Example: last mark at 4200 ms, a tap at 4900 ms gives 700 < 1000 and is ignored; a
            // tap at 5300 ms is accepted.
            if (mService.getCurrentProgressInMillSecond() - lastTimeInMillSecond >= ONE_SECOND || lastTimeInMillSecond == 0) {
                Log.d("lastTimeInMillSecond", "lastTimeInMillSecond =" + lastTimeInMillSecond);
                if (mCurrentState == 2 || mCurrentState == 3) {
                    if (mCurrentState == 3) {
                        mEditTextButton.setEnabled(false);
                        mEditTextButton.setBackgroundResource(R.drawable.icon_list_mark_disabled);
                    }
                    lastTimeInMillSecond = mService.getCurrentProgressInMillSecond();
                    int timerInSecond = mService.getCurrentProgressInSecond();
                    String timerTXT = SoundRecorderUtils.getRecordingTime(timerInSecond);
                    try {
                        // Each mark is stored as {"mark_time": formatted time}; getMarkTimeList
                        // converts these strings back to milliseconds.
                        JSONObject jo = new JSONObject();
                        jo.put("mark_time", timerTXT);
                        mMarkAdapter.ja_markInfo.put(jo);
                        mMarkAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.d(TAG, "timerString JSONException");
                    }
                    UmengApi.onEvent("mark_in_record_num");
                    FirebaseApi.recordCountNumForFB("mark_in_record_num");
                }
            }
        }
    }

    /**
     * Converts every stored mark string to milliseconds with timeToMillSecond; entries that fail
     * JSON parsing are skipped, so the list may be shorter than the mark array.
     */
    ArrayList getMarkTimeList() {
        ArrayList<Long> mark_times = new ArrayList<Long>();
        for (int i = 0; i < mMarkAdapter.ja_markInfo.length(); i++) {
            try {
                String markTimeString = mMarkAdapter.ja_markInfo.getJSONObject(i).getString("mark_time");
                mark_times.add(SoundRecorderUtils.timeToMillSecond(markTimeString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mark_times;
    }
    /**
     * Runs every 50 ms while recording: updates the timer text and, in state 2, warns about low
     * storage and checks the remaining time.
     */
    private void updateTimerView() {
        if (mService != null) {
            int timerInSecond = mService.getCurrentProgressInSecond();
            String timerTXT = SoundRecorderUtils.getRecordingTime(timerInSecond);
            mTimerTextView.setText(timerTXT);
            // The repost comes before the state checks, so the loop keeps running until a layout
            // method or onStop removes it.
            mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);
            if (mService.getCurrentState() == 2) {
                int remainingTime = (int) mService.getRemainingTime();
                if (mService.isStorageLower()) {
                    SoundRecorderUtils.showTextToast(this, this.getString(R.string.storage_low));
                }
                TCTLogUtils.d(TAG, "updateTimerView:" + mHasFileSizeLimitation + ", " + remainingTime);
                // Example: with no intent size limit, 600 remaining seconds is not below 540 and
                // is skipped, while 500 is passed on.
                if (mHasFileSizeLimitation || remainingTime < TIME_NINE_MIN) {
                    updateRemainingTimerView(remainingTime);
                }
            }
        }
    }

    /**
     * Only the cancel dialog is closed after a restore; a restored rename dialog is left as is.
     */
    private void restoreDialogFragment() {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
    }

    /**
     * Mono output follows the platform flag def_recorder_audio_format_m4a_audiochannel_mono, and
     * format index 0 is selected.
     */
    private void restoreRecordParamsSettings() {
        RecordParamsSetting.setMonoAudioChannel(PlfUtils.getBoolean(this, "def_recorder_audio_format_m4a_audiochannel_mono"));
        mSelectedFormat = 0;
    }
    /**
     * Picks a message template for the remaining seconds; negative values return at once and
     * values below 60 get no message.
     */
    private void updateRemainingTimerView(int remainingTime) {
        if (remainingTime < 0) {
            return;
        }
        String msg = null;
        // Examples: 60 gives m_available with 1; 120 gives min_available with 2; 90 gives
        // t_available with 1 and 30; 150 gives time_available with 2 and 30.
        if (remainingTime >= TIME_BASE) {
            if (remainingTime == TIME_BASE) {
                msg = String.format(getString(R.string.m_available), remainingTime / TIME_BASE);
            } else {
                if (remainingTime % TIME_BASE == 0) {
                    msg = String.format(getString(R.string.min_available), remainingTime / TIME_BASE);
                } else if (remainingTime < 2 * TIME_BASE) {
                    msg = String.format(getString(R.string.t_available),
                            remainingTime / TIME_BASE,
                            remainingTime % TIME_BASE);
                } else {
                    msg = String.format(getString(R.string.time_available),
                            remainingTime / TIME_BASE,
                            remainingTime % TIME_BASE);
                }
            }
        }
    }


    /**
     * The dedicated key code toggles recording and is reported as handled; all other keys use
     * default handling.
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
     * Back-press dialog: the negative button only closes it, save goes through the stop-button
     * flow and discard drops the recording and marks.
     */
    private void showMultiBtnDialog(){
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(SoundRecorderNew.this);
        normalDialog.setMessage(R.string.save_discard);
        normalDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        normalDialog.setPositiveButton(getResources().getString(R.string.save_record),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickStopButton();
                    }
                });
        normalDialog.setNeutralButton(getResources().getString(R.string.discard),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickDiscardButton();
                    }
                });
        normalDialog.show();
    }

    /**
     * Stops and discards the recording, then clears the marks; does nothing if the service is not
     * bound.
     */
    void onClickDiscardButton(){
        if (mService != null) {
            mService.stopRecord();
            mService.discardRecord();
            clearMarkJsonArray();
        }
    }

    public void setMarkListener(MarkListener markListener){
        this.mMarkListener = markListener;
    }

    /**
     * Holds the mark-saving callback set by the latest rename; RenameTask calls it only after a
     * successful save.
     */
    private MarkListener mMarkListener;

    /**
     * Replaces the adapter with a new empty one instead of clearing the array, and resets the
     * spacing timestamp so the next mark is accepted at once.
     */
    private void clearMarkJsonArray(){
        mEditTextButton.setBackgroundResource(R.drawable.icon_list_mark_disabled);
        mMarkAdapter = new MarkAdapter(this);
        mMarkAdapter.setWhenForMaidian(MarkAdapter.RECORDING);
        mMarkListView.setAdapter(mMarkAdapter);
        lastTimeInMillSecond = 0;
    }

    /**
     * Turns the text typed in the rename dialog into a new path in the same directory with the
     * original audio extension, and saves there unless that file already exists.
     */
    protected class RenameDoneListener implements
            AlertDialogFragment.EditTextDialogFragment.EditTextDoneListener {
        private String mmOriginalFilePath;

        public RenameDoneListener(String path) {
            mmOriginalFilePath = path;
        }

        @Override
        public void onClick(String text) {
            TCTLogUtils.d(TAG, "SoundRecorderNew.Rename:" + mmOriginalFilePath);
            // Example: "/rec/Rec_01.m4a.tmp" gives dir "/rec/", fileNameCutType "/rec/Rec_01.m4a",
            // type ".m4a", and for "Talk" newPath "/rec/Talk.m4a"; the path must contain two dots
            // in its name.
            String dir = mmOriginalFilePath.substring(0, mmOriginalFilePath.lastIndexOf("/") + 1);
            String fileNameCutType = mmOriginalFilePath.substring(0, mmOriginalFilePath.lastIndexOf("."));
            String type = fileNameCutType.substring(fileNameCutType.lastIndexOf("."));
            final String newPath = dir + text + type;
            newFileName = SoundRecorderUtils.getFileNameFromPath(newPath);
            File file = new File(newPath);
            // An existing target file shows error -4 as a toast and nothing is saved.
            if (file.exists() == true) {
                ErrorHandle.showErrorInfoInToast(SoundRecorderNew.this.getApplicationContext(),
                        -4);
            } else {
                RenameTask renameTask = new RenameTask(newPath,
                        mmOriginalFilePath.substring(0, mmOriginalFilePath.lastIndexOf(".")));
                renameTask.execute();

                // Set right after execute(); onPostExecute runs later on the main thread, so the
                // listener is already in place when a successful save calls it.
                setMarkListener(new MarkListener() {
                    @Override
                    public void saveMark() {
                        ExtraDataHelper.writeJSONArray(newPath, mMarkAdapter.ja_markInfo);
                    }
                });
            }
        }
    }

    /**
     * Validates the new file name off the main thread, then stops and saves the recording on the
     * main thread in onPostExecute.
     */
    private class RenameTask extends AsyncTask<Void, Object, Integer> {
        private String mNewPath;

        public RenameTask(String newPath, String oldPath) {
            mNewPath = newPath;

        }

        @Override
        protected Integer doInBackground(Void... params) {
            int errorCode = 0;
            // A negative code from checkFileName is returned unchanged and shown as a toast.
            errorCode = SoundRecorderUtils.checkFileName(SoundRecorderUtils.getFileNameFromPath(mNewPath));
            if (errorCode < 0) {
                return errorCode;
            }
            // Trailing dots are removed one by one, e.g. "/rec/a.." becomes "/rec/a".
            if (mNewPath.endsWith(".")) {
                while (mNewPath.endsWith(".")) {
                    mNewPath = mNewPath.substring(0, mNewPath.length() - 1);
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // A failed save becomes error -1; on success the marks are written beside the new file
            // and the stop/file-list buttons return to the idle arrangement.
            if (errorCode > 0) {
                mService.stopRecord();
                if (!mService.saveRecord(true, new File(mNewPath))) {
                    errorCode = -1;
                }
            }
            if (errorCode < 0) {
                ErrorHandle.showErrorInfoInToast(SoundRecorderNew.this.getApplicationContext(), errorCode);
            } else {
                if (mMarkListener != null) mMarkListener.saveMark();
                mStopButtonLayout.setVisibility(View.GONE);
                mFileListButtonLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Listens for media mount changes to toggle the storage settings menu item and to stop a
     * recording whose storage goes away.
     */
    private class StorageUmountReceiver extends BroadcastReceiver {
        private boolean mRegistered;

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry the storage location as a file-scheme uri, so the filter
            // needs this scheme to match them.
            intentFilter.addDataScheme("file");
            registerReceiver(this, intentFilter);
            mRegistered = true;
        }

        public void unregister() {
            // onCreate may finish before the receiver was registered
            if (!mRegistered) {
                // Guards against unregistering a receiver that was never registered.
                return;
            }
            unregisterReceiver(this);
            mRegistered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            PackageManager pm = SoundRecorderNew.this.getApplicationContext().getPackageManager();
            // On eject or unmount the settings item is hidden; the recording is stopped and reset
            // only if the service reports that it is using the storage named in the intent data.
            if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                if(mMenu != null){
                    mMenu.findItem(R.id.settings).setVisible(false);
                }
                if (mService != null && mService.isCurrentAccessStorage(intent.getData())) {
                    mService.stopRecord();
                    mService.reset();
                    mHandler.removeCallbacks(mUpdateTimer);
                    SoundRecorderUtils.showTextToast(context, SoundRecorderNew.this.getString(R.string.sd_unmounted));
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // On mount the settings item reappears only when the signature matches the
                // Settings app, the menu is not forced hidden and the menu exists.
                if (pm.checkSignatures(SoundRecorderNew.this.getPackageName(), "com.android.settings")
                        == PackageManager.SIGNATURE_MATCH
                        && !SoundRecorderNew.this.getIntent().getBooleanExtra(
                        "force_hidden_menu", false)
                        && SoundRecorderNew.this.mMenu != null) {
                    SoundRecorderNew.this.mMenu.findItem(R.id.settings).setVisible(true);
                }
            }
        }
    }

    /**
     * Bridges binding and initialization: on connect it keeps the service, wires the amplitude
     * callback and initializes unless a permission request is still pending.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("sjq2","activity----onServiceConnected");
            mService = ((SoundRecorderService.SoundRecorderBinder) service).getService();
            mService.setOnRunInBackgroundListener(new SoundRecorderService.OnRunInBackgroundListener() {
                @Override
                public void addAmplitude(int code) {
                    // Code 2 pushes the current amplitude and time to the timeline; time is
                    // converted to ms, e.g. 12.34 s becomes 12340, and the mark times are
                    // refreshed on each call.
                    switch (code) {
                        case 2:
                            if (mTimeLine != null && mService != null) {
                                double amplitude = Utils.formatMaxAmplitude(mService.getRecorder().getMaxAmplitude());
                                float time = mService.getCurrentProgressInSecondForFloat();
                                ArrayList<Long> mark_times = getMarkTimeList();
                                mTimeLine.setMarkTimes(mark_times);
                                mTimeLine.setTime((int) (time * 1000), (float) amplitude);
                            }
                            break;
                    }
                }
            });
            // When another app started the screen and the service is already in state 2 or 3, that
            // recording is stopped and saved under the default name before initialization.
            if ((mService.getCurrentState() == 2)
                    || (mService.getCurrentState() == 3)) {
                if (!mRunFromLauncher) {
                    mService.stopRecord();
                    mService.saveRecord(true, null);
                }
            }
            // While permissions are still being requested the flag is false and initialization
            // waits for allPermissionsAllowed to call initWhenHaveService later.
            if (mShouldCheckPermission) {
                initWhenHaveService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the next allPermissionsAllowed start and bind the
            // service again.
            mService = null;
        }
    };
}
