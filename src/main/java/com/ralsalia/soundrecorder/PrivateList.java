/*
 * Shows the recordings that the media store marks private (private column equal to 1) under a
 * Recording path, plays them through a bound SoundRecorderService, and lets the user rename,
 * delete, share, inspect or make them public. Loading runs getRecordFileCursor, whose asynchronous
 * query lands in initData, which refills mAllRecordingFiles, the list the adapter reads. Row
 * actions come either from a per-row popup menu or from the list's multi-select action mode; both
 * fill mRecordingFiles, which every action method reads as its set of targets. On start, storage
 * permission is checked first; only once it is granted does the list load and the service get
 * started and bound, after which the service's state callbacks drive the player bar through
 * updateUi.
 */
package com.ralsalia.soundrecorder;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsalia.soundrecorder.model.RecordingFile;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.PlfUtils;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tct.util.privacymode.TctPrivacyModeHelper;

/**
 * Registers itself as the service's state and error listener in initWhenHaveService and as the
 * list's row click handler; the permission callback interface receives the storage permission
 * result.
 */
public class PrivateList extends AppCompatActivity implements
        SoundRecorderService.OnStateChangedListener, SoundRecorderService.OnErrorListener,
        ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemClickListener {

    private static final String TAG = "PrivateList";
    private static final String TCT_IS_PRIVATE = "tct_is_private";
    /**
     * Watched for changes after a storage broadcast; the observer is registered with descendants,
     * so changes to single audio rows under this URI also notify.
     */
    private Uri mAudioUri = Uri.parse("content://media/external/audio/media");
    private static final String DIALOG_TAG_PROGRESS = "Progress";
    private static final String DIALOG_TAG_CONTEXT_DELETE = "dialog_tag_context_delete";
    private static final String DIALOG_TAG_DETAIL = "dialog_tag_detail";
    private static final String DIALOG_TAG_RENAME = "dialog_tag_rename";
    /**
     * Interval in milliseconds between player bar refreshes while playing; updateTimerView reposts
     * itself at this delay.
     */
    private static final int UPDATE_TIMER_VIRE_POST_DELAYED = 50;
    /**
     * Serves two scales: the seek bar's 0..1000 range, and the seconds-to-milliseconds factor for
     * media-store dates and durations.
     */
    private static final long FACTOR_FOR_SECOND_AND_MINUTE = 1000;
    /**
     * Indices into the set-as-ringtone dialog's choice array; the OK handler maps each ticked
     * index to a RingtoneManager type.
     */
    private static final int CLICK_SET_RINGTONE = 0;
    private static final int CLICK_SET_ALARM = 1;
    private static final int CLICK_SET_NOTIFICATION = 2;
    private static final int ONE_SECOND = 1000;
    /**
     * Positions in the menu_filelist resource: clickItemMore retitles the item at index 4 and
     * hides the one at index 5, so reordering that menu changes which items are affected.
     */
    private static final int POPUPMENU_SETMODE_POSITION = 4;
    private static final int POPUPMENU_SETRINGTONE_POSITION = 5;

    /**
     * Reacts to storage eject, mount and unmount broadcasts by attaching mObserver to the audio
     * media URI; the observer is detached again whenever getRecordFileCursor starts a query.
     */
    private BroadcastReceiver mSDCardMountEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PrivateList.this.getContentResolver().registerContentObserver(
                    mAudioUri, true, mObserver);
        }
    };

    /**
     * This activity is in foreground or not. Using this variable to control
     * whether showing dialog since showing dialog when activity is already
     * paused is illegal in Android.
     */
    private boolean mActivityForeground = true;

    /**
     * Giving this variable an initial value -1 to represent no playing audio at
     * the beginning. When playing audio, this variable stands for the recording
     * id of audio file.
     */
    private long mPlayingRecordId = -1;

    /**
     * Record audio files from database
     */
    private ArrayList<RecordingFile> mAllRecordingFiles;

    /**
     * file which was selected
     */
    private RecordingFile mRecordingFile;

    /**
     * file path which was selected
     */
    private String mSelectedData;

    /**
     * File which was selected
     */
    private File mSelectedFile;

    /**
     * Files which are selected
     */
    private ArrayList<RecordingFile> mRecordingFiles;

    /**
     * File is playing file path
     */
    private String mPlayFilePath;

    /**
     * Using to show the audio files from database
     */
    private ListView mPrivateListView;

    /**
     * Adapter for recording file list
     */
    private RecordingFileAdapter mAdapter;

    /**
     * This member refers the service which the activity bind to
     */
    private SoundRecorderService mService;
    /**
     * Set once bindService succeeds, so onDestroy can still unbind when the connection never
     * delivered a service.
     */
    private boolean mServiceBound;

    /**
     * Player bar views; looked up again by initResourceRefsWhenNoService each time the UI is reset
     * or a service attaches.
     */
    private RelativeLayout mPlayerLayout;
    private SeekBar mStateProgressBar;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;

    /**
     * Kept so configuration and multi-window changes can dismiss an open popup whose anchor view
     * belongs to the old layout.
     */
    private PopupMenu mPopupMenu;

    /**
     * Both request codes are 1, so onActivityResult cannot tell the permission screen's result
     * from a nested list's result by request code alone.
     */
    private static final int REQUESTCODE_REQUEST_PERMISSIONS = 1;

    private static final int REQUESTCODE_GOTO_PRIVATELIST = 1;

    /**
     * Created lazily by getQueryHandler; AsyncQueryHandler delivers onQueryComplete on the looper
     * of the thread that created it, which initData relies on to touch the list and adapter.
     */
    private AsyncQueryHandler mQueryHandler;

    private class QueryHandler extends AsyncQueryHandler {

        QueryHandler(ContentResolver res) {
            super(res);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Token and cookie are ignored because getRecordFileCursor is the only caller of
            // startQuery; initData reads and closes the cursor.
            initData(cursor);
        }
    }

    public AsyncQueryHandler getQueryHandler() {
        if (mQueryHandler == null)
            mQueryHandler = new QueryHandler(getContentResolver());
        return mQueryHandler;
    }

    private TctPrivacyModeHelper mTctPrivacyModeHelper = null;

    /**
     * Init members and initialize layout and resource when first come in
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults the result to cancelled; a parent list's onActivityResult finishes itself only
        // on RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.recording_file_list);
        mPrivateListView = (ListView) findViewById(R.id.recording_file_list_view);
        // Shown instead of the list whenever the adapter has no rows, including before the first
        // query result, when no adapter is set yet.
        mPrivateListView.setEmptyView(findViewById(R.id.empty_view));
        mPrivateListView.setOnItemClickListener(this);

        // A long press starts the action mode handled by MultiModeCallback; plain taps still go to
        // onItemClick.
        mPrivateListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mMultiModeCallback = new MultiModeCallback();
        mPrivateListView.setMultiChoiceModeListener(mMultiModeCallback);
        mTctPrivacyModeHelper = TctPrivacyModeHelper.createHelper(this);
        mAllRecordingFiles = new ArrayList<RecordingFile>();
        mRecordingFiles = new ArrayList<RecordingFile>();
        getOverflowMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Media broadcasts carry a file: URI, so the filter needs the file data scheme or none of
        // these actions would match.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addDataScheme("file");
        this.registerReceiver(mSDCardMountEventReceiver, iFilter);
        // Binds the player bar views and hides the bar before any service exists.
        resetUi();
        try {
            if (getResources().getBoolean(R.bool.def_recorder_support_landscape)) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps setRequestedOrientation; the declared RemoteException is why onCreate and onResume
     * wrap the call in try/catch.
     */
    private void setScreenOrientation(int orientation) throws RemoteException {
        setRequestedOrientation(orientation);
    }

    /**
     * Forces the action bar to show its overflow button even on devices with a hardware menu key,
     * by clearing ViewConfiguration's private sHasPermanentMenuKey through reflection; if the
     * field is absent the exception is only printed and the platform default stays.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Points the popup's actions at one row: mRecordingFiles is reduced to a fresh RecordingFile
     * for that row, so rename, delete, share, details and set-public all act on it alone.
     */
    private void clickItemMore(View view, final String data, final long id, final boolean isPrivate) {
        mRecordingFiles.clear();
        mRecordingFile = new RecordingFile();
        mRecordingFile.setFileId(id);
        mRecordingFile.setFileData(data);
        mRecordingFile.setPrivate(isPrivate);
        mRecordingFiles.add(mRecordingFile);
        mPopupMenu = new PopupMenu(this, view);
        mPopupMenu.getMenuInflater().inflate(R.menu.menu_filelist, mPopupMenu.getMenu());

        TCTLogUtils.d(TAG, "clickItemMore isInPrivacyMode" + mTctPrivacyModeHelper.isInPrivacyMode());

        mPopupMenu = new PopupMenu(this, view);
        mPopupMenu.getMenuInflater().inflate(R.menu.menu_filelist,
                mPopupMenu.getMenu());
        mPopupMenu.getMenu().getItem(POPUPMENU_SETMODE_POSITION)
                .setTitle(getResources().getString(R.string.set_public));
        mPopupMenu.getMenu().getItem(POPUPMENU_SETRINGTONE_POSITION).setVisible(false);

        mPopupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        boolean handled = false;
                        // Unmatched ids return false so the popup's default handling applies.
                        switch (item.getItemId()) {
                            case R.id.action_rename:
                                showRenameDialog();
                                handled = true;
                                break;
                            case R.id.action_delete:
                                showContextDeleteDialog();
                                handled = true;
                                break;
                            case R.id.action_share:
                                share();
                                handled = true;
                                break;
                            case R.id.action_details:
                                showDetailsDialog();
                                handled = true;
                                break;
                            case R.id.action_mode:
                                setMode();
                                handled = true;
                                break;
                        }
                        return handled;
                    }
                });
        mPopupMenu.show();
    }

    /**
     * Makes the first target the ringtone, alarm and/or notification sound according to the ticked
     * choices; all three start unticked.
     */
    private void showSetRingtoneDialog() {
        mSelectedData = mRecordingFiles.get(0).getFileData();
        mSelectedFile = new File(mSelectedData);
        final String[] singlecarditems = getApplicationContext().getResources()
                .getStringArray(R.array.singlemode);
        // The multi-choice list writes each tick into this array, which the OK handler then reads.
        final boolean[] selected;
        selected = new boolean[]{false, false, false};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.set_as_ringtone);
        // Outside taps and Back no longer cancel the dialog, so the key listener below is what
        // lets Back close it.
        builder.setCancelable(false);
        builder.setMultiChoiceItems(singlecarditems, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    TCTLogUtils.d(TAG, "Dismiss showSetRingtoneDialog");
                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cursor cursor = null;
                try {
                    // Index i matches the CLICK_SET_* constants; ticking the first and third
                    // entries, for example, makes the same file both ringtone and notification
                    // sound.
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            String location = mSelectedData.toString();
                            ContentValues cv = new ContentValues();
                            // The row is found by its path in the audio table for that path's
                            // volume, so the resulting content URI carries its id, e.g. id 42
                            // gives the table URI with /42 appended.
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(location);
                            cursor = getApplicationContext().getContentResolver().query(uri,
                                    null,
                                    MediaStore.MediaColumns.DATA + "=?", new String[]{location},
                                    null);
                            // If no row matches the path, this choice is skipped without any
                            // message.
                            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                                // Column 0 of the full projection is taken as the id; a
                                // non-numeric value makes Long.valueOf throw
                                // NumberFormatException, which the catch below prints.
                                String _id = cursor.getString(0);
                                Uri newUri = ContentUris.withAppendedId(uri, Long.valueOf(_id));
                                if (i == CLICK_SET_RINGTONE) {
                                    cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    // Flags the row as usable for this purpose, matched by path,
                                    // before making it the system default.
                                    getContentResolver().update(uri, cv,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{location});
                                    RingtoneManager.setActualDefaultRingtoneUri(
                                            getApplicationContext(),
                                            RingtoneManager.TYPE_RINGTONE, newUri);
                                } else if (i == CLICK_SET_ALARM) {
                                    cv.put(MediaStore.Audio.Media.IS_ALARM, true);
                                    getContentResolver().update(uri, cv,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{location});
                                    RingtoneManager.setActualDefaultRingtoneUri(
                                            getApplicationContext(),
                                            RingtoneManager.TYPE_ALARM, newUri);
                                } else if (i == CLICK_SET_NOTIFICATION) {
                                    cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                    getContentResolver().update(uri, cv,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{location});
                                    RingtoneManager.setActualDefaultRingtoneUri(
                                            getApplicationContext(),
                                            RingtoneManager.TYPE_NOTIFICATION, newUri);
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Popup anchors belong to the old layout after a window-mode change, so an open popup is
     * dismissed.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * when click item then set Parameter and update
     */
    private void clickItem(long id, String data) {
        if (mService == null) {
            TCTLogUtils.w(TAG, "Service is null, ingnore click item operation");
            return;
        }

        mPlayingRecordId = id;
        mPlayFilePath = data;

        mSelectedData = data;
        mSelectedFile = new File(data);
        // Redraws so getView gives the new current row its highlight and play icon.
        mAdapter.notifyDataSetChanged();

        // Save any recording in progress before playing
        if (mService.getCurrentState() == 2
                || mService.getCurrentState() == 3) {

            mService.stopRecord();
            mService.saveRecord(true, null);
            // Requeried so the just-saved recording appears in the list.
            getRecordFileCursor();
        }

        // Clears the service's current player before initWhenHaveService calls playFile.
        mService.reset();

        initWhenHaveService();
    }

    private final Handler mHandler = new Handler();
    /**
     * Runs updateTimerView on the main handler; removing this runnable is what stops the refresh
     * loop.
     */
    private final Runnable mUpdateTimer = new Runnable() {
        @Override
        public void run() {
            updateTimerView();
        }
    };

    /**
     * Refreshes the player bar and reschedules itself every 50 ms until a pause, idle or stop UI
     * update removes the callback. The seek bar is on a 0..1000 scale: 30,000 ms into a 120,000 ms
     * file gives 1000 * 30000 / 120000 = 250.
     */
    private void updateTimerView() {
        if (null == mService) {
            return;
        }
        int state = mService.getCurrentState();
        long durationInMillSecond = mService.getCurrentFileDurationInMillSecond();
        // The bar is written only while playing (state 4); a zero duration would divide by zero,
        // and writing during a drag would fight the user's thumb.
        if (state == 4
                && durationInMillSecond != 0
                && !mFromTouch) {
            mStateProgressBar.setProgress((int) (FACTOR_FOR_SECOND_AND_MINUTE
                    * mService.getCurrentProgressInMillSecond() / durationInMillSecond));
        }
        int currentTime = mService.getCurrentProgressInSecond();
        long totalTime = mService.getCurrentFileDurationInSecond();

        String currentTimeString = SoundRecorderUtils.getRecordingTime(currentTime);
        String totalTimeString = SoundRecorderUtils.getRecordingTime(totalTime);

        mCurrentTimeTextView.setText(currentTimeString);
        mTotalTimeTextView.setText(totalTimeString);
        // Reposts whatever the state, so only removeCallbacks ends the loop.
        mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);
    }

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
     * Registers this activity for the service's callbacks and tries to play mPlayFilePath; if
     * playFile fails, no row stays marked as playing. The path is cleared afterwards, so a later
     * service connection does not start the same file again.
     */
    private void initWhenHaveService() {
        mService.setErrorListener(this);
        mService.setStateChangedListener(this);
        initResourceRefs();

        if (!mService.playFile(mPlayFilePath)) {
            mPlayingRecordId = -1;
        }
        mPlayFilePath = null;
    }

    private void initResourceRefs() {
        initResourceRefsWhenNoService();
        mStateProgressBar.setOnSeekBarChangeListener(mSeekListener);
    }

    /**
     * Maps the service state to a UI: 1 idle, 4 playing, 5 paused; every other state, including
     * the recording states, is shown as stopped.
     */
    private void updateUi() {
        if (mService == null) {
            return;
        }
        int currentState = mService.getCurrentState();
        switch (currentState) {
            case 1:
                updateUiOnIDLState();
                break;
            case 4:
                updateUiOnPlayingState();
                break;
            case 5:
                updateUiOnPausePlayingState();
                break;
            default:
                updateUiOnStopPlayingState();
                break;
        }
    }

    private void updateUiOnPlayingState() {
        mPlayerLayout.setVisibility(View.VISIBLE);

        // Scroll the highlighted item above the player once the layout is done
        ViewTreeObserver.OnGlobalLayoutListener listener =
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removed on its first call, so the scroll adjustment runs once per layout
                        // after the bar appears.
                        mPlayerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Finds the visible row that getView marked highlighted, i.e. the row of
                        // mPlayingRecordId; the index counts visible children, not adapter
                        // positions.
                        int count = mPrivateListView.getChildCount();
                        View view = null;
                        RecordingFileAdapter.ViewHolder holder;
                        int highlightIdx = -1;
                        for (int i = 0; i < count; ++i) {
                            view = mPrivateListView.getChildAt(i);
                            holder = (RecordingFileAdapter.ViewHolder) view.getTag();
                            if (holder.highlighted) {
                                highlightIdx = i;
                                break;
                            }
                        }

                        int[] locationPlayer = SoundRecorderUtils.getLocation(mPlayerLayout);

                        if (highlightIdx >= 0) {
                            view = mPrivateListView.getChildAt(highlightIdx);
                            int[] locationView = SoundRecorderUtils.getLocation(view);

                            // Scrolls by how far the row's index-3 coordinate passes the player's
                            // index-1 coordinate; e.g. 900 against 820 scrolls by 80, so the row
                            // ends above the bar.
                            if (locationView[3] > locationPlayer[1]) {
                                mPrivateListView
                                        .scrollListBy(locationView[3]
                                                - locationPlayer[1]);
                            }
                        }
                    }
                };
        mPlayerLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        mCurrentTimeTextView.setVisibility(View.VISIBLE);
        mTotalTimeTextView.setVisibility(View.VISIBLE);
        // Starts the refresh loop; updateTimerView keeps reposting from here.
        mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);
        // Redraws so the current row shows the pause icon, which updatePlayIcon chooses from
        // mCurrentState.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stops the refresh loop and freezes the bar and both times at the paused position.
     */
    private void updateUiOnPausePlayingState() {
        mHandler.removeCallbacks(mUpdateTimer);

        // The same 0..1000 scale as the running timer; as there, a zero duration leaves the bar
        // unchanged.
        if (mService.getCurrentFileDurationInMillSecond() != 0) {
            mStateProgressBar.setProgress((int) (FACTOR_FOR_SECOND_AND_MINUTE
                    * mService.getCurrentProgressInMillSecond() / mService
                    .getCurrentFileDurationInMillSecond()));
        }

        int currentTime = mService.getCurrentProgressInSecond();
        String currentTimeString = SoundRecorderUtils.getRecordingTime(currentTime);
        mCurrentTimeTextView.setText(currentTimeString);

        long totalTime = mService.getCurrentFileDurationInSecond();
        String totalTimeString = SoundRecorderUtils.getRecordingTime(totalTime);
        mTotalTimeTextView.setText(totalTimeString);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike the stop state, keeps mPlayingRecordId, so the last row stays highlighted.
     */
    private void updateUiOnIDLState() {
        mHandler.removeCallbacks(mUpdateTimer);
        mCurrentTimeTextView.setVisibility(View.INVISIBLE);
        mTotalTimeTextView.setVisibility(View.INVISIBLE);
        mStateProgressBar.setProgress(0);
        mPlayerLayout.setVisibility(View.GONE);
    }

    /**
     * Same as idle, but also clears mPlayingRecordId so no row stays highlighted; updateUi uses
     * this for every state other than 1, 4 and 5.
     */
    private void updateUiOnStopPlayingState() {
        mHandler.removeCallbacks(mUpdateTimer);
        mCurrentTimeTextView.setVisibility(View.INVISIBLE);
        mTotalTimeTextView.setVisibility(View.INVISIBLE);
        mStateProgressBar.setProgress(0);
        mPlayerLayout.setVisibility(View.GONE);
        mPlayingRecordId = -1;
    }

    /**
     * True from drag start to drag end; updateTimerView leaves the bar alone while it is set.
     */
    private boolean mFromTouch;
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mFromTouch = true;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }
            if (null == mService) {
                return;
            }
            // Maps the bar back to milliseconds: progress 250 on a 120,000 ms file seeks to 250 *
            // 120000 / 1000 = 30,000 ms. Only user-made changes seek, so updateTimerView's own
            // setProgress calls do not.
            long currentTime = (progress * mService.getCurrentFileDurationInMillSecond()
                    / FACTOR_FOR_SECOND_AND_MINUTE);
            mService.seek(currentTime);
            updateUi();
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Seeks once more to the final thumb position before clearing mFromTouch, so the
            // refresh loop resumes from where the drag ended.
            if (null != mService) {
                long currentTime = (bar.getProgress() * mService.getCurrentFileDurationInMillSecond()
                        / FACTOR_FOR_SECOND_AND_MINUTE);
                mService.seek(currentTime);
                updateUi();
            }
            mFromTouch = false;
        }
    };

    @Override
    public void onStateChanged(int stateCode) {
        // Cached so getView's updatePlayIcon, RenameTask and the selection callback can check the
        // state without asking the service.
        mCurrentState = stateCode;
        updateUi();
    }

    @Override
    public void onError(int errorCode) {
        // A missing file means the list is stale: it is requeried and the player cleared; other
        // errors only show their message.
        if (errorCode == SoundRecorderService.ERROR_FILE_NOT_FOUND) {
            getRecordFileCursor();
            updateUiOnStopPlayingState();
        }

        ErrorHandle.showErrorInfo(this, errorCode);
    }

    // deletion dialog for ActionMode
    private final DialogInterface.OnClickListener mDeleteDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteItems();
                    dialog.dismiss();
                }
            };

    /**
     * Replaces any delete dialog already shown under the same tag, then asks to confirm deleting
     * everything in mRecordingFiles.
     */
    private void showContextDeleteDialog() {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CONTEXT_DELETE);
        AlertDialogFragment deleteFragment = new AlertDialogFragment.AlertDialogFragmentBuilder()
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.delete_msg)
                .setCancelTitle(R.string.cancel)
                .setDoneTitle(R.string.delete)
                .create();
        deleteFragment.setOnDoneListener(mDeleteDialogListener);
        SoundRecorderUtils.showFragmentDialog(this, deleteFragment, DIALOG_TAG_CONTEXT_DELETE);
    }

    /**
     * Prefills the field with the first target's file name; the second argument is that name's
     * length.
     */
    private void showRenameDialog() {
        mSelectedData = mRecordingFiles.get(0).getFileData();
        mSelectedFile = new File(mSelectedData);
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        AlertDialogFragment.EditDialogFragmentBuilder builder =
                new AlertDialogFragment.EditDialogFragmentBuilder();
        builder.setDefault(SoundRecorderUtils.getFileNameFromPath(mSelectedData),
                SoundRecorderUtils.getFileNameFromPath(mSelectedData).length())
                .setDoneTitle(R.string.save_record).setCancelTitle(R.string.cancel)
                .setTitle(R.string.rename);
        AlertDialogFragment.EditTextDialogFragment renameDialogFragment = builder.create();
        renameDialogFragment.setOnEditTextDoneListener(new RenameDoneListener());
        SoundRecorderUtils.showFragmentDialog(this, renameDialogFragment, DIALOG_TAG_RENAME);
    }

    /**
     * Renames mSelectedFile off the main thread and returns 0 on success or a negative code:
     * checkFileName's own negative result, -4 when the target already exists, or -1 when
     * File.renameTo fails; onPostExecute passes negatives to ErrorHandle.
     */
    private class RenameTask extends AsyncTask<Void, Object, Integer> {

        private String mNewPath;
        private String mOldPath;

        public RenameTask(String newPath, String oldPath) {
            mNewPath = newPath;
            mOldPath = oldPath;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            File newFile = new File(mNewPath);
            // The source is mSelectedFile as it stands when the task runs; mOldPath is used only
            // to update the media database.
            File oldFile = mSelectedFile;
            int ret = SoundRecorderUtils.checkFileName(SoundRecorderUtils.getFileNameFromPath(mNewPath));
            if (ret < 0) {
                return ret;
            } else if (newFile.exists()) {
                return -4;
            } else {
                // Trailing dots are stripped only after the name and existence checks; e.g. typing
                // 'b..' for a file without an extension gives a file named 'b'.
                if (mNewPath.endsWith(".")) {
                    while (mNewPath.endsWith(".")) {
                        mNewPath = mNewPath.substring(0, mNewPath.length() - 1);
                    }
                    newFile = new File(mNewPath);
                }
                // On success the media database entry is moved from the old path to the new one;
                // if renameTo fails nothing is written.
                if (oldFile.renameTo(newFile)) {
                    SoundRecorderUtils.updateNameToMediaDB(getApplicationContext(), mNewPath,
                            mOldPath);
                } else {
                    return -1;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Results arriving while the activity is paused are dropped, including the list
            // reload.
            if (mActivityForeground) {
                if (result < 0) {
                    ErrorHandle.showErrorInfoInToast(getApplicationContext(), result);
                } else {
                    // A playing or paused file may be the renamed one, so playback is stopped
                    // before the list reloads.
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
     * Builds the new path from the old folder, the typed text and the old extension:
     * '/x/Recording/a.amr' renamed to 'b' becomes '/x/Recording/b.amr'. With no dot in the path
     * the extension is empty.
     */
    protected class RenameDoneListener implements
            AlertDialogFragment.EditTextDialogFragment.EditTextDoneListener {
        @Override
        public void onClick(String text) {
            String folder = mSelectedData.substring(0,
                    mSelectedData.lastIndexOf("/") + 1);
            String extention = "";
            if (mSelectedData.contains(".")) {
                extention = mSelectedData.substring(mSelectedData
                        .lastIndexOf("."));
            }
            String newPath = folder + text + extention;
            RenameTask renameTask = new RenameTask(newPath, mSelectedData);
            renameTask.execute();
        }
    }

    /**
     * Tapping the current row hands the tap to the service; tapping another row scrolls it fully
     * into view, looks up its path by media id and starts it. The id argument is the adapter
     * position (see getItemId), so the media id comes from the item instead.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        RecordingFile recordingFile = mAdapter.getItem(position);
        long fileId = recordingFile.getFileId();

        if (mPlayingRecordId == fileId) {
            onClickPlayButton();
        } else {
            int[] locationView = SoundRecorderUtils.getLocation(view);
            int[] locationListView = SoundRecorderUtils.getLocation(mPrivateListView);
            // If the row's index-3 coordinate lies past the list's, the list scrolls by the
            // difference so the whole row is visible.
            if (locationView[3] > locationListView[3]) {
                mPrivateListView.scrollListBy(locationView[3] - locationListView[3]);
            }

            Cursor c = null;
            try {
                c = getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                                MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + "=?",
                        new String[]{String.valueOf(fileId)}, null);

                // A row no longer in the media store is ignored.
                if (c != null && c.moveToFirst()) {
                    String data = c.getString(0);
                    clickItem(fileId, data);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Opens a details dialog for the first target showing its name, its folder and its size; the
     * size text is FormatFileSize's string followed by the exact byte count grouped with #,###, so
     * 1234567 bytes reads 1,234,567.
     */
    private void showDetailsDialog() {
        mSelectedData = mRecordingFiles.get(0).getFileData();
        mSelectedFile = new File(mSelectedData);

        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_DETAIL);

        String name = mSelectedFile.getName();
        // The folder is the path before the last slash, without the slash.
        String location = mSelectedData.substring(0, mSelectedData.lastIndexOf("/"));

        DecimalFormat df = new DecimalFormat("#,###");
        String byteSize = df.format(mSelectedFile.length());
        String size = SoundRecorderUtils.FormatFileSize(getApplicationContext(),
                mSelectedFile.length());
        size = size + " (" + byteSize + " " + getString(R.string.details_bytes) + ")";

        AlertDialogFragment detailFragment = new AlertDialogFragment.AlertDialogFragmentBuilder()
                .setCancelTitle(R.string.ok)
                .setLayout(R.layout.dialog_details)
                .setTitle(R.string.details)
                .create();
        SoundRecorderUtils.showFragmentDialog(this, detailFragment, DIALOG_TAG_DETAIL);
        // Forces the fragment transaction to run now so getDialog() returns views to fill;
        // otherwise the dialog would not exist yet and the fields would stay empty.
        getSupportFragmentManager().executePendingTransactions();

        if (detailFragment.getDialog() != null) {

            TextView nameText = (TextView) detailFragment.getDialog().findViewById(R.id.name_text);
            if (nameText != null) {
                nameText.setText(name);
                nameText.setMovementMethod(ScrollingMovementMethod.getInstance());
            }

            TextView locationText = (TextView) detailFragment.getDialog()
                    .findViewById(R.id.location_text);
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

    /**
     * Sends the targets through a chooser, with ACTION_SEND for one file and ACTION_SEND_MULTIPLE
     * for several.
     */
    private void share() {

        // Shares the checked rows, or the row whose popup menu was used.
        if (mRecordingFiles.size() > 0) {
            ArrayList<Uri> uris = new ArrayList<Uri>();

            Uri uri = null;

            if (mRecordingFiles != null && mRecordingFiles.size() > 0) {

                for (int i = 0; i < mRecordingFiles.size(); i++) {
                    if (PlfUtils.getBoolean(this,
                            "def_recorder_share_with_file_uri")) {
                        uri = Uri
                                .fromFile(new File(mRecordingFiles.get(i)
                                        .getFileData()));
                    } else {
                        uri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                mRecordingFiles.get(i).getFileId());
                    }
                    uris.add(uri);
                }
            }

            boolean multiple = uris.size() > 1;
            String type = "audio/*";
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    type = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            intent.setType(type);
            if (multiple) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            try {
                // Without any app to receive the share, the exception is only printed.
                startActivity(Intent.createChooser(intent, getString(R.string.share_by)));
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Permission is checked on each start, so coming back from the grant screen loads the list
     * once permission exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengApi.onPageStart(this.getLocalClassName());
        UmengApi.onResume(this);

        setTitle(getResources().getString(R.string.private_list));
        mActivityForeground = true;

        // A nonzero recordstate extra in the launching intent overrides the cached state.
        int recordstate = getIntent().getIntExtra("recordstate", 0);
        if (recordstate != 0)
            mCurrentState = recordstate;

        // An idle service (state 1) means nothing is playing, so the bar and highlight are
        // cleared.
        if ((mService != null)
                && mService.getCurrentState() == 1) {
            mCurrentState = mService.getCurrentState();
            updateUiOnStopPlayingState();
        }
        // The private-files entry is shown only in privacy mode with
        // def_recorder_disable_privacy_mode off; mMenu stays null until onCreateOptionsMenu runs,
        // and that method hides the entry.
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
            if (getResources().getBoolean(R.bool.def_recorder_support_landscape)) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any denial, or an empty result from an interrupted request, opens GrantPermissionActivity
     * instead of loading; checking is then enabled again so the next onStart asks anew.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUESTCODE_REQUEST_PERMISSIONS) {
            List<String> deniedPermissions = new ArrayList<String>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            int requestPermissionSize = deniedPermissions.size();
            if (permissions.length == 0 || grantResults.length == 0
                    || requestPermissionSize > 0) {
                Intent intent = new Intent();
                intent.setClass(this, GrantPermissionActivity.class);
                intent.putExtra("key_permission_text",
                        getString(R.string.grant_permission_text_recordinglist_activity));
                startActivityForResult(intent, REQUESTCODE_REQUEST_PERMISSIONS);
            } else {
                allPermissionsAllowed();
            }
            mShouldCheckPermission = true;
        }
    }

    private boolean mShouldCheckPermission = true;

    /**
     * Requests storage write permission when it is missing; the flag is cleared first so onStart
     * does not issue a second request while one is pending.
     */
    private void checkPermission() {
        if (mShouldCheckPermission) {
            List<String> requestPermissions = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            int requestPermissionSize = requestPermissions.size();
            if (requestPermissionSize > 0) {
                String[] permissions = new String[requestPermissionSize];
                for (int i = 0; i < requestPermissionSize; i++) {
                    permissions[i] = requestPermissions.get(i);
                }
                mShouldCheckPermission = false;
                ActivityCompat.requestPermissions(this, permissions,
                        REQUESTCODE_REQUEST_PERMISSIONS);
            } else {
                allPermissionsAllowed();
            }
        }
    }

    /**
     * Loads the list and, when no service is attached yet, starts and binds the service; failure
     * of either finishes the activity. Later calls, with a service already attached, only refresh
     * the player UI.
     */
    private void allPermissionsAllowed() {
        getRecordFileCursor();

        if (mService == null) {
            // The service is started as well as bound so it can outlive the binding, which
            // onDestroy relies on while a recording is in progress.
            if (startService(new Intent(this, SoundRecorderService.class)) == null) {
                finish();
            } else {
                TCTLogUtils.d(TAG, "Service start to be bind");
                if (!bindService(new Intent(this, SoundRecorderService.class),
                        mServiceConnection, Context.BIND_AUTO_CREATE)) {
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

    /**
     * Finishes when a nested private list returns OK, so the whole stack closes together; any
     * other result goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK
                && requestCode == REQUESTCODE_GOTO_PRIVATELIST) {
            finish();
        } else if (requestCode == RESULT_OK
                && requestCode == REQUESTCODE_REQUEST_PERMISSIONS) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Play the current song
     */
    void onClickPlayButton() {
        if (mService != null) {
            mService.playCurrentFile();
        }
    }

    /**
     * Deletes every file in mRecordingFiles through FileTask.
     */
    private void deleteItems() {
        FileTask fileTask = new FileTask();
        fileTask.execute();
    }

    /**
     * Shows a non-cancelable progress dialog, deletes the files on disk and their media rows in
     * the background, then reloads the list.
     */
    private class FileTask extends AsyncTask<Void, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            if (mActivityForeground) {
                DialogFragment newFragment = ProgressDialogFragment
                        .newInstance();
                newFragment.setCancelable(false);
                SoundRecorderUtils.showFragmentDialog(PrivateList.this, newFragment,
                        DIALOG_TAG_PROGRESS);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Blocks observer-triggered reloads while files disappear; getRecordFileCursor clears
            // it again.
            isDeleting = true;
            for (int i = 0; i < mRecordingFiles.size(); i++) {

                mSelectedFile = new File(mRecordingFiles.get(i).getFileData());
                // The result of File.delete is not checked; only the database batch result decides
                // whether an error is shown.
                mSelectedFile.delete();
            }
            return SoundRecorderUtils.batchDeleteFileFromMediaDB(getApplicationContext(),
                    mRecordingFiles);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is hidden even when paused; the error shows only in the
            // foreground, and the list reloads either way.
            SoundRecorderUtils.hideFragmentDialog(PrivateList.this, DIALOG_TAG_PROGRESS);
            if (mActivityForeground) {
                if (!result) {
                    ErrorHandle.showErrorInfo(PrivateList.this, 12);
                }
            }
            getRecordFileCursor();
        }

        @Override
        protected void onCancelled() {
            SoundRecorderUtils.hideFragmentDialog(PrivateList.this, DIALOG_TAG_PROGRESS);
        }
    }

    /**
     * Starts the asynchronous query whose result initData turns into rows: only paths containing
     * /Recording with the private column equal to 1, newest first. It also clears isDeleting,
     * detaches mObserver and drops pending observer runs, so media changes stop causing reloads
     * until the next storage broadcast attaches the observer again.
     */
    private void getRecordFileCursor() {
        isDeleting = false;
        // initData looks up every projected column by name with getColumnIndexOrThrow, so removing
        // one here makes it throw.
        final String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_MODIFIED,
                TCT_IS_PRIVATE};
        //Query database with the constraint that file is in recording folder and private file
        //sort by date added in descending order.
        getQueryHandler().startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Audio.Media.DATA + " LIKE '%/Recording%' AND "
                        + TCT_IS_PRIVATE + " = " + 1, null, MediaStore.Audio.Media.DATE_ADDED + " "
                        + "DESC");
        // Detaching here turns a burst of observer changes into one reload: the first delayed run
        // lands here and removes the others still pending.
        this.getContentResolver().unregisterContentObserver(mObserver);
        mObHandle.removeCallbacks(mObRunnable);

    }

    Handler mObHandle = new Handler();
    /**
     * Delayed reload posted by mObserver; skipped while a deletion is running.
     */
    Runnable mObRunnable = new Runnable() {

        @Override
        public void run() {
            TCTLogUtils.d(TAG, "mObserver changed!DELAY_TIME ---> " +
                    DELAY_TIME);
            if (isDeleting == false) {
                getRecordFileCursor();
            }
        }
    };
    /**
     * Reload delay in milliseconds; replaced by the def_recordinglist_refersh_after_sdcard_mount
     * resource on each change.
     */
    private int DELAY_TIME = 50;

    /**
     * True from the start of FileTask's background work until the next getRecordFileCursor call.
     */
    public boolean isDeleting = false;

    /**
     * Its handler is created with the activity, on the main thread; each change schedules
     * mObRunnable after DELAY_TIME.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            DELAY_TIME = PrivateList.this.getApplicationContext().getResources().getInteger(R.integer
                    .def_recordinglist_refersh_after_sdcard_mount);
            mObHandle.postDelayed(mObRunnable, DELAY_TIME);
        }
    };

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so tasks that finish from now on stop showing dialogs.
        mActivityForeground = false;
        super.onPause();
        UmengApi.onPageEnd(this.getLocalClassName());
        UmengApi.onPause(this);
    }

    @Override
    public void onBackPressed() {
        TCTLogUtils.d(TAG, "onBackPressed");
        // The service gets the first chance to consume Back by closing its player; the activity
        // closes only when it declines.
        if (mService == null || !mService.closePlayerState()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mSDCardMountEventReceiver);
        getContentResolver().unregisterContentObserver(mObserver);
        mObHandle.removeCallbacks(mObRunnable);

        if (mService != null) {
            TCTLogUtils.d(TAG, "Service start to be unbind");

            // Keep the service running while it is recording
            if (mService.getCurrentState() == 2
                    || mService.getCurrentState() == 3) {
                // Only unbinding leaves the started service running to finish the recording.
                unbindService(mServiceConnection);
            } else {
                // Otherwise playback is reset and the service is both unbound and stopped, since
                // it was also started.
                mService.reset();
                unbindService(mServiceConnection);
                stopService(new Intent(this, SoundRecorderService.class));
            }
            mService = null;
        } else if (mServiceBound) {
            // Bound, but the connection has not arrived yet or was lost: the binding is released.
            unbindService(mServiceConnection);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Up behaves like Back but always finishes, even when the service consumed the event
            // by closing its player.
            case android.R.id.home:
                if (mService == null || !mService.closePlayerState()) {
                    super.onBackPressed();
                }
                finish();
                handled = true;
                break;
            case R.id.private_files:
                if (mService != null) {
                    mService.closePlayerState();
                }
                // Opens another private list; if it returns OK this one finishes too (see
                // onActivityResult).
                Intent intent = new Intent(this, PrivateList.class);
                startActivityForResult(intent, REQUESTCODE_GOTO_PRIVATELIST);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Last service state seen; starts at 1, which updateUi treats as idle.
     */
    private int mCurrentState = 1;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder class, so the service must run in
            // this process.
            mService = ((SoundRecorderService.SoundRecorderBinder) service)
                    .getService();
            TCTLogUtils.d(TAG, "Service has been connected");
            initWhenHaveService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; mServiceBound stays true, so onDestroy still unbinds.
            mService = null;
            TCTLogUtils.d(TAG, "Service has been disconnected");
        }
    };

    private Menu mMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = new MenuInflater(getApplicationContext());
        menuInflater.inflate(R.menu.private_menu, menu);
        mMenu = menu;
        TCTLogUtils.d(TAG, "onCreateOptionsMenu isInPrivacyMode===>" + mTctPrivacyModeHelper.isInPrivacyMode());
        // Hidden on creation; onResume decides the entry's visibility on later resumes, once mMenu
        // is set.
        mMenu.findItem(R.id.private_files).setVisible(false);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * Rebuilds mAllRecordingFiles from the cursor and clears the selection; the adapter holds this
     * same list object, so notifyDataSetChanged is enough after the first load. An open action
     * mode is ended because checked positions may no longer match the rows. A null cursor leaves
     * both lists empty without touching the adapter.
     */
    private void initData(Cursor cursor) {
        mAllRecordingFiles.clear();
        mRecordingFiles.clear();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mRecordingFile = new RecordingFile();
                mRecordingFile.setFileData(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                mRecordingFile.setFileId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore
                        .Audio.Media._ID)));
                mRecordingFile.setLastModifyTime(cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)));
                mRecordingFile.setDuration(cursor.getInt(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                boolean isPrivate = false;
                int isPrivate_value = cursor.getInt(cursor
                        .getColumnIndexOrThrow(TCT_IS_PRIVATE));
                // Any value other than 1 counts as public.
                if (isPrivate_value == 1) {
                    isPrivate = true;
                }
                mRecordingFile.setPrivate(isPrivate);
                mAllRecordingFiles.add(mRecordingFile);
            }

            // Created on the first result rather than in onCreate, which leaves the empty view
            // showing until then.
            if (mAdapter == null) {
                mAdapter = new RecordingFileAdapter(this, mAllRecordingFiles);
                mPrivateListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            if (mMultiModeCallback.actionMode != null) {
                mMultiModeCallback.actionMode.invalidate();
                mMultiModeCallback.actionMode.finish();
            }
            cursor.close();
        }
    }

    /**
     * Binds RecordingFile rows to navigation_adapter views and reads shared activity state:
     * mPlayingRecordId for the highlight, mCurrentState for the play icon, and mRecordingFiles for
     * the checkbox states.
     */
    private class RecordingFileAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<RecordingFile> mAllRecordFiles = null;
        private LayoutInflater inflater;
        private boolean itemMultiCheckable = false;

        private class ViewHolder {
            /**
             * Set by getView on the row of the playing file and searched by
             * updateUiOnPlayingState.
             */
            boolean highlighted;
            CheckBox ckChecked;
            ImageView imgIcon;
            ImageView imgMore;
            TextView txtName;
            TextView txtDate;
            TextView txtDuration;
        }

        public RecordingFileAdapter(Context context,
                                    ArrayList<RecordingFile> allRecordFiles) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            // A null list becomes a private empty list that later refills of mAllRecordingFiles
            // would not reach.
            mAllRecordFiles = allRecordFiles == null ? new ArrayList<RecordingFile>()
                    : allRecordFiles;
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
            // Positions serve as ids, so onItemClick takes the media id from the item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View view = convertView;

            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.navigation_adapter, null);

                holder.imgIcon = (ImageView) view.findViewById(R.id.record_file_icon);
                holder.imgMore = (ImageView) view.findViewById(R.id.record_file_more);
                holder.txtName = (TextView) view.findViewById(R.id.record_file_name);
                holder.txtDate = (TextView) view.findViewById(R.id.record_file_date);
                holder.txtDuration = (TextView) view.findViewById(R.id.record_file_duration);
                holder.ckChecked = (CheckBox) view.findViewById(R.id.record_file_checked);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Also overwrites the activity's mRecordingFile, which setMode reads later.
            mRecordingFile = mAllRecordFiles.get(position);

            final long id = mRecordingFile.getFileId();
            final String data = mRecordingFile.getFileData();
            final boolean isPrivate = mRecordingFile.isPrivate();

            if (mPlayingRecordId == id) {
                holder.highlighted = true;
                updatePlayIcon(holder.imgIcon);
            } else {
                holder.highlighted = false;
                TCTLogUtils.d(TAG, "bindView  isInPrivacyMode===>" + mTctPrivacyModeHelper.isInPrivacyMode());
                // Outside privacy mode every row except the current one shows the plain play icon.
                if (mTctPrivacyModeHelper.isInPrivacyMode()) {
                    if (isPrivate) {
                        holder.imgIcon.setImageResource(R.drawable.icon_private);
                    } else {
                        holder.imgIcon.setImageResource(R.drawable.icon_play);
                    }
                } else {
                    holder.imgIcon.setImageResource(R.drawable.icon_play);
                }
            }

            if (itemMultiCheckable) {
                holder.ckChecked.setVisibility(View.VISIBLE);
                holder.imgMore.setVisibility(View.GONE);
                // Checkbox state follows mRecordingFiles rather than the ListView's own check
                // states.
                if (mRecordingFiles.contains(mRecordingFile)) {
                    holder.ckChecked.setChecked(true);
                } else {
                    holder.ckChecked.setChecked(false);
                }
            } else {
                holder.ckChecked.setVisibility(View.GONE);
                holder.imgMore.setVisibility(View.VISIBLE);
            }

            // A new listener on each bind captures this row's id, path and flag, so recycled views
            // act on the row now shown.
            holder.imgMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickItemMore(v, data, id, isPrivate);
                }
            });

            holder.txtName.setText(SoundRecorderUtils
                    .getFileNameFromPath(data));

            long time = mRecordingFile.getLastModifyTime();
            // DATE_MODIFIED is in seconds; multiplying by 1000 gives the milliseconds Date
            // expects, e.g. 100 s becomes 100,000 ms.
            Date date = new Date(FACTOR_FOR_SECOND_AND_MINUTE * time);
            String lastModifiedDate;
            // A Russian locale gets a fixed dd.MM.yyyy pattern; other locales use the system's
            // short date format.
            if ("ru".equals(getResources().getConfiguration().locale.getLanguage())) {
                lastModifiedDate = new SimpleDateFormat("dd.MM.yyyy").format(date);
            } else {
                lastModifiedDate = DateFormat.getDateFormat(mContext).format(date);
            }
            holder.txtDate.setText(lastModifiedDate);

            int duration = mRecordingFile.getDuration();

            // Durations under one second are shown as one second, e.g. 400 ms is treated as 1000
            // ms before suitableTime.
            if (duration < ONE_SECOND) {
                duration = ONE_SECOND;
            }
            String durationStr = SoundRecorderUtils
                    .getRecordingTime(SoundRecorderUtils.suitableTime(duration)
                            / FACTOR_FOR_SECOND_AND_MINUTE);
            holder.txtDuration.setText(durationStr);
            return view;
        }

        public void setItemMultiCheckable(boolean itemMultiCheckable) {
            this.itemMultiCheckable = itemMultiCheckable;

        }

        private void updatePlayIcon(ImageView image) {
            // The pause icon appears only in state 4; any other state, including paused, shows the
            // play icon.
            if (mCurrentState == 4) {
                image.setImageResource(R.drawable.icon_pause_item);
            } else {
                image.setImageResource(R.drawable.icon_play1);
            }
        }

        /**
         * Adds every row not yet selected, so an earlier partial selection is kept without
         * duplicates.
         */
        public void checkAll() {
            for (int i = 0; i < mPrivateListView.getCount(); i++) {
                if (!mRecordingFiles.contains(mAllRecordingFiles.get(i))) {
                    mRecordingFiles.add(mAllRecordingFiles.get(i));
                }
            }
        }

        public void unCheckAll() {
            mRecordingFiles = new ArrayList<RecordingFile>();
        }
    }

    /**
     * Created in onCreate; initData uses it to end an open action mode after each reload.
     */
    private MultiModeCallback mMultiModeCallback;

    private class MultiModeCallback implements
            AbsListView.MultiChoiceModeListener {

        private TextView mSelectedCount;
        private View mMultiSelectActionBarView;
        /**
         * Public so initData can end the mode; set when the mode is created and on each action
         * click.
         */
        public ActionMode actionMode;
        private Menu menu;
        private boolean allCheckedMode;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            // Stop playback when entering selection
            if (mCurrentState == 4
                    || mCurrentState == 5) {
                mPlayingRecordId = -1;
                mService.stopPlay();
                mService.reset();
            }

            // Mirrors the ListView's checks into mRecordingFiles by position, skipping duplicates
            // so that select-all followed by the per-row callbacks adds each file once.
            if (checked) {
                if (!mRecordingFiles.contains(mAllRecordingFiles.get(position))) {
                    mRecordingFiles.add(mAllRecordingFiles.get(position));
                }
            } else {
                allCheckedMode = false;
                if (mRecordingFiles.contains(mAllRecordingFiles.get(position))) {
                    mRecordingFiles.remove(mAllRecordingFiles.get(position));
                }
            }
            mAdapter.notifyDataSetChanged();
            updateSeletedCount();
            mode.invalidate();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept from the start, so a reload (initData) can close the mode before any item is used.
            actionMode = mode;
            mode.getMenuInflater().inflate(R.menu.menu_selectall, menu);
            this.menu = menu;
            allCheckedMode = false;
            mAdapter.setItemMultiCheckable(true);

            mAdapter.notifyDataSetChanged();
            // The custom title view holding the count is inflated once and reused by later modes.
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(PrivateList.this).inflate(
                        R.layout.list_multi_select_actionbar, null);
                mSelectedCount = (TextView) mMultiSelectActionBarView
                        .findViewById(R.id.selected_conv_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because items are shown and hidden in updateSeletedCount instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            actionMode = mode;
            switch (item.getItemId()) {
                case R.id.action_rename:
                    showRenameDialog();
                    break;
                case R.id.delete:
                case R.id.action_delete:
                    showContextDeleteDialog();
                    break;
                case R.id.share:
                case R.id.action_share:
                    share();
                    break;
                case R.id.action_details:
                    showDetailsDialog();
                    break;
                case R.id.action_selectall:
                    // toggle between select all and deselect all by the current title
                    String title = menu.findItem(R.id.action_selectall).getTitle().toString();
                    if (title.equals(getString(R.string.select_all))) {
                        selectAll();
                    } else {
                        deSelectAll();
                    }
                    break;
                case R.id.action_set_as_public:
                    setMode();
                    break;
                case R.id.action_set_as_ringtone:
                    showSetRingtoneDialog();
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Fills mRecordingFiles first, then checks each row; the per-row callbacks find the files
         * already present.
         */
        private void selectAll() {
            mPrivateListView.clearChoices();
            mAdapter.checkAll();
            allCheckedMode = true;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mPrivateListView.setItemChecked(i, true);
            }
            menu.findItem(R.id.action_selectall).setTitle(R.string.deselect_all);

        }

        /**
         * Empties the selection and unchecks every row, then sets the toggle title back to select
         * all.
         */
        private void deSelectAll() {
            mPrivateListView.clearChoices();
            mAdapter.unCheckAll();
            allCheckedMode = false;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mPrivateListView.setItemChecked(i, false);
            }
            menu.findItem(R.id.action_selectall).setTitle(R.string.select_all);
        }

        /**
         * On leaving selection the checkboxes hide, the selection empties and rows redraw with
         * their more buttons.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.setItemMultiCheckable(false);
            mRecordingFiles = new ArrayList<RecordingFile>();
            mAdapter.notifyDataSetChanged();
            allCheckedMode = false;
            mAdapter.unCheckAll();
        }

        /**
         * Menu visibility follows the ListView's checked count: one item enables rename and
         * details, more than one hides them, and none hides every action and blanks the count;
         * set-as-ringtone is hidden in every case. The toggle reads deselect all only when every
         * row is checked, e.g. 5 of 5.
         */
        public void updateSeletedCount() {
            final int checkedCount = mPrivateListView.getCheckedItemCount();
            if (checkedCount > 0) {
                mSelectedCount.setText(String.valueOf(checkedCount));

                menu.findItem(R.id.action_share).setVisible(true);
                menu.findItem(R.id.action_delete).setVisible(true);
                menu.findItem(R.id.action_set_as_public).setVisible(true);
                menu.findItem(R.id.action_set_as_public).setTitle
                        (getResources().getString(R.string.set_public));

                if (checkedCount == 1) {
                    menu.findItem(R.id.action_rename).setVisible(true);
                    menu.findItem(R.id.action_set_as_ringtone).setVisible(false);
                    menu.findItem(R.id.action_details).setVisible(true);
                } else {
                    menu.findItem(R.id.action_rename).setVisible(false);
                    menu.findItem(R.id.action_set_as_ringtone).setVisible(false);
                    menu.findItem(R.id.action_details).setVisible(false);
                }

                if (checkedCount == mAllRecordingFiles.size()) {
                    menu.findItem(R.id.action_selectall).setTitle(R.string.deselect_all);
                } else {
                    menu.findItem(R.id.action_selectall).setTitle(R.string.select_all);
                }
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
     * Sets the private flag of every target in one call and reloads, after which files made public
     * drop out of this list. The new flag is the negation of mRecordingFile's, and since the query
     * admits only rows whose flag is 1, that value is false.
     */
    private void setMode() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < mRecordingFiles.size(); i++) {
            list.add(mRecordingFiles.get(i).getFileData());
        }
        mTctPrivacyModeHelper.setFilePrivateFlag(getPackageName(), list, !mRecordingFile.isPrivate());
        getRecordFileCursor();
    }

}
