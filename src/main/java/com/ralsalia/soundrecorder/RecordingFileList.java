/*
 * Lists the recordings found in the external audio MediaStore table whose path contains
 * "/Recording", and lets the user play, rename, delete, share, inspect, hide as private or set
 * them as ringtones. The rows are loaded by an AsyncQueryHandler into mAllRecordingFiles, which
 * the inner adapter displays by reference, and a content observer reloads them after a
 * resource-configured delay. mRecordingFiles is the shared selection that every action reads: the
 * per-row popup fills it with exactly one file, while the modal multi-choice mode fills it with
 * the checked rows. onStart checks the storage permission first, and only then is the first query
 * run and SoundRecorderService started and bound. The service reports state and errors back
 * through the listener methods this activity implements.
 */
package com.ralsalia.soundrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsalia.soundrecorder.fireBaseUtil.FirebaseApi;
import com.ralsalia.soundrecorder.helper.ExtraDataHelper;
import com.ralsalia.soundrecorder.model.RecordingFile;
import com.ralsalia.soundrecorder.popWindow.RatePopWindow;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.FeedbackUtil;
import com.ralsalia.soundrecorder.utils.PlfUtils;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import tct.util.privacymode.TctPrivacyModeHelper;

public class RecordingFileList extends AppCompatActivity implements
        SoundRecorderService.OnStateChangedListener, SoundRecorderService.OnErrorListener,
        SoundRecorderService.OnRecordingFileListBindListener,ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemClickListener {

    private static final String TAG = "RecordingFileList";

    /**
     * Milliseconds in one second. getView uses it both as the lowest duration it shows and as the
     * divisor that turns milliseconds into seconds.
     */
    private static final int ONE_SECOND = 1000;
    /**
     * Index-based lookups into R.menu.menu_filelist. These two positions must match the order of
     * the items in that menu resource, or the wrong entries get hidden or retitled.
     */
    private static final int POPUPMENU_SETRINGTONE_POSITION = 5;
    private static final int POPUPMENU_SETMODE_POSITION = 4;
    private static final int RECORDPLAYACTIVITYBACK = 3;
    /**
     * Indices of the three entries of R.array.singlemode in the ringtone dialog. The dialog loop
     * compares its index i against them.
     */
    private static final int CLICK_SET_RINGTONE = 0;
    private static final int CLICK_SET_ALARM = 1;
    private static final int CLICK_SET_NOTIFICATION = 2;


    /**
     * Scales between milliseconds and the seek bar's per-mille progress, and turns date_modified
     * seconds into milliseconds. For example, 30000 ms played of 120000 ms gives 30000 * 1000 /
     * 120000 = 250.
     */
    private static final long FACTOR_FOR_SECOND_AND_MINUTE = 1000;

    private static final String URI_AUDIO = "content://media/external/audio/media";

    private static final int REQUESTCODE_GOTO_PRIVATELIST = 1;
    private static final String DIALOG_TAG_RENAME = "dialog_tag_rename";
    private static final String DIALOG_TAG_DETAIL = "dialog_tag_detail";
    private static final String DIALOG_TAG_CONTEXT_DELETE = "dialog_tag_context_delete";
    private static final int REQUESTCODE_REQUEST_PERMISSIONS =1 ;
    /**
     * Set true in onResume and false in onPause. The background tasks show their progress dialog
     * and error messages only while it is true.
     */
    private boolean mActivityForeground = true;
    private static final String DIALOG_TAG_PROGRESS = "Progress";

    private ListView mRecordingFileListView;
    private SeekBar mStateProgressBar;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;

    /**
     * MediaStore id of the recording handed to the service for playback, or -1 for none.
     * onItemClick compares it to decide between toggling playback and opening a file, and getView
     * compares it to set each row's highlight flag.
     */
    private long mPlayingRecordId = -1;
    /**
     * True while the user drags the seek bar, so that updateTimerView does not overwrite the thumb
     * position under the finger.
     */
    private boolean mFromTouch;

    /**
     * Last service state code, taken from onStateChanged or from the intent's "recordstate" extra.
     * MultiModeCallback and RenameTask read it without asking the service.
     */
    private int mCurrentState = 1;

    private SoundRecorderService mService;
    /**
     * Set once bindService succeeds. onDestroy uses it to unbind even when the connection never
     * delivered mService.
     */
    private boolean mServiceBound;
    private RelativeLayout mPlayerLayout;
    /**
     * Path handed to the service by initWhenHaveService, which then clears it.
     */
    private String mPlayFilePath;

    private static final String TCT_IS_PRIVATE = "tct_is_private";
    private static final int UPDATE_TIMER_VIRE_POST_DELAYED = 50;
    /**
     * Scratch reference that the popup, getView and initData each overwrite. It holds no stable
     * meaning between calls.
     */
    private RecordingFile mRecordingFile;
    /**
     * Current selection that rename, delete, share, details, privacy and ringtone actions operate
     * on. Single-file actions read only index 0. It is replaced by a fresh list in unCheckAll and
     * onDestroyActionMode, and cleared on every reload.
     */
    private ArrayList<RecordingFile> mRecordingFiles;
    /**
     * Backing list of the adapter, which keeps this same instance. initData refills it in place,
     * so reassigning the field would detach the list from what the adapter shows.
     */
    private ArrayList<RecordingFile> mAllRecordingFiles;
    private RecordingFileAdapter mAdapter;
    /**
     * Path and File of the recording being acted on. RenameTask renames mSelectedFile, so
     * showRenameDialog must set it before the dialog's listener runs.
     */
    private String mSelectedData;
    private File mSelectedFile;
    private AsyncQueryHandler mQueryHandler;
    private MultiModeCallback mMultiModeCallback;
    private TctPrivacyModeHelper mTctPrivacyModeHelper = null;
    /**
     * Whether the media table has the TCT_IS_PRIVATE column. It is recomputed before each query
     * and decides both the projection and whether initData reads the flag.
     */
    private boolean mHasPrivateColumn = false;
    private PopupMenu mPopupMenu;

    private Uri mAudioUri = Uri.parse(URI_AUDIO);
    /**
     * Delay before an observed media change triggers a reload. The observer rereads it from
     * resources on each change.
     */
    private int DELAY_TIME = 50;
    private Menu mMenu;
    /**
     * Set by FileTask while files are being removed and cleared at the start of each query. While
     * it is true, observer-driven reloads are skipped so the list is not queried mid-deletion.
     */
    public boolean isDeleting = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup only builds views and empty lists. Loading the data and binding the service wait
        // for the permission check in onStart.
        super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Watch the external audio media for changes.
        getContentResolver().registerContentObserver(mAudioUri, true, mObserver);
        // Any caller using startActivityForResult sees a cancel unless something later sets
        // another result.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.recording_file_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mRecordingFileListView = (ListView) findViewById(R.id.recording_file_list_view);
        mRecordingFileListView.setEmptyView(findViewById(R.id.empty_view));

        mRecordingFileListView.setOnItemClickListener(this);
        // A long press starts a modal action mode. Its listener is attached only in initData,
        // after the first query has completed and the adapter exists.
        mRecordingFileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        mTctPrivacyModeHelper = TctPrivacyModeHelper.createHelper(this);

        // Created before any query, because the adapter built later keeps a reference to
        // mAllRecordingFiles.
        mAllRecordingFiles = new ArrayList<RecordingFile>();
        mRecordingFiles = new ArrayList<RecordingFile>();
        getOverflowMenu();
        // Add for ActionBar go up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Keeps the player area hidden until the service is bound and something plays.
        resetUi();
    }

	/**
	 * Thin wrapper over setRequestedOrientation. onResume catches the declared RemoteException.
	 */
	private void setScreenOrientation(int orientation) throws RemoteException {
        setRequestedOrientation((orientation));
	}

    /**
     * Uses reflection to force the private static ViewConfiguration.sHasPermanentMenuKey to false,
     * so that the action bar shows an overflow button even on devices with a hardware menu key.
     * getDeclaredField throws rather than returning null, so a missing field ends up in the catch
     * block and the menu simply keeps its default behaviour.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the selection with just this row, so that the popup's actions, which read
     * mRecordingFiles, act on the row whose "more" icon was tapped and not on an earlier
     * selection.
     */
    private void clickItemMore(View v, final String data, final long id,
            final boolean isPrivate) {
        mRecordingFiles.clear();
        mRecordingFile = new RecordingFile();
        mRecordingFile.setFileId(id);
        mRecordingFile.setFileData(data);
        mRecordingFile.setPrivate(isPrivate);

        mRecordingFiles.add(mRecordingFile);

        mPopupMenu =  new PopupMenu(this, v);
        mPopupMenu.getMenuInflater().inflate(R.menu.menu_filelist, mPopupMenu.getMenu());

        TCTLogUtils.d(TAG, "clickItemMore isInPrivacyMode" + mTctPrivacyModeHelper.isInPrivacyMode());
        // The privacy toggle is hidden unless privacy mode is on and the configuration flag does
        // not disable it.
        if ((mTctPrivacyModeHelper.isInPrivacyMode() == false)
                || PlfUtils.getBoolean(this, "def_recorder_disable_privacy_mode")) {
            mPopupMenu.getMenu().getItem(POPUPMENU_SETMODE_POSITION).setVisible(false);
        }
        // The same menu item is titled "set private" or "set public" depending on the row's
        // current flag. Setting a ringtone is offered only for files that are not private.
        if (isPrivate == false) {
            mPopupMenu.getMenu().getItem(POPUPMENU_SETMODE_POSITION)
                    .setTitle(getResources().getString(R.string.set_private));
            mPopupMenu.getMenu().getItem(POPUPMENU_SETRINGTONE_POSITION).setVisible(true);
        } else {
            mPopupMenu.getMenu().getItem(POPUPMENU_SETMODE_POSITION)
                    .setTitle(getResources().getString(R.string.set_public));
            mPopupMenu.getMenu().getItem(POPUPMENU_SETRINGTONE_POSITION).setVisible(false);
        }

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
               boolean itemClick = true;
            switch (item.getItemId()) {
               case R.id.action_rename:
                    showRenameDialog();
                    break;

                case R.id.action_delete:
                    showContextDeleteDialog();
                    break;

                case R.id.action_share:
                    share();
                    break;

                case R.id.action_details:
                    showDetailsDialog();
                    break;

                case R.id.action_mode:
                    setMode();
                    break;

                case R.id.set_ringtone:
                    showSetRingtoneDialog();
                    break;
                default:
                    itemClick = false;
                    break;
                }
                return itemClick;
            }
        });
        mPopupMenu.show();
    }


    /**
     * Flips the private flag of the first selected file through the privacy helper, then requeries
     * so the rows pick up the new flag. Only index 0 is used; the multi-select menu offers this
     * action only when exactly one row is checked.
     */
    private void setMode() {
        mRecordingFile = mRecordingFiles.get(0);
        ArrayList<String> files = new ArrayList<String>();
        files.add(mRecordingFile.getFileData());
        mTctPrivacyModeHelper.setFilePrivateFlag(getPackageName(), files, !mRecordingFile.isPrivate());
        getRecordFileCursor();
    }

    /**
     * Picks the internal media table for paths under /system/media and the external one for
     * anything else. For example, "/storage/emulated/0/Recording/a.amr" maps to
     * EXTERNAL_CONTENT_URI.
     */
    public Uri fileUri(String path) {
        boolean isinternal = path.startsWith("/system/media");
        return isinternal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    private void showSetRingtoneDialog() {
        // From Android M on, without WRITE_SETTINGS this opens the system page that grants it. The
        // dialog below is then built but not shown, because the final check requires canWrite.
        if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
            TCTLogUtils.d(TAG, "TR_WRITE_SETTING package is ---> " + getPackageName());
            startActivity(intent);
        }

        mSelectedData = mRecordingFiles.get(0).getFileData();
        mSelectedFile = new File(mSelectedData);

        final String[] singlecarditems = getApplicationContext().getResources().getStringArray(
                R.array.singlemode);
        // One flag per dialog entry. AlertDialog writes each toggle into this array, so the click
        // listener can stay empty and the OK handler reads the user's choices from the array
        // itself.
        final boolean[] selected = {false, false, false};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.set_as_ringtone);
        builder.setCancelable(false);

        builder.setMultiChoiceItems(singlecarditems, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    TCTLogUtils.d(TAG, "Dismiss showSetRingtoneDialog");
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Cursor c = null;
                try {
                    // Each checked entry repeats the lookup and applies its own media flag and
                    // default type. Checking the first and third entries, for example, sets the
                    // same file as both the phone ringtone and the notification sound.
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i] == true) {
                            String location = mSelectedData.toString();
                            ContentValues cv = new ContentValues();
                            Uri uri = fileUri(location);
                            // The row is looked up by its file path in the internal or external
                            // table chosen by fileUri; the previous pass's cursor is closed first.
                            if (c != null) {
                                c.close();
                            }
                            c = getApplicationContext().getContentResolver().query(
                                    uri,
                                    null,
                                    MediaStore.MediaColumns.DATA + "=?",
                                    new String[] {
                                        location
                                    }, null);
                            // When no row matches the path, this entry changes nothing. Otherwise
                            // the id is parsed from column 0 of the full-row cursor; a
                            // NumberFormatException ends the whole loop through the catch below.
                            if (c.moveToFirst() && c.getCount() > 0) {
                                String _id = c.getString(0);
                                Uri newUri = ContentUris.withAppendedId(uri, Long.valueOf(_id));
                                if (i == CLICK_SET_RINGTONE) {
                                    UmengApi.onEvent("soundrecorder_set_as_phone_ringtone_num");
                                    FirebaseApi.recordCountNumForFB("soundrecorder_set_as_phone_ringtone_num");
                                    cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    getContentResolver().update(uri, cv,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[] {
                                                location
                                            });
                                    RingtoneManager.setActualDefaultRingtoneUri(
                                            getApplicationContext(),
                                            RingtoneManager.TYPE_RINGTONE,
                                            newUri);
                                } else if (i == CLICK_SET_ALARM) {
                                    UmengApi.onEvent("soundrecorder_set_as_clock_ringtone_num");
                                    FirebaseApi.recordCountNumForFB("soundrecorder_set_as_clock_ringtone_num");

                                    cv.put(MediaStore.Audio.Media.IS_ALARM, true);
                                    getContentResolver().update(uri, cv,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[] {
                                                location
                                            });
                                    RingtoneManager.setActualDefaultRingtoneUri(
                                            getApplicationContext(),
                                            RingtoneManager.TYPE_ALARM,
                                            newUri);
                                } else if (i == CLICK_SET_NOTIFICATION) {
                                    UmengApi.onEvent("soundrecorder_set_as_notification_ringtone_num");
                                    FirebaseApi.recordCountNumForFB("soundrecorder_set_as_notification_ringtone_num");

                                    cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                    getContentResolver().update(uri, cv,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[] {
                                                location
                                            });
                                    RingtoneManager.setActualDefaultRingtoneUri(
                                            getApplicationContext(),
                                            RingtoneManager.TYPE_NOTIFICATION,
                                            newUri);
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the cursor from the last pass, including when the loop exits through
                    // an exception.
                    if (c != null) {
                        c.close();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                builder.create().show();
            }
        } else {
            builder.create().show();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * Clicks are ignored until the service is bound, because playback and state both go through
     * it.
     */
    private void clickItem(long id, int position, String data) {
        if (mService == null) {
            TCTLogUtils.w(TAG, "Service is null, ingnore click item operation");
            return;
        }

        mPlayingRecordId = id;

        mPlayFilePath = data;
        mSelectedData = data;
        mSelectedFile = new File(data);

        // The clicked item is fetched before the requery below can change the list's contents.
        RecordingFile recordingFile = mAdapter.getItem(position);

        mAdapter.notifyDataSetChanged();
        // In service state 2 or 3 the current recording is stopped and saved first, and the list
        // is requeried so the new file appears.
        if (mService.getCurrentState() == 2
                || mService.getCurrentState() == 3) {
            mService.stopRecord();
            mService.saveRecord(true, null);
            getRecordFileCursor();
        }

        // The service is reset before initWhenHaveService re-registers the listeners and asks it
        // to play mPlayFilePath. If playFile fails, the highlight id falls back to -1.
        mService.reset();

        initWhenHaveService();

        Intent intent = new Intent(this, RecordPlayActivity.class);
        intent.putExtra("recordingFile", recordingFile);
        // Playback continues in RecordPlayActivity. Its result, under RECORDPLAYACTIVITYBACK,
        // stops and resets the service in onActivityResult.
        startActivityForResult(intent, RECORDPLAYACTIVITYBACK);
        UmengApi.onEvent("play_recording_file_in_recording_list_num");
        FirebaseApi.recordCountNumForFB("play_recording_file_in_recording_list_num");

    }

    /**
     * Reschedules itself through mHandler every UPDATE_TIMER_VIRE_POST_DELAYED ms until
     * removeCallbacks in one of the update methods stops it.
     */
    private void updateTimerView() {
        if (mService == null)
            return;

        int state = mService.getCurrentState();
        long totalDuration = mService.getCurrentFileDurationInMillSecond();
        // The progress is written only in state 4, only when the duration is non-zero (so the
        // division is defined), and only while the user is not dragging.
        if (state == 4 && totalDuration != 0 && mFromTouch == false) {
            long currentDuration = mService.getCurrentProgressInMillSecond();
            mStateProgressBar.setProgress((int) (currentDuration * FACTOR_FOR_SECOND_AND_MINUTE / totalDuration));
        }

        int currentTimeInSecond = mService.getCurrentProgressInSecond();
        long totalTimeInSecond = mService.getCurrentFileDurationInSecond();

        String currentTimeInString = SoundRecorderUtils.getRecordingTime(currentTimeInSecond);
        String totalTimeInString = SoundRecorderUtils.getRecordingTime(totalTimeInSecond);
        mCurrentTimeTextView.setText(currentTimeInString);
        mTotalTimeTextView.setText(totalTimeInString);
        mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);
    }

    /**
     * Finds the player views and hides the player area. It needs no service, so it is safe before
     * binding.
     */
    private void resetUi() {
        initResourceRefsWhenNoService();

        mPlayerLayout.setVisibility(View.GONE);
    }

    private void initResourceRefsWhenNoService() {
        mPlayerLayout = (RelativeLayout) findViewById(R.id.playerLayout);
        mStateProgressBar = (SeekBar) findViewById(R.id.stateProgressBar);
        mCurrentTimeTextView = (TextView) findViewById(R.id.currentTime);
        mTotalTimeTextView = (TextView) findViewById(R.id.totalTime);
    }

    /**
     * Requires mService to be set. It is called on connection and on each item click, and the
     * registered listeners make the service call back onStateChanged, onError and the bind
     * listener.
     */
    private void initWhenHaveService() {
        mService.setErrorListener(this);
        mService.setStateChangedListener(this);
        mService.setOnRecordingFileListBindListener(this);
        initResourceRefs();

        if (!mService.playFile(mPlayFilePath)) {
            mPlayingRecordId = -1;
        }
        // Cleared so that a later call does not replay the same path.
        mPlayFilePath = null;
    }

    private void initResourceRefs() {
        initResourceRefsWhenNoService();
        mStateProgressBar.setOnSeekBarChangeListener(mSeekListener);
    }

    /**
     * Dispatches on the live service state. State 1 gets the idle layout, states 4 and 5 leave the
     * screen as it is, and any other state gets the stopped layout plus, when FeedbackUtil asks
     * for it, a rating popup centred over the list.
     */
    private void updateUi() {
        if (mService == null)
            return;

        switch (mService.getCurrentState()) {
            case 1:
                updateUiOnIDLState();
                break;

            case 4:
            case 5:
                break;

            default:
                updateUiOnStopPlayingState();
                if (FeedbackUtil.isPopWhindowLog()) {
                    RatePopWindow mRatePopWindow = new RatePopWindow(this);
                    mRatePopWindow.showAtLocation(mRecordingFileListView, Gravity.CENTER, 0, 0);
                    UmengApi.onEvent("popup_user_praise_num");
                    FirebaseApi.recordCountNumForFB("popup_user_praise_num");
                }
                break;
        }
    }

    private void updateUiOnPlayingState() {
        mPlayerLayout.setVisibility(View.VISIBLE);
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                mPlayerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int highlightIdx = -1;
                for (int i = 0, count = mRecordingFileListView.getChildCount(); i < count; i++) {
                    View v = mRecordingFileListView.getChildAt(i);
                    RecordingFileAdapter.ViewHolder vh = (RecordingFileAdapter.ViewHolder) v.getTag();
                    if (vh.highlighted) {
                        highlightIdx = i;
                        break;
                    }
                }
                int[] plLoc = SoundRecorderUtils.getLocation(mPlayerLayout);
                if (highlightIdx >= 0) {
                    View v = mRecordingFileListView.getChildAt(highlightIdx);
                    int[] vLoc = SoundRecorderUtils.getLocation(v);
                    if (vLoc[3] > plLoc[1]) {
                        mRecordingFileListView.scrollListBy(vLoc[3] - plLoc[1]);
                    }
                }
            }
        };

        mPlayerLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        mCurrentTimeTextView.setVisibility(View.VISIBLE);
        mTotalTimeTextView.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);
        mAdapter.notifyDataSetChanged();
    }

    private void updateUiOnPausePlayingState() {
        mHandler.removeCallbacks(mUpdateTimer);

        long currentPlayingTimeInMillSecond = mService.getCurrentProgressInMillSecond();
        long totalDurationInMillSecond = mService.getCurrentFileDurationInMillSecond();

        mStateProgressBar.setProgress((int) (currentPlayingTimeInMillSecond * FACTOR_FOR_SECOND_AND_MINUTE / totalDurationInMillSecond));

        int currentPlayingTimeRound = mService.getCurrentProgressInSecond();
        String currentPlayingTimeString = SoundRecorderUtils.getRecordingTime(currentPlayingTimeRound);
        mCurrentTimeTextView.setText(currentPlayingTimeString);

        long totalDurationRoundInSecond = mService.getCurrentFileDurationInSecond();
        String totalDurationString = SoundRecorderUtils.getRecordingTime(totalDurationRoundInSecond);
        mTotalTimeTextView.setText(totalDurationString);
        mAdapter.notifyDataSetChanged();
    }

    private void updateUiOnIDLState() {
        mHandler.removeCallbacks(mUpdateTimer);

        mCurrentTimeTextView.setVisibility(View.INVISIBLE);
        mTotalTimeTextView.setVisibility(View.INVISIBLE);

        mStateProgressBar.setProgress(0);

        mPlayerLayout.setVisibility(View.GONE);

    }

    /**
     * Like the idle layout, but it also clears mPlayingRecordId so that the next getView
     * highlights no row.
     */
    private void updateUiOnStopPlayingState() {
        mHandler.removeCallbacks(mUpdateTimer);
        mCurrentTimeTextView.setVisibility(View.INVISIBLE);
        mTotalTimeTextView.setVisibility(View.INVISIBLE);

        mStateProgressBar.setProgress(0);

        mPlayerLayout.setVisibility(View.GONE);

        mPlayingRecordId = -1;
    }

    @Override
    public void onStateChanged(int stateCode) {
        // The code is cached before the UI update so that later readers of mCurrentState see the
        // same value.
        mCurrentState = stateCode;
        updateUi();
    }

    @Override
    public void onError(int errorCode) {
        // A missing file means the list is stale, so the list is requeried and the player is reset
        // before the error is shown. Every error code is shown.
        if (errorCode == SoundRecorderService.ERROR_FILE_NOT_FOUND) {
            getRecordFileCursor();
            updateUiOnStopPlayingState();
        }
        ErrorHandle.showErrorInfo(this, errorCode);
    }

    /**
     * For multiple choice context menu
     * Bind the listener to the activity to know the action when multiple item is created.
     */
    private class MultiModeCallback implements ListView.MultiChoiceModeListener {
        private Menu menu;
        private TextView mSelectedCount;
        private View mMultiSelectActionBarView;
        public ActionMode actionMode;
        private boolean allCheckedMode;

        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // Any change of a check while the cached state is 4 or 5 stops playback, resets the
            // service and clears the highlight id.
            if (mCurrentState == 4 || mCurrentState == 5) {
                mPlayingRecordId = -1;
                mService.stopPlay();
                mService.reset();
            }
            // The list position indexes mAllRecordingFiles directly, because the adapter's item
            // ids are positions. The contains checks keep the selection free of duplicates when
            // selectAll has already added entries; unchecking any row also ends select-all mode.
            if (checked) {
                if (!mRecordingFiles.contains(mAllRecordingFiles.get(position)))
                    mRecordingFiles.add(mAllRecordingFiles.get(position));
            } else {
                allCheckedMode = false;
                if (mRecordingFiles.contains(mAllRecordingFiles.get(position)))
                    mRecordingFiles.remove(mAllRecordingFiles.get(position));
            }
            mAdapter.notifyDataSetChanged();
            updateSeletedCount();
            mode.invalidate();
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // In state 4 playback is toggled through the service before the player UI is reset for
            // selection.
            if (mCurrentState == 4) {
                onClickPlayButton();
            }
            updateUiOnStopPlayingState();
            // Kept from the start, so a reload (initData) can close the mode before any item is used.
            actionMode = mode;
            mode.getMenuInflater().inflate(R.menu.menu_selectall, menu);
            this.menu = menu;
            // Each new mode starts from an empty selection and switches the rows to show
            // checkboxes.
            mRecordingFiles.clear();
            allCheckedMode = false;
            mAdapter.setItemMultiCheckable(true);
            mAdapter.notifyDataSetChanged();

            // The custom title view holding the count is inflated once and reused by later action
            // modes.
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(
                        RecordingFileList.this).inflate(R.layout.list_multi_select_actionbar,
                        null);

                mSelectedCount = (TextView) mMultiSelectActionBarView.findViewById(
                        R.id.selected_conv_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Rename, details, privacy and ringtone act on index 0 of the selection.
            // updateSeletedCount shows them only when exactly one row is checked.
            actionMode = mode;
            switch (item.getItemId()) {
                case R.id.action_rename: {
                    showRenameDialog();
                    break;
                }
                case R.id.action_delete:
                case R.id.delete: {
                    showContextDeleteDialog();
                    break;
                }
                case R.id.action_share:
                case R.id.share: {
                    share();
                    break;
                }
                case R.id.action_details: {
                    showDetailsDialog();
                    break;
                }
                case R.id.action_selectall: {
                    // The select-all item toggles on its current title, and selectAll and
                    // deSelectAll each switch the title to the other action.
                    String titleString = menu.findItem(R.id.action_selectall).getTitle().toString();
                    if (titleString.equals(getString(R.string.select_all))) {
                        selectAll();
                    } else {
                        deSelectAll();
                    }
                    break;
                }
                case R.id.action_set_as_public: {
                    setMode();
                    break;
                }
                case R.id.action_set_as_ringtone: {
                    showSetRingtoneDialog();
                    break;
                }
            }
            return true;
        }

        /**
         * checkAll fills the selection first. Then every row is checked in the list view, and each
         * setItemChecked also reaches onItemCheckedStateChanged.
         */
        private void selectAll() {
            mRecordingFileListView.clearChoices();
            mAdapter.checkAll();
            allCheckedMode = true;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mRecordingFileListView.setItemChecked(i, true);
            }
            menu.findItem(R.id.action_selectall).setTitle(R.string.deselect_all);
        }

        /**
         * The selection is replaced by an empty list before every row is unchecked in the list
         * view.
         */
        private void deSelectAll() {
            mRecordingFileListView.clearChoices();
            mAdapter.unCheckAll();
            allCheckedMode = false;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mRecordingFileListView.setItemChecked(i, false);
            }
            menu.findItem(R.id.action_selectall).setTitle(R.string.select_all);
        }

        /**
         * Hides the checkboxes and empties the selection, so that a later popup or action mode
         * starts clean.
         */
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.setItemMultiCheckable(false);
            mRecordingFiles = new ArrayList<RecordingFile>();
            mAdapter.notifyDataSetChanged();
            allCheckedMode = false;
            mAdapter.unCheckAll();
        }

        /**
         * Menu visibility follows the checked count. With one row every single-file action
         * appears, with several only delete and share remain, and with none everything is hidden
         * and the count text is cleared. For example, 3 checked out of 3 rows retitles the toggle
         * to "deselect all".
         */
        public void updateSeletedCount() {
            int selectedCount = mRecordingFileListView.getCheckedItemCount();
            if (selectedCount > 0) {
                mSelectedCount.setText(String.valueOf(selectedCount));
                if (selectedCount == 1) {
                    menu.findItem(R.id.action_rename).setVisible(true);
                    menu.findItem(R.id.action_delete).setVisible(true);
                    menu.findItem(R.id.action_share).setVisible(true);
                    menu.findItem(R.id.action_details).setVisible(true);

                    // The privacy toggle follows the same rule as the popup: visible only in
                    // privacy mode with the feature not disabled by configuration.
                    if (!(mTctPrivacyModeHelper.isInPrivacyMode() == true)
                            || PlfUtils.getBoolean(getApplicationContext(), "def_recorder_disable_privacy_mode")) {
                        menu.findItem(R.id.action_set_as_public).setVisible(false);
                    } else {
                        menu.findItem(R.id.action_set_as_public).setVisible(true);
                    }

                    if (mRecordingFiles.get(0).isPrivate() == false) {
                        menu.findItem(R.id.action_set_as_public)
                                .setTitle(getResources().getString(R.string.set_private));
                        menu.findItem(R.id.action_set_as_ringtone).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_set_as_public)
                                .setTitle(getResources().getString(R.string.set_public));
                        menu.findItem(R.id.action_set_as_ringtone).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.action_rename).setVisible(false);
                    menu.findItem(R.id.action_delete).setVisible(true);
                    menu.findItem(R.id.action_share).setVisible(true);
                    menu.findItem(R.id.action_set_as_ringtone).setVisible(false);
                    menu.findItem(R.id.action_details).setVisible(false);
                    menu.findItem(R.id.action_set_as_public).setVisible(false);
                }
                if (selectedCount == mAllRecordingFiles.size())
                    menu.findItem(R.id.action_selectall).setTitle(R.string.deselect_all);
                else menu.findItem(R.id.action_selectall).setTitle(R.string.select_all);
            } else {
                menu.findItem(R.id.action_rename).setVisible(false);
                menu.findItem(R.id.action_delete).setVisible(false);
                menu.findItem(R.id.action_share).setVisible(false);
                menu.findItem(R.id.action_set_as_ringtone).setVisible(false);
                menu.findItem(R.id.action_details).setVisible(false);
                menu.findItem(R.id.action_set_as_public).setVisible(false);
                mSelectedCount.setText("");
            }
        }
    }

    /**
     * Deletes the selected recordings from storage and the media database.
     */
    private class FileTask extends AsyncTask<Void, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only in the foreground. It is hidden in onPostExecute
            // or onCancelled.
            if (mActivityForeground) {
                DialogFragment newFragment = ProgressDialogFragment.newInstance();
                newFragment.setCancelable(false);
                SoundRecorderUtils.showFragmentDialog(RecordingFileList.this,
                        newFragment, DIALOG_TAG_PROGRESS);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            // Blocks observer reloads while files disappear. getRecordFileCursor, called from
            // onPostExecute, clears it again.
            isDeleting = true;
            for (int i = 0; i < mRecordingFiles.size(); i++) {
                mSelectedFile = new File(mRecordingFiles.get(i).getFileData());
                // The result of File.delete is not checked. The task's result comes only from the
                // batch removal of the MediaStore rows below.
                mSelectedFile.delete();
            }
            result = SoundRecorderUtils.batchDeleteFileFromMediaDB(
                    getApplicationContext(), mRecordingFiles);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is hidden whether or not the activity is in the foreground. The error is
            // shown only in the foreground, and the list is requeried in both cases.
            SoundRecorderUtils.hideFragmentDialog(RecordingFileList.this,
                    DIALOG_TAG_PROGRESS);

            if (mActivityForeground) {
                if (!result) {
                    ErrorHandle.showErrorInfo(RecordingFileList.this, 12);
                }
            }
            getRecordFileCursor();
        }

        @Override
        protected void onCancelled() {
            SoundRecorderUtils.hideFragmentDialog(RecordingFileList.this,
                    DIALOG_TAG_PROGRESS);
        }
    }

    private class RenameTask extends AsyncTask<Void, Object, Integer> {
        private String mNewPath;
        private String mOldPath;

        public RenameTask(String newPath, String oldPath) {
            mNewPath = newPath;
            mOldPath = oldPath;
        }

        /**
         * Returns 0 on success or a negative code. The code comes from checkFileName when the name
         * is rejected, is -4 when the target already exists and -1 when renameTo fails. On success
         * the MediaStore row is updated from the old path to the new one.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            File newFile = new File(mNewPath);
            File oldFile = mSelectedFile;

            Integer result = 0;
            int checkResult = SoundRecorderUtils.checkFileName(SoundRecorderUtils.getFileNameFromPath(mNewPath));
            if (checkResult < 0) {
                result = Integer.valueOf(checkResult);
            } else if (newFile.exists()) {
                result = Integer.valueOf(-4);

            } else {
                // Trailing dots are stripped before the rename. For example,
                // "/sdcard/Recording/memo." becomes "/sdcard/Recording/memo".
                while (mNewPath.endsWith(".")) {
                    mNewPath = mNewPath.substring(0, mNewPath.length() - 1);
                }
                newFile = new File(mNewPath);
                if (oldFile.renameTo(newFile)) {
                    SoundRecorderUtils.updateNameToMediaDB(
                            getApplicationContext(), mNewPath, mOldPath);
                } else {
                    result = Integer.valueOf(-1);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Results are acted on only in the foreground. Negative codes are shown as a toast;
            // success stops any playback in state 4 or 5 and requeries.
            if (mActivityForeground) {
                if (result.intValue() < 0) {
                    ErrorHandle.showErrorInfoInToast(getApplicationContext(), result.intValue());
                } else {
                    if (mCurrentState == 4
                            || mCurrentState == 5) {
                        mPlayingRecordId = -1;
                        mService.stopPlay();
                    }
                    getRecordFileCursor();
                }
            }
        }
    }

    /**
     * Builds the new path from the entered name and starts the rename.
     */
    protected class RenameDoneListener implements
            AlertDialogFragment.EditTextDialogFragment.EditTextDoneListener {

        /**
         * Keeps the folder and extension of the selected path and swaps in the typed name. For
         * example, "/sdcard/Recording/a.amr" with input "b" gives "/sdcard/Recording/b.amr"; a
         * path without a dot keeps no extension.
         */
        public void onClick(String editString) {
            String folder = mSelectedData.substring(0, mSelectedData.lastIndexOf("/") + 1);
            String newPath = "";
            String extention = "";
            if (mSelectedData.contains(".")) {
                extention = mSelectedData.substring(mSelectedData.lastIndexOf("."));
            }
            newPath = folder + editString + extention;
            RenameTask renameTask = new RenameTask(newPath, mSelectedData);
            renameTask.execute();

        }
    }

    private void showContextDeleteDialog() {
        // Any dialog already showing under this tag is hidden first, so at most one delete dialog
        // exists.
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CONTEXT_DELETE);
        AlertDialogFragment.AlertDialogFragmentBuilder builder = new AlertDialogFragment.AlertDialogFragmentBuilder();
        AlertDialogFragment deleteFragment = builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.delete_msg).setCancelTitle(R.string.cancel)
                .setDoneTitle(R.string.delete).create();
        deleteFragment.setOnDoneListener(mDeleteDialogListener);
        SoundRecorderUtils.showFragmentDialog(this, deleteFragment, DIALOG_TAG_CONTEXT_DELETE);
    }

    private void showRenameDialog() {

        // Sets both path and File from the first selected entry. RenameDoneListener builds the new
        // path from mSelectedData, and RenameTask renames mSelectedFile.
        mSelectedData = mRecordingFiles.get(0).getFileData();
        mSelectedFile = new File(mSelectedData);

        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        AlertDialogFragment.EditDialogFragmentBuilder builder = new AlertDialogFragment.EditDialogFragmentBuilder();
        // The edit field is prefilled with the current file name, obtained from
        // getFileNameFromPath.
        builder.setDefault(SoundRecorderUtils.getFileNameFromPath(mSelectedData),
                SoundRecorderUtils.getFileNameFromPath(mSelectedData).length()).setDoneTitle(
                R.string.save_record).setCancelTitle(R.string.cancel).setTitle(R.string.rename);

        AlertDialogFragment.EditTextDialogFragment renameDialogFragment = builder.create();
        renameDialogFragment.setOnEditTextDoneListener(new RenameDoneListener());

        SoundRecorderUtils.showFragmentDialog(this, renameDialogFragment, DIALOG_TAG_RENAME);
    }

    /**
     * Toggles playback of the playing item, or opens the clicked recording for playback.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecordingFile recordingFile = mAdapter.getItem(position);
        long clickedFileId = recordingFile.getFileId();
        // Ids are compared as MediaStore ids, not positions, because getItemId returns positions.
        if (mPlayingRecordId == clickedFileId) {
            onClickPlayButton();
        } else {
            int[] vLoc = SoundRecorderUtils.getLocation(view);
            int[] lvLoc = SoundRecorderUtils.getLocation(mRecordingFileListView);
            // When the clicked view's location value at index 3 exceeds the list's, the list
            // scrolls by the difference before playback starts.
            if (vLoc[3] > lvLoc[3]) {
                mRecordingFileListView.scrollListBy(vLoc[3] - lvLoc[3]);
            }
            String data = null;
            Cursor c = null;
            try {
                // The path is reread from MediaStore by id instead of being taken from the cached
                // row. If the row no longer exists, the click does nothing.
                c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {
                            MediaStore.Audio.AudioColumns.DATA
                        },
                        MediaStore.MediaColumns._ID + "=?",
                        new String[] {
                            String.valueOf(clickedFileId)
                        }, null);
                if (c != null && c.moveToFirst()) {
                    data = c.getString(0);
                    clickItem(clickedFileId, position, data);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Shows mAllRecordingFiles one row per recording. Its checkbox mode and check marks follow the
     * activity's selection.
     */
    private class RecordingFileAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater inflater;
        private boolean itemMultiCheckable = false;
        private ArrayList<RecordingFile> mAllRecordFiles = null;

        public RecordingFileAdapter(Context context,
                                    ArrayList<RecordingFile> allrecordFile) {
            this.mContext = context;
            inflater = LayoutInflater.from(this.mContext);
            // Keeps the caller's list itself, so later refills of mAllRecordingFiles show up after
            // notifyDataSetChanged. A null argument gets an empty list.
            mAllRecordFiles = allrecordFile == null ? new ArrayList<RecordingFile>() : allrecordFile;
        }

        @Override
        public int getCount() {
            return mAllRecordFiles.size();
        }

        @Override
        public RecordingFile getItem(int position) {
            return mAllRecordFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, so the row id passed to the list callbacks is a position and
            // not a MediaStore id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder vh;
            // Reuses the recycled row and its holder when one is given; only a new row is inflated
            // and tagged.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.navigation_adapter, null);
                vh.markIcon = (ImageView) convertView.findViewById(R.id.mark_icon);
                vh.imgIcon = (ImageView) convertView.findViewById(R.id.record_file_icon);
                vh.imgMore = (ImageView) convertView.findViewById(R.id.record_file_more);
                vh.txtName = (TextView) convertView.findViewById(R.id.record_file_name);
                vh.txtDate = (TextView) convertView.findViewById(R.id.record_file_date);
                vh.txtDuration = (TextView) convertView.findViewById(R.id.record_file_duration);
                vh.ckChecked = (CheckBox) convertView.findViewById(R.id.record_file_checked);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            mRecordingFile = mAllRecordFiles.get(position);
            final long id = mRecordingFile.getFileId();
            // These finals are captured by the "more" listener, which is rebound on every call, so
            // a recycled row always opens the popup for the file it now shows.
            final String data = mRecordingFile.getFileData();
            final boolean isPrivate = mRecordingFile.isPrivate();
            // The mark icon appears when ExtraDataHelper returns a non-empty JSON array for the
            // file's path.
            if (ExtraDataHelper.readJSONArray(data) != null &&  ExtraDataHelper.readJSONArray(data).length() > 0) {
                vh.markIcon.setVisibility(View.VISIBLE);
            } else {
                vh.markIcon.setVisibility(View.GONE);
            }
            // Only the row whose id matches mPlayingRecordId gets the highlight flag.
            if (mPlayingRecordId == id) {
                vh.highlighted = true;
            } else {
                vh.highlighted = false;
                TCTLogUtils.d(TAG, "bindView  isInPrivacyMode===>" + mTctPrivacyModeHelper.isInPrivacyMode());
                if (mTctPrivacyModeHelper.isInPrivacyMode() && isPrivate) {
                }
            }
            if (itemMultiCheckable) {
                vh.ckChecked.setVisibility(View.VISIBLE);
                vh.imgMore.setVisibility(View.GONE);
                // The checkbox state is derived from membership in mRecordingFiles on every bind,
                // so recycled rows never carry a stale check.
                if (mRecordingFiles.contains(mRecordingFile)) {
                    vh.ckChecked.setChecked(true);
                } else {
                    vh.ckChecked.setChecked(false);
                }
            } else {
                vh.ckChecked.setVisibility(View.GONE);
                vh.imgMore.setVisibility(View.VISIBLE);
            }

            vh.imgMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickItemMore(v, data, id, isPrivate);
                }

            });

            String fileName = SoundRecorderUtils.getFileNameFromPath(data);
            vh.txtName.setText(fileName);
            long dateModifyTime = mRecordingFile.getLastModifyTime();
            // date_modified is in seconds and is multiplied by 1000 for Date. Russian locales use
            // a fixed dd.MM.yyyy pattern; other locales use the system date format.
            java.util.Date dateTime = new java.util.Date(
                    dateModifyTime * FACTOR_FOR_SECOND_AND_MINUTE);
            String formatTime;
            if ("ru".equals(getResources().getConfiguration().locale.getLanguage())) {
                formatTime = (new SimpleDateFormat("dd.MM.yyyy")).format(dateTime);
            } else {
                formatTime = DateFormat.getDateFormat(mContext).format(dateTime);
            }
            vh.txtDate.setText(formatTime);

            int duration = mRecordingFile.getDuration();
            // Durations under 1000 ms are raised to 1000 before being passed through suitableTime
            // and divided into seconds. A 400 ms clip therefore goes in as 1000.
            if (duration < ONE_SECOND) {
                duration = ONE_SECOND;
            }

            vh.txtDuration.setText(SoundRecorderUtils.getRecordingTime(SoundRecorderUtils
                    .suitableTime(duration) / ONE_SECOND));

            return convertView;
        }

        public void setItemMultiCheckable(boolean multiCheckable) {
            itemMultiCheckable = multiCheckable;
        }

		private void updatePlayIcon(ImageView imgIcon) {
			if (mCurrentState == 4) {
				imgIcon.setImageResource(R.drawable.icon_play1);
			} else {
				imgIcon.setImageResource(R.drawable.icon_play1);
			}
		}

        /**
         * Adds every row not yet selected, walking positions up to the list view's count and
         * indexing mAllRecordingFiles.
         */
        public void checkAll() {
            for (int i = 0; i < mRecordingFileListView.getCount(); i++) {
                if (!mRecordingFiles.contains(mAllRecordingFiles.get(i)))
                    mRecordingFiles.add(mAllRecordingFiles.get(i));
            }
        }

        public void unCheckAll() {
            // Replaces the outer selection with a new list instead of clearing the old one in
            // place.
            mRecordingFiles = new ArrayList<RecordingFile>();
        }

        /**
         * Holds the views of one list row.
         */
        private class ViewHolder {
            ImageView markIcon;
            ImageView imgIcon;
            ImageView imgMore;
            TextView txtName;
            TextView txtDate;
            TextView txtDuration;
            CheckBox ckChecked;
            boolean highlighted;
        }
    }

    private final DialogInterface.OnClickListener mDeleteDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion runs on FileTask's background thread. The dialog is dismissed right
                    // after the task starts.
                    deleteItems();
                    dialog.dismiss();
                }
            };

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. mShouldCheckPermission stops a second request while the system
        // prompt is still open.
        checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengApi.onPageStart(this.getLocalClassName());
        UmengApi.onResume(this);
        UmengApi.onEvent("enter_recording_list_num");
        FirebaseApi.recordCountNumForFB("enter_recording_list_num");
        setTitle(getResources().getString(R.string.recording_file_list));

        mActivityForeground = true;
        // A non-zero "recordstate" extra overrides the cached state. An idle service (state 1)
        // then resets the player UI.
        int recordstate = getIntent().getIntExtra("recordstate", 0);
        if (recordstate != 0) {
            mCurrentState = recordstate;
        }
        if (mService != null && mService.getCurrentState() == 1) {
            mCurrentState = mService.getCurrentState();
            updateUiOnStopPlayingState();
        }

        // Reapplies the private-files visibility rule of onCreateOptionsMenu, because the menu may
        // already exist from an earlier resume.
        if (mTctPrivacyModeHelper.isInPrivacyMode()) {
            if (PlfUtils.getBoolean(this, "def_recorder_disable_privacy_mode")) {
                if (mMenu != null) {
                    mMenu.findItem(R.id.private_files).setVisible(false);
                }
            } else {
                if (mMenu != null) {
                    mMenu.findItem(R.id.private_files).setVisible(true);
                }
            }
        } else {
            if (mMenu != null) {
                mMenu.findItem(R.id.private_files).setVisible(false);
            }
        }

		try {
			// The resource flag decides between free rotation and portrait.
			if (getResources().getBoolean(R.bool.def_recorder_support_landscape)) {
				setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

        if (mService != null) {
            mService.requestFocus();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, which occurs when the request is interrupted, or any refusal opens
        // GrantPermissionActivity for a result. Otherwise setup continues. Either way the check is
        // re-armed for the next onStart.
        switch (requestCode) {
            case REQUESTCODE_REQUEST_PERMISSIONS:
                List<String> refusedPermissions = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        refusedPermissions.add(permissions[i]);
                    }
                }
                int refusedPermissionLen = refusedPermissions.size();
                if (permissions.length == 0 || grantResults.length == 0 || refusedPermissionLen > 0) {
                    Intent intent = new Intent();
                    intent.setClass(this, GrantPermissionActivity.class);
                    intent.putExtra("key_permission_text",
                            getString(R.string.grant_permission_text_recordinglist_activity));
                    startActivityForResult(intent, REQUESTCODE_REQUEST_PERMISSIONS);
                } else {
                    allPermissionsAllowed();
                }
                mShouldCheckPermission = true;
                break;
            default:
                break;
        }
    }

    /**
     * Requests the storage permission when it is missing, otherwise continues the setup.
     */
    private boolean mShouldCheckPermission = true;
    /**
     * Only WRITE_EXTERNAL_STORAGE is checked. The flag is cleared before requesting, so onStart
     * does not request again until onRequestPermissionsResult re-arms it.
     */
    private void checkPermission() {
        if (mShouldCheckPermission) {
            List<String> lackedPermissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            int lackedPermissionLen = lackedPermissions.size();
            if (lackedPermissionLen > 0) {
                String[] lackedPermissionArray = new String[lackedPermissionLen];
                for (int i = 0; i < lackedPermissionLen; i++) {
                    lackedPermissionArray[i] = lackedPermissions.get(i);
                }
                mShouldCheckPermission = false;
                ActivityCompat.requestPermissions(this, lackedPermissionArray, REQUESTCODE_REQUEST_PERMISSIONS);
            } else {
                allPermissionsAllowed();
            }
        }
    }

    private void allPermissionsAllowed() {
        // The first query runs only once, because the adapter exists after the first result. Later
        // reloads come from the observer and from the actions.
        if (mAdapter == null) {
            getRecordFileCursor();
        }
        if (mService == null) {
            // The service is started and then bound. If either call fails the activity finishes,
            // since playback needs it; if the service is already bound, only the UI is refreshed.
            if (null == startService(new Intent(this, SoundRecorderService.class))) {
                finish();
            } else {
                TCTLogUtils.d(TAG, "Service start to be bind");
                if (!bindService(new Intent(this, SoundRecorderService.class),
                        mServiceConnection,
                        Context.BIND_AUTO_CREATE)) {
                    finish();
                } else {
                    mServiceBound = true;
                    resetUi();
                }
            }
        } else {
            updateUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the permission screen, under request code 1, finishes this activity.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_REQUEST_PERMISSIONS) {
            finish();
        } else if (requestCode == Activity.RESULT_OK && requestCode == REQUESTCODE_REQUEST_PERMISSIONS) {
            finish();
        } else {
            // Returning from RecordPlayActivity stops and resets playback in the service.
            if (requestCode == RECORDPLAYACTIVITYBACK) {
                if (mService != null) {
                    mService.stopPlay();
                    mService.reset();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Toggles playback of the current file in the service.
    void onClickPlayButton() {
        if (mService != null) {
            mService.playCurrentFile();
        }
    }
    private void deleteItems() {
        FileTask fileTask = new FileTask();
        fileTask.execute();
    }

    private void getRecordFileCursor() {
        // Any new query ends the deletion guard, so the observer may reload again.
        isDeleting=false;
        mHasPrivateColumn = SoundRecorderUtils.checkColumExist(this, TCT_IS_PRIVATE);
        TCTLogUtils.d(TAG, "result IS ==>" + mHasPrivateColumn);
        final String[] projection;
        // The private column is requested only when it exists. initData must make the same choice
        // before reading it.
        if (mHasPrivateColumn) {
            projection = new String[] {
                    "_id",
                    "_data",
                    "duration",
                    "date_modified",
                    TCT_IS_PRIVATE
            };
        } else {
            projection = new String[] {
                    "_id",
                    "_data",
                    "duration",
                    "date_modified"
            };
        }

        getQueryHandler().startQuery(0, null,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Audio.Media.DATA + " LIKE '%/Recording%'",
                null,
                "date_added DESC");

    }

    /**
     * Created lazily, once, on the main thread, so that query results arrive on that thread.
     */
    public AsyncQueryHandler getQueryHandler() {
        if (mQueryHandler == null) {
            mQueryHandler = new QueryHandler(getContentResolver());
        }
        return mQueryHandler;
    }

    private class QueryHandler extends AsyncQueryHandler {
        QueryHandler(ContentResolver res) {
            super(res);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor result) {
            // Results are applied on the main thread, where touching the adapter and list is
            // allowed.
            initData(result);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super so the background tasks stop showing dialogs from here on.
        mActivityForeground = false;
        super.onPause();
        UmengApi.onPageEnd(this.getLocalClassName());
        UmengApi.onPause(this);
    }

    @Override
    public void onBackPressed() {
        TCTLogUtils.d(TAG, "onBackPressed");
        // The service gets the first chance at the back key. Only when it reports nothing to close
        // does the activity go back.
        if ((mService == null)
                || !mService.closePlayerState()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        /* stop observing the audio media changes */
        getContentResolver().unregisterContentObserver(mObserver);
        // Drops a reload the observer may have scheduled, so it cannot run after destruction.
        mObHandle.removeCallbacks(mObRunnable);

        if (mService != null) {

            TCTLogUtils.d(TAG, "Service start to be unbind");

            // In service state 2 or 3 the service is only unbound and keeps running. In any other
            // state it is reset, unbound and stopped.
            if (mService.getCurrentState() == 2
                    || mService.getCurrentState() == 3) {
                unbindService(mServiceConnection);
            } else {
                mService.reset();
                unbindService(mServiceConnection);
                stopService(new Intent(this, SoundRecorderService.class));
            }
            mService.setOnRecordingFileListBindListener(null);
            mService = null;
        } else if (mServiceBound) {
            // Bound, but the connection has not arrived yet or was lost: the binding is released.
            unbindService(mServiceConnection);
        }

        super.onDestroy();
    }
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service in this process with a SoundRecorderBinder. The listeners
            // are registered as soon as the service arrives.
            mService = ((SoundRecorderService.SoundRecorderBinder) service).getService();

            TCTLogUtils.d(TAG, "Service has been connected");

            initWhenHaveService();
        }

        public void onServiceDisconnected(ComponentName name) {
            // mServiceBound stays true, so onDestroy still releases the binding.
            mService = null;
            TCTLogUtils.d(TAG, "Service has been disconnected");
        }
    };
    Handler mObHandle = new Handler();
    /* ContentObserver Monitor Listener */
    Runnable mObRunnable = new Runnable() {
        @Override
        public void run() {
            TCTLogUtils.d(TAG, "mObserver changed!DELAY_TIME ---> " + DELAY_TIME);
            // Reloads are skipped while FileTask is deleting. FileTask's own requery refreshes the
            // list afterwards.
            if (isDeleting == false) getRecordFileCursor();
        }
    };
    /**
     * The Handler is created during field initialisation on the main thread, so onChange runs
     * there too. Every change posts its own delayed reload.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean ignore, Uri uri) {
            super.onChange(ignore, uri);
            DELAY_TIME = getApplicationContext().getResources().getInteger(
                    R.integer.def_recordinglist_refersh_after_sdcard_mount);
            mObHandle.postDelayed(mObRunnable, DELAY_TIME);
        };
    };

    private final Handler mHandler = new Handler();

    private final Runnable mUpdateTimer = new Runnable() {
                                            public void run() {
                                                updateTimerView();
                                            }
                                        };

    private SeekBar.OnSeekBarChangeListener mSeekListener =
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mFromTouch = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && mService != null) {
                        // Maps per-mille progress back to milliseconds. For example, 250 of a
                        // 120000 ms file gives 250 * 120000 / 1000 = 30000 ms. It seeks on every
                        // user move and again when the finger lifts.
                        long newPosition = progress * mService.getCurrentFileDurationInMillSecond() / FACTOR_FOR_SECOND_AND_MINUTE;
                        mService.seek(newPosition);
                        updateUi();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mService != null) {
                        long newPosition = seekBar.getProgress()
                                * mService.getCurrentFileDurationInMillSecond()
                                / FACTOR_FOR_SECOND_AND_MINUTE;
                        mService.seek(newPosition);
                        updateUi();
                    }
                    // Cleared last, after the final seek, so that updateTimerView resumes moving
                    // the bar.
                    mFromTouch = false;
                }
            };

    private void showDetailsDialog() {
        mSelectedData = mRecordingFiles.get(0).getFileData();
        mSelectedFile = new File(mSelectedData);
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_DETAIL);
        String name = mSelectedFile.getName();
        // The location excludes the trailing slash. For example, 1234567 bytes is shown as
        // "1,234,567".
        String location = mSelectedData.substring(0, mSelectedData.lastIndexOf("/"));

        DecimalFormat df = new DecimalFormat("#,###");
        String byteSize = df.format(mSelectedFile.length());

        // A human-readable size followed by the exact byte count in parentheses.
        String size = SoundRecorderUtils.FormatFileSize(getApplicationContext(), mSelectedFile.length());
        size = size + " (" + byteSize + " " + getString(R.string.details_bytes) + ")";

        AlertDialogFragment.AlertDialogFragmentBuilder builder = new AlertDialogFragment.AlertDialogFragmentBuilder();
        AlertDialogFragment detailFragment = builder.setCancelTitle(R.string.ok)
                .setLayout(R.layout.dialog_details)
                .setTitle(R.string.details)
                .create();

        SoundRecorderUtils.showFragmentDialog(this, detailFragment, DIALOG_TAG_DETAIL);
        // Forces the fragment transaction to run now so that getDialog returns the created dialog
        // and its text views can be filled below.
        getSupportFragmentManager().executePendingTransactions();

        if (detailFragment.getDialog() != null) {
            TextView nameText = (TextView) detailFragment.getDialog().findViewById(
                    R.id.name_text);
            if (nameText != null) {
                nameText.setText(name);
                nameText.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
            TextView locationText = (TextView) detailFragment.getDialog().findViewById(
                    R.id.location_text);
            if (locationText != null) {
                locationText.setText(location);

                locationText.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
            TextView sizeText = (TextView) detailFragment.getDialog().findViewById(R.id.size_text);
            if (sizeText != null) {
                sizeText.setText(size);
                sizeText.setMovementMethod(ScrollingMovementMethod.getInstance());
            }

        }

    }

    private void share() {
        boolean multiple = true;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri uri = null;
        if (mRecordingFiles != null && mRecordingFiles.size() > 0) {
            for (int i = 0; i < mRecordingFiles.size(); i++) {
                if (PlfUtils.getBoolean(this, "def_recorder_share_with_file_uri")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        File fileUrl = new File(mRecordingFiles.get(i).getFileData());
                        uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fileUrl);
                    } else {
                        uri = Uri.fromFile(new File(mRecordingFiles.get(i).getFileData()));
                    }
                } else {
                    uri = ContentUris
                            .withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    mRecordingFiles.get(i).getFileId());
                }
                uris.add(uri);
            }
        }
        if (uris.size() > 1) {
            multiple = true;
        } else {
            multiple = false;
        }
        // The MIME type is queried from the last URI built, keeping "audio/" when the query fails
        // or returns nothing.
        String type = "audio/";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[] {
                MediaStore.Audio.Media.MIME_TYPE
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                type = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.i(TAG, "uri = " + uri);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // One URI is sent with ACTION_SEND; more than one with ACTION_SEND_MULTIPLE and a list
        // extra.
        Intent shareIntent = new Intent(
                multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        shareIntent.setType(type);

        if (multiple) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        try {
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.share_by)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        TCTLogUtils.i(TAG, "share type=" + type + ", uri=" + uri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemClick = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.private_files:
                // Any player state is closed before PrivateList opens.
                if (mService != null) {
                    mService.closePlayerState();
                }
                intent = new Intent(this, PrivateList.class);
                startActivityForResult(intent, REQUESTCODE_GOTO_PRIVATELIST);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                itemClick = false;
                break;
        }
        return itemClick;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // mMenu is kept so that onResume can reapply the private-files visibility later.
        new MenuInflater(getApplicationContext()).inflate(R.menu.private_menu, menu);
        mMenu = menu;
        TCTLogUtils.d(TAG, "onCreateOptionsMenu isInPrivacyMode===>" + mTctPrivacyModeHelper.isInPrivacyMode());
        if (mTctPrivacyModeHelper.isInPrivacyMode()) {
            if (PlfUtils.getBoolean(this, "def_recorder_disable_privacy_mode")) {
                mMenu.findItem(R.id.private_files).setVisible(false);
            } else {
                mMenu.findItem(R.id.private_files).setVisible(true);
            }
        } else {
            mMenu.findItem(R.id.private_files).setVisible(false);
        }
        return true;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A popup anchored to a row would outlive the layout change, so it is dismissed.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    private void initData(Cursor result) {
        // Both lists are cleared in place, so the adapter's reference stays valid and any earlier
        // selection is discarded.
        mAllRecordingFiles.clear();
        mRecordingFiles.clear();
        if (result != null) {
            while (result.moveToNext()) {
                mRecordingFile = new RecordingFile();
                mRecordingFile
                        .setFileData(result.getString(result.getColumnIndexOrThrow("_data")));
                mRecordingFile.setFileId(result.getLong(result.getColumnIndexOrThrow("_id")));
                mRecordingFile.setLastModifyTime(result.getLong(result.getColumnIndexOrThrow("date_modified")));
                mRecordingFile.setDuration(result.getInt(result.getColumnIndexOrThrow("duration")));

                boolean isPrivate = false;
                // The flag says whether TCT_IS_PRIVATE was put in the projection. Reading
                // that column when it was left out would make getColumnIndexOrThrow throw, so this
                // check has to match the projection choice in getRecordFileCursor.
                if (mHasPrivateColumn == true) {
                    int value = result.getInt(result.getColumnIndexOrThrow(TCT_IS_PRIVATE));
                    if (value == 1) {
                        isPrivate = true;
                    } else {
                        isPrivate = false;
                    }
                }
                mRecordingFile.setPrivate(isPrivate);
                mAllRecordingFiles.add(mRecordingFile);
            }

            // The adapter and the multi-choice listener are created with the first non-null
            // result. Later results only notify the adapter.
            if (mAdapter == null) {
                mAdapter = new RecordingFileAdapter(this, mAllRecordingFiles);
                mRecordingFileListView.setAdapter(mAdapter);
                mMultiModeCallback = new MultiModeCallback();
                mRecordingFileListView.setMultiChoiceModeListener(mMultiModeCallback);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            // An open action mode is ended because the selection was just cleared and row
            // positions may have changed.
            if (mMultiModeCallback.actionMode != null) {
                mMultiModeCallback.actionMode.invalidate();
                mMultiModeCallback.actionMode.finish();
            }

            result.close();
        }
    }


}
