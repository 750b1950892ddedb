/*
 * Plays back one recording held by SoundRecorderService, draws its waveform and marks on a
 * TimeLine, and lets the user add marks and rename, delete, share, inspect or set the file as a
 * ringtone. onCreate binds the service, and onServiceConnected fills in the RecordingFile, the
 * total time and the saved marks, then starts MaxAmplitudeParser, whose listener appends samples
 * to raw_wave. Between onStart and onStop a repeating runnable on mHandler hands raw_wave, the
 * mark times and the service's progress to the time line and refreshes the timer text. The marks
 * live in the MarkAdapter's JSON array, which onPause and the rename flow write back into the
 * service's current file.
 */
package com.ralsalia.soundrecorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalia.soundrecorder.adapter.MarkAdapter;
import com.ralsalia.soundrecorder.fireBaseUtil.FirebaseApi;
import com.ralsalia.soundrecorder.helper.ExtraDataHelper;
import com.ralsalia.soundrecorder.meetingrecorder.meetingview.TimeLine;
import com.ralsalia.soundrecorder.mibeFeatures.MaxAmplitudeParser;
import com.ralsalia.soundrecorder.model.RecordingFile;
import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;
import com.ralsalia.soundrecorder.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordPlayActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = RecordPlayActivity.class.getSimpleName();
	private static final int MSG_SET_TIME = 0;

	/**
	 * Created while the activity is built on the main thread, so it drives the refresh loop on the
	 * UI thread; onStart posts to it and onStop removes the loop from it.
	 */
	private final Handler mHandler = new Handler();

	private TextView mTotalTime,mCurrentPlayTime,mRecordbtntext;
	private TimeLine mTimeLine;	
	/**
	 * Columns read from MediaStore; built in onCreate because it depends on whether the
	 * private-flag column exists.
	 */
	private String[] PROJECTION;

	private File mSelectedFile;
	private String mSelectedData;
	private Menu mMenu;
	private RecordingFile mRecordingFile;
	private SoundRecorderService mService;
	private boolean mRunFromLauncher = true;
	private MarkAdapter mMarkAdapter;
	private ListView mMarkListView;
	private ImageView mRecordButton;
	private Button mEditTextButton;
	private String mDoWhat;
	/**
	 * Playback position, in ms, of the last accepted mark; 0 means no mark yet in this run, which
	 * lets the next click through the one-second gate at once.
	 */
	private long lastTimeInMillSecond = 0;
	
	private float mTime;
	private float mAmplitude;
	/**
	 * Waveform samples, one map per sample; a copy-on-write list can be handed to the time line
	 * and iterated while new samples are appended, without a ConcurrentModificationException.
	 */
	private List<Map<String, Float>> raw_wave = new CopyOnWriteArrayList<>();

	private int mCurrentState = 1;

	private static final String DIALOG_TAG_CONTEXT_DELETE = "dialog_tag_context_delete";
	private static final String DIALOG_TAG_RENAME = "dialog_tag_rename";
	/**
	 * Handles only MSG_SET_TIME, passing arg1 and arg2 to the time line; returning false for any
	 * other code lets the Handler's own handleMessage run.
	 */
	private Handler mSetTimeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean handled = true;
			switch (msg.what) {
				case MSG_SET_TIME:
					mTimeLine.setTime(msg.arg1, msg.arg2);
					break;
				default:
					handled = false;
			}
			return handled;
		}
	});

	/**
	 * Receives each parsed sample from MaxAmplitudeParser, keeps the latest time and formatted
	 * amplitude in mTime and mAmplitude, and appends them to raw_wave.
	 */
	private MaxAmplitudeParser.OnParseListener listener = new MaxAmplitudeParser.OnParseListener() {
		@Override
		public void onParse(long time, int amplitude) {
			mTime = time;
			mAmplitude = Utils.formatMaxAmplitude(amplitude);
			addAmplitude(mAmplitude,mTime);
		}

		@Override
		public void onFinish() {
		}
	};

	/**
	 * Stores one sample as a map with the keys "amplitude" and "time", the form in which raw_wave
	 * is passed to TimeLine.setData.
	 */
	public void addAmplitude(float amplitude, float time){
		Map<String , Float> map = new HashMap<>();
		map.put("amplitude",amplitude);
		map.put("time",time);
		raw_wave.add(map);
	}
	/** Pushes the wave data and mark times to the time line every 50 ms. */
	private final Runnable mAddAmplitudeRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop re-posts itself until onStop, and draws only while the service is bound, so
			// it picks the service up whenever onServiceConnected arrives.
			if(mService != null) {
				ArrayList<Long> markList = getMarkTimeList();
				mTimeLine.setMarkTimes(markList);
				mTimeLine.setData(raw_wave, mService.getCurrentProgressInMillSecond());
				mUpdateTimer.run();
			}
			mHandler.postDelayed(this, Utils.UPDATE_TIMER_VIRE_POST_DELAYED);
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("RecordPlayActivity111", "activity----onServiceConnected");
			// From here on the refresh loop starts drawing, because it checks mService on every
			// run.
			mService = ((SoundRecorderService.SoundRecorderBinder) service).getService();

			// Needs the service for its MediaStore lookup, so the file is resolved only now, and
			// only when the launching intent carried no RecordingFile.
			initRecordingFileFromService();
			setTotalTimeView();
			String path=mService.getCurrentFilePath();
			// Saved marks replace the adapter's array only when the file holds a non-empty array;
			// otherwise the adapter keeps the marks it already has.
			if(ExtraDataHelper.readJSONArray(path)!=null&&ExtraDataHelper.readJSONArray(path).length()>0) {
				mMarkAdapter.ja_markInfo = ExtraDataHelper.readJSONArray(path);
				mMarkAdapter.notifyDataSetChanged();
			}
			// Samples arrive through the listener and build up raw_wave, which the refresh loop
			// keeps passing to the time line.
			MaxAmplitudeParser.parse(path,100 ,listener);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes the refresh loop skip drawing until the service is
			// bound again.
			mService = null;
		}


	};
	private boolean mHasPrivate = false;
	private final Runnable mUpdateTimer = new Runnable() {
		@Override
		public void run() {
			updateTimerView();
		}
	};

	/**
	 * Counter and visibility flag for the blinking timer shown while playback is paused.
	 */
	private int twinkle = 0;
	private boolean timeShown = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record_play_activity);

		// Only asks for the private-flag column when it exists, so the query never names a column
		// the provider lacks.
		mHasPrivate = SoundRecorderUtils.checkColumExist(this, "tct_is_private");
		if (mHasPrivate) {
			PROJECTION = new String[] { "_id", "_data",
					"duration", "date_modified",
					"tct_is_private" };
		} else {
			PROJECTION = new String[] { "_id", "_data",
					"duration", "date_modified" };
		}

		mTimeLine = (TimeLine) findViewById(R.id.timeLine);
		mTimeLine.setType(TimeLine.PLAYING);

		initView();

		// Binding is asynchronous: mService stays null until onServiceConnected, and every use of
		// the service in this class checks for null or runs after that callback.
		final Intent bindIntent = new Intent(RecordPlayActivity.this, SoundRecorderService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// When the caller passes the recording, the title and file come from it and
		// initRecordingFileFromService later leaves them alone.
		mRecordingFile = (RecordingFile) getIntent().getSerializableExtra("recordingFile");
		if (mRecordingFile != null) {
			mSelectedData = mRecordingFile.getFileData();
			mSelectedFile = new File(mSelectedData);
			setTitle(SoundRecorderUtils.getFileNameFromPath(mSelectedData));
		}
	}


	/**
	 * Looks up the MediaStore row whose _data equals the service's current path and copies id,
	 * path, modification time, duration and private flag into a new RecordingFile; the cursor is
	 * closed in finally even when reading a column throws.
	 */
	private void initRecordingFileFromService() {
		Cursor cursor = null;
		try {
			if (mRecordingFile == null && mService != null) {
				cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
						"_data=?",
						new String[]{ mService.getCurrentFilePath() }, null);
				// Only the first matching row is used; when no row matches, the screen finishes,
				// since rename, delete and details all need the file.
				if (cursor != null && cursor.moveToNext()) {
					mRecordingFile = new RecordingFile();
					mRecordingFile.setFileData(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
					mRecordingFile.setFileId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
					mRecordingFile.setLastModifyTime(cursor.getLong(cursor.getColumnIndexOrThrow("date_modified")));
					mRecordingFile.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
					boolean isPrivate = false;
					if (mHasPrivate) {
						// A stored value of 1 means private; any other value, or a provider
						// without the column, gives false.
						isPrivate = cursor.getInt(cursor.getColumnIndexOrThrow("tct_is_private")) == 1;
					}
					mRecordingFile.setPrivate(isPrivate);
					mSelectedData = mRecordingFile.getFileData();
					mSelectedFile = new File(mSelectedData);
					setTitle(SoundRecorderUtils.getFileNameFromPath(mSelectedData));
				} else {
					finish();
				}
			}
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding here pairs with the bind in onCreate; the parser is paused so it stops
		// delivering samples after the screen goes away.
		setResult(Activity.RESULT_OK);
		super.onDestroy();
		MaxAmplitudeParser.pause();
		unbindService(mServiceConnection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		  // Starts the refresh loop; it keeps re-posting itself until onStop removes it.
		  mHandler.post(mAddAmplitudeRunnable);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removing the callback stops the loop while the screen is hidden, so no UI work runs in
		// the background.
		mHandler.removeCallbacks(mAddAmplitudeRunnable);
	}

	private void initView(){
		mTotalTime = (TextView) findViewById(R.id.total_time_view);
		mRecordbtntext = (TextView) findViewById(R.id.record_btn_text);
		mCurrentPlayTime = (TextView) findViewById(R.id.play_timer_view);
		mRecordButton = (ImageView) findViewById(R.id.stopButton);
		mRecordButton.setOnClickListener(this);
		mMarkListView = (ListView) findViewById(R.id.lv_mark);
		mMarkAdapter = new MarkAdapter(this);
		if(mService != null) {
			mMarkAdapter.ja_markInfo=ExtraDataHelper.readJSONArray(mService.getCurrentFilePath());
			Log.d(TAG, mMarkAdapter.ja_markInfo.toString());
		}
		mMarkListView.setAdapter(mMarkAdapter);

		mEditTextButton = (Button) findViewById(R.id.editTextButton);
		mEditTextButton.setOnClickListener(this);
	}
	/**
	 * Duration in whole seconds from the service, formatted by getRecordingTime; only called once
	 * the service is bound.
	 */
	private void setTotalTimeView() {
		int time = (int) mService.getCurrentFileDurationInSecond();
		String timerString = SoundRecorderUtils.getRecordingTime(time);
		mTotalTime.setText(timerString);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = new MenuInflater(getApplicationContext());
		menuInflater.inflate(R.menu.menu_play, menu);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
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
			case R.id.set_ringtone:
				showSetRingtoneDialog();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}
	@Override
	public void onClick(View view){
		switch (view.getId()) {
			case R.id.stopButton: {
				onClickRecordButton();
				break;
			}
			case R.id.editTextButton: {
				Log.d("editTextButton","in");
				onclickEditTextButton();
				break;
			}

		}
	}
	// Service states: 4 = playing, 5 = paused, 6 = stopped.
	void onclickEditTextButton(){
		if ("record".equals(mDoWhat) && !mRunFromLauncher
				&& mService.getCurrentState() == 4){
			return;
		}
		// Accepts a mark only if at least 1000 ms of playback passed since the last one, or none
		// was taken yet: last mark at 12,300 ms and progress now 13,100 ms gives 800, so the click
		// is ignored.
		if (mService != null && (mService.getCurrentProgressInMillSecond()-lastTimeInMillSecond>=1000|| lastTimeInMillSecond==0)) {
			// Marks are taken only while playing (4) or paused (5); while stopped (6) the click
			// does nothing.
			if(mService.getCurrentState() == 4 || mService.getCurrentState() == 5) {
				// When paused, the position cannot move, so the button is disabled after this mark
				// until playback restarts.
				if(mService.getCurrentState() == 5){
					mEditTextButton.setEnabled(false);
					mEditTextButton.setBackgroundResource(R.drawable.icon_list_mark_disabled);
				}
				// The gate is moved forward before the JSON is edited, so even a click that adds
				// no entry starts a new one-second wait.
				lastTimeInMillSecond=mService.getCurrentProgressInMillSecond();
				int time = mService.getCurrentProgressInSecond();
				String timerString = SoundRecorderUtils.getRecordingTime(time);
				ArrayList<String> arrayList = new ArrayList<>();
				try {
					// Marks are stored as formatted time strings under "mark_time", at
					// whole-second resolution.
					if(mMarkAdapter.ja_markInfo.length()==0){
						JSONObject jo=new JSONObject();
						jo.put("mark_time",timerString);
						mMarkAdapter.ja_markInfo.put(jo);
						mMarkAdapter.notifyDataSetChanged();
					}
					else if(mMarkAdapter.ja_markInfo.length() > 0) {
						// Every branch below adds with put, which appends at the end of the array,
						// so entries stay in the order they were made; if no branch matches,
						// nothing is added.
						for (int i = 0; i < mMarkAdapter.ja_markInfo.length(); i++) {
							JSONObject jo_now = mMarkAdapter.ja_markInfo.getJSONObject(i);
							// An existing entry with the same text causes another entry with that
							// text to be appended and the search to stop.
							if (timerString.equals(jo_now.getString("mark_time"))) {
								JSONObject jo = new JSONObject();
								jo.put("mark_time", timerString);
								mMarkAdapter.ja_markInfo.put(jo);
								mMarkAdapter.notifyDataSetChanged();
								return;
							}
							// Entries other than the first and last are compared with the entry
							// before them.
							if (i != 0 && i != mMarkAdapter.ja_markInfo.length() - 1) {
								JSONObject jo_pre = mMarkAdapter.ja_markInfo.getJSONObject(i - 1);
								long timeTemp_now = time;
								long timeTemp_pre = SoundRecorderUtils.timeToSecond(jo_pre.getString("mark_time"));
								long timeTemp_next = SoundRecorderUtils.timeToSecond(jo_now.getString("mark_time"));
								if (timeTemp_now > timeTemp_pre && timeTemp_pre < timeTemp_next) {
									JSONObject jo_insert = new JSONObject();
									jo_insert.put("mark_time", timerString);
									mMarkAdapter.ja_markInfo.put(jo_insert);
									mMarkAdapter.notifyDataSetChanged();
									return;
								}
							} else {
								// First and last entries are compared with the current second
								// directly: with one mark at 10 s, a click at 5 s matches the
								// first test and one at 15 s the second, so either is appended.
								JSONObject jo_head = mMarkAdapter.ja_markInfo.getJSONObject(i);
								long timeTemp_now = time;
								long timeTemp_head = SoundRecorderUtils.timeToSecond(jo_head.getString("mark_time"));
								if (timeTemp_now < timeTemp_head) {
									JSONObject jo_insert = new JSONObject();
									jo_insert.put("mark_time", timerString);
									mMarkAdapter.ja_markInfo.put(jo_insert);
									mMarkAdapter.notifyDataSetChanged();
									return;
								}
								long timeTemp_end = SoundRecorderUtils.timeToSecond(jo_now.getString("mark_time"));
								if (timeTemp_now > timeTemp_end) {
									JSONObject jo_insert = new JSONObject();
									jo_insert.put("mark_time", timerString);
									mMarkAdapter.ja_markInfo.put(jo_insert);
									mMarkAdapter.notifyDataSetChanged();
									return;
								}
							}
						}
					}
				} catch (JSONException jsonE) {
					Log.d(TAG, "timerString JSONException");
				}
			}
		}
	}
	/**
	 * Toggles playback: playing (4) pauses, while paused (5) or stopped (6) asks the service to
	 * play its current file again.
	 */
	void onClickRecordButton(){
		if(mService!=null) {
			if (mService.getCurrentState() == 4) {
					mRecordButton.setBackgroundResource(R.drawable.pause_button_style);
					mService.pausePlay();
					mRecordbtntext.setText(R.string.notes_pause);
			} else if ((mService.getCurrentState() == 5)
					|| (mService.getCurrentState() == 6)) {
				// From a stop the mark gate is reset, so the first mark of the new run is not held
				// back by the old position.
				if(mService.getCurrentState() == 6){
					lastTimeInMillSecond=0;
				}
				mRecordbtntext.setText(R.string.notes_start);
				// The mark button disabled by a paused mark or by the stopped state is enabled
				// again here.
				mEditTextButton.setEnabled(true);
				mEditTextButton.setBackgroundResource(R.drawable.mark_button_style);
				mRecordButton.setBackgroundResource(R.drawable.record_button_style);
				mService.playFile(mService.getCurrentFilePath());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume resets the mark gate; the marks stay in the adapter.
		lastTimeInMillSecond=0;
	}

	/**
	 * Runs on every refresh tick once the service is bound; sets the timer colour by state and
	 * shows the current position.
	 */
	private void updateTimerView() {
		if(mService!=null) {
			if (mService.getCurrentState() == 6) {
				mCurrentPlayTime.setTextColor(getResources().getColor(R.color.timeColor_waiting));
				mEditTextButton.setBackgroundResource(R.drawable.icon_list_mark_disabled);
				mEditTextButton.setEnabled(false);
			} else if (mService.getCurrentState() == 5) {
				// While paused, visibility flips on every tenth tick: ticks 0, 10, 20 switch
				// between hidden and shown, giving a blink.
				if (twinkle % 10 == 0) {
					if (true == timeShown) {
						mCurrentPlayTime.setTextColor(Color.TRANSPARENT);
						timeShown = false;
					} else {
						mCurrentPlayTime.setTextColor(getResources().getColor(R.color.timeColor_waiting));
						timeShown = true;
					}
				}
				twinkle++;
			} else {
				mCurrentPlayTime.setTextColor(getResources().getColor(R.color.timerColor));
			}
			int time = mService.getCurrentProgressInSecond();
			String timerString = SoundRecorderUtils.getRecordingTime(time);
			mCurrentPlayTime.setText(timerString);
			// A low-storage warning is shown only while playing, and then on every tick the
			// service reports low storage.
			if ((mService.getCurrentState() == 4) && (mService.isStorageLower())) {
				SoundRecorderUtils.showTextToast(this, getString(R.string.storage_low));
			}
		}
	}
	/**
	 * Turns the "mark_time" strings into milliseconds for the time line; an entry that fails JSON
	 * parsing is skipped and the others are still returned.
	 */
	ArrayList getMarkTimeList() {
		ArrayList<Long> markTimesList = new ArrayList<>();
		for (int i = 0; i < mMarkAdapter.ja_markInfo.length(); i++) {
			try {
				String timeString = mMarkAdapter.ja_markInfo.getJSONObject(i).getString("mark_time");
				long duration = SoundRecorderUtils.timeToMillSecond(timeString);
				markTimesList.add(duration);
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return markTimesList;
	}

	private void share() {
		File file = new File(mService.getCurrentFilePath());
		// From Android N a file Uri may not leave the app, so the FileProvider's Uri is sent.
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
		String type = "audio/";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// The chooser's target gets read access to the content Uri through this flag.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.share_by)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	private void showDetailsDialog() {
		// Hiding any dialog with the same tag first keeps one details dialog on screen.
		SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_DETAIL);
		String name = mSelectedFile.getName();
		// The folder is everything before the last "/": "/sdcard/rec/a.amr" gives "/sdcard/rec".
		String location = mSelectedData.substring(0, mSelectedData.lastIndexOf("/"));
		DecimalFormat df = new DecimalFormat("#,###");
		// The "#,###" pattern groups the exact byte count, 1234567 becoming "1,234,567", shown in
		// parentheses after the readable size.
		String byteSize = df.format(mSelectedFile.length());
		String size = SoundRecorderUtils.FormatFileSize(getApplicationContext(), mSelectedFile.length());
		size += " (" + byteSize + " " + getString(R.string.details_bytes) + ")";
		AlertDialogFragment detailsDialog = new AlertDialogFragment.AlertDialogFragmentBuilder()
				.setCancelTitle(R.string.ok)
				.setLayout(R.layout.dialog_details)
				.setTitle(R.string.details)
				.create();
		SoundRecorderUtils.showFragmentDialog(this, detailsDialog, DIALOG_TAG_DETAIL);
		// Forces the fragment to create its dialog now, so getDialog() can return it and its text
		// views can be filled; the null checks cover the case where it still does not exist.
		getSupportFragmentManager().executePendingTransactions();
		if (detailsDialog.getDialog() != null) {
			TextView nameText = ((TextView) detailsDialog.getDialog().findViewById(R.id.name_text));
			if (nameText != null) {
				nameText.setText(name);
				nameText.setMovementMethod(ScrollingMovementMethod.getInstance());
			}
			TextView locationText = ((TextView) detailsDialog.getDialog().findViewById(R.id.location_text));
			if (locationText != null) {
				locationText.setText(location);
				locationText.setMovementMethod(ScrollingMovementMethod.getInstance());
			}
			TextView formatText = ((TextView) detailsDialog.getDialog().findViewById(R.id.size_text));
			if (formatText != null) {
				formatText.setText(size);
				formatText.setMovementMethod(ScrollingMovementMethod.getInstance());
			}
		}
	}

	private static final String DIALOG_TAG_DETAIL = "dialog_tag_detail";
	private void showContextDeleteDialog() {
		SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CONTEXT_DELETE);
		AlertDialogFragment deleteDialogFragment = new AlertDialogFragment.AlertDialogFragmentBuilder()
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.delete_msg)
				.setCancelTitle(R.string.cancel)
				.setDoneTitle(R.string.delete)
				.create();
		deleteDialogFragment.setOnDoneListener(mDeleteDialogListener);
		SoundRecorderUtils.showFragmentDialog(this,deleteDialogFragment ,DIALOG_TAG_CONTEXT_DELETE);
	}

	/**
	 * Confirming removes the file and its media entry, then closes this screen, since there is
	 * nothing left to play.
	 */
	private final DialogInterface.OnClickListener mDeleteDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			deleteItems();
			dialog.dismiss();
			finish();
		}
	};

	/**
	 * The file on disk goes first, then its MediaStore row via mRecordingFile.
	 */
	private void deleteItems() {
		mSelectedFile.delete();
		SoundRecorderUtils.batchDeleteFileFromMediaDB(getApplicationContext(), mRecordingFile);
	}


	private void showRenameDialog() {
		SoundRecorderUtils.hideFragmentDialog(this,DIALOG_TAG_RENAME);
		AlertDialogFragment.EditDialogFragmentBuilder builder = new AlertDialogFragment.EditDialogFragmentBuilder();
		// The edit field starts with the current file name, and the name's length is passed along
		// with it.
		builder.setDefault(SoundRecorderUtils.getFileNameFromPath(mSelectedData),SoundRecorderUtils.getFileNameFromPath(mSelectedData).length())
				.setDoneTitle(R.string.save_record)
				.setCancelTitle(R.string.cancel)
				.setTitle(R.string.rename);
		AlertDialogFragment.EditTextDialogFragment renameDialogFragment = builder.create();
		renameDialogFragment.setOnEditTextDoneListener(new RenameDoneListener());
		SoundRecorderUtils.showFragmentDialog(this, renameDialogFragment,DIALOG_TAG_RENAME);
	}

	private void showSetRingtoneDialog(){
		// On M and later, without permission to write system settings, the settings screen for
		// this app is opened; in that case the dialog below is not shown, so the user has to
		// choose the menu item again after granting.
		if(Recorder.getSDKVersionNumber()>=Build.VERSION_CODES.M) {
			// M mode need grant permission TR_WRITE_SETTING
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& !Settings.System.canWrite(this)) {
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS,
						Uri.parse("package:" + getPackageName()));
				TCTLogUtils.d(TAG , "TR_WRITE_SETTING package is ---> " + getPackageName());
				startActivity(intent);
			}
		}
		String[] singlecarditems =getApplicationContext().getResources().getStringArray(R.array.singlemode);

		// Checked state for the three choices; the positive button reads this array directly and
		// the multi-choice listener does nothing.
		boolean[] selected = { false, false, false };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.set_as_ringtone);
		builder.setCancelable(false);
		builder.setMultiChoiceItems(singlecarditems, selected,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
					}
				});
		// The dialog is not cancelable, so only the back key handled here, or a button, can close
		// it.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						TCTLogUtils.d(TAG,"Dismiss showSetRingtoneDialog");
						dialog.dismiss();
						return true;
				}
				return false;
			}
		});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String selection = "_data=?";
						Cursor cursor = null;
						try {
							// Each checked item runs its own query. The previous cursor is closed
							// before the next query, and the last one in finally.
							for (int i = 0; i < selected.length; i++) {
								if (selected[i] == true) {
									String location = mSelectedData
											.toString();
									Uri uri = fileUri(location);
									ContentValues cv = new ContentValues();
									if (null != cursor) {
										cursor.close();
									}
									cursor = getApplicationContext()
											.getContentResolver().query(
													uri,
													null,
													selection,
													new String[] { location },
													null);

									// The row is found by its exact path in the internal or
									// external audio table chosen by fileUri; with no row, that
									// choice is skipped.
									if (cursor.moveToFirst()
											&& cursor.getCount() > 0) {
										// The first column is read as the row id and parsed with
										// Long.valueOf; a NumberFormatException there is caught
										// outside the loop.
										String _id = cursor.getString(0);
										Uri newUri = ContentUris
												.withAppendedId(uri,
														Long.valueOf(_id));
										// Index 0 sets the phone ringtone, 1 the alarm and 2 the
										// notification sound: each marks the row with the matching
										// flag and makes the row's Uri the system default of that
										// type.
										if (i == 0) {
											UmengApi.onEvent("soundrecorder_set_as_phone_ringtone_num");
											FirebaseApi.recordCountNumForFB("soundrecorder_set_as_phone_ringtone_num");
											cv.put(MediaStore.Audio.Media.IS_RINGTONE,true);
											getContentResolver().update(uri,cv,selection,new String[] { location });
											RingtoneManager.setActualDefaultRingtoneUri(
													getApplicationContext(),
													RingtoneManager.TYPE_RINGTONE,
													newUri);

										} else if (i == 1) {
											UmengApi.onEvent("soundrecorder_set_as_clock_ringtone_num");
											FirebaseApi.recordCountNumForFB("soundrecorder_set_as_clock_ringtone_num");
											cv.put(MediaStore.Audio.Media.IS_ALARM,true);
											getContentResolver().update(uri,cv,selection,new String[] { location });
											RingtoneManager.setActualDefaultRingtoneUri(
													getApplicationContext(),
													RingtoneManager.TYPE_ALARM,
													newUri);
										} else if (i == 2) {
											UmengApi.onEvent("soundrecorder_set_as_notification_ringtone_num");
											FirebaseApi.recordCountNumForFB("soundrecorder_set_as_notification_ringtone_num");
											cv.put(MediaStore.Audio.Media.IS_NOTIFICATION,true);
											getContentResolver().update(uri,cv,selection,new String[] { location });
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
							if (null != cursor) {
								cursor.close();
							}
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Shown directly below M; on M and later, only once writing settings is allowed.
		if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& Settings.System.canWrite(this)) {
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Paths under "/system/media" use the internal audio table, any other path the external one:
	 * "/system/media/audio/x.ogg" maps to INTERNAL_CONTENT_URI.
	 */
	public Uri fileUri(String filepath) {
		Uri uri = null;
		boolean isinternal = filepath.startsWith("/system/media");
		if (isinternal) {
			uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		} else {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		return uri;
	}
	private void savefile(){

		// Marks are written into the service's current file each time the screen pauses, unless
		// that file has been deleted or renamed.
		if (mService != null && new File(mService.getCurrentFilePath()).exists()) {
			ExtraDataHelper.writeJSONArray(mService.getCurrentFilePath(),mMarkAdapter.ja_markInfo);
		}
	}

	protected class RenameDoneListener implements AlertDialogFragment.EditTextDialogFragment.EditTextDoneListener {
		@Override
		public void onClick(String string) {
			// The new path keeps the folder and the extension from the last ".":
			// "/sdcard/rec/a.amr" with "b" typed becomes "/sdcard/rec/b.amr"; a path with no "."
			// gets no extension.
			String newPath = mSelectedData.substring(0,
					mSelectedData.lastIndexOf("/") + 1);
			String extension = "";
			if (mSelectedData.contains(".")) {
				extension = mSelectedData.substring(mSelectedData.lastIndexOf("."));
			}
			newPath += string + extension;
			// The marks go into the file before it is renamed.
			savefile();
			RenameTask renameTask = new RenameTask(newPath, mSelectedData);
			renameTask.execute();
		}
	}

	/**
	 * Renames the selected file off the UI thread and returns 0 on success or a negative code that
	 * onPostExecute shows as an error toast.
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
			Integer result = 0;
			File newFile = new File(mNewPath);
			File oldFile = mSelectedFile;
			// A negative code from the name check is returned unchanged, and the file is left as
			// it is.
			int ret = SoundRecorderUtils.checkFileName(SoundRecorderUtils.getFileNameFromPath(mNewPath));
			if (ret < 0) {
				result = ret;
			} else if (newFile.exists()) { // a file with the new name already exists
				result = -4;
			} else {
				// Trailing dots are stripped from the whole path: "/sdcard/rec/b.." becomes
				// "/sdcard/rec/b".
				if (mNewPath.endsWith(".")) {
					while (mNewPath.endsWith(".")) {
						mNewPath = mNewPath.substring(0, mNewPath.length() - 1);
					}
					newFile = new File(mNewPath);
				}
				// The media database is updated only after the file itself has been renamed; a
				// failed rename returns -1.
				if (oldFile.renameTo(newFile)) {
					SoundRecorderUtils.updateNameToMediaDB(getApplicationContext(), mNewPath, mOldPath);
				} else {
					result = -1;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result < 0) {
				ErrorHandle.showErrorInfoInToast(getApplicationContext(), result);
			} else {
				if (mCurrentState == 4) {
				} else if (mCurrentState == 5) {
				}
			}
			// The screen closes after every rename attempt, successful or not.
			finish();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Marks added on this screen are saved each time it goes to the background.
		savefile();
	}

}
