/*
 * Lets the user name and save the recording held by SoundRecorderService, or cancel. Binding in
 * onCreate leads to onServiceConnected, which discards recordings shorter than 2000 ms; otherwise
 * it pauses the recording and fills the edit field with the file name stripped of its extensions.
 * An input filter caps the name's length in UTF-8 bytes, and a text watcher disables saving for
 * empty names or names with reserved characters. Saving builds the new path, refuses one that
 * already exists, and runs RenameTask, whose onPostExecute stops the recording and saves it under
 * that path.
 */
package com.ralsalia.soundrecorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class OperationActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "OperationActivity";
    private String mOldFilePath;
    private Button mBtnSave;

    private EditText mEditName;
    /**
     * Stays null until binding completes; the delayed save checks it before renaming.
     */
    private SoundRecorderService mService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((SoundRecorderService.SoundRecorderBinder) service).getService();
            // A recording under two seconds is stopped and discarded instead of saved, and the
            // screen closes without showing the name.
            if (mService.getCurrentProgressInMillSecond() < 2000) {
                mService.stopRecord();
                mService.discardRecord();
                SoundRecorderUtils.showTextToast(OperationActivity.this,
                        getString(R.string.save_failed_due_to_short_time));
                OperationActivity.this.finish();
            } else {
                mOldFilePath = mService.getCurrentFilePath();
                if (!TextUtils.isEmpty(mOldFilePath)) {
                    // Pausing rather than stopping keeps the recording open, so RenameTask can
                    // stop and save it later.
                    mService.pauseRecord();

                    // Example: "/x/Rec01.amr.tmp" gives "Rec01.amr.tmp", then the ".tmp" step
                    // gives "Rec01.amr", and the last cut gives "Rec01".
                    String filename = mOldFilePath.substring(mOldFilePath.lastIndexOf(File.separator) + 1, mOldFilePath.length());
                    if (filename.endsWith(".tmp")) {
                        filename = filename.substring(0, filename.lastIndexOf(".tmp"));
                    }
                    filename = filename.substring(0, filename.lastIndexOf("."));
                    mEditName.setText(filename);
                    // Places the cursor after the suggested name.
                    mEditName.setSelection(filename.length());
                } else {
                    TCTLogUtils.e(TAG, "Null file path when click save button on mini app.");
                    OperationActivity.this.finish();
                }
            }

        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);
        mEditName = (EditText) findViewById(R.id.edit_text);
        setEditTextFilter(mEditName, SoundRecorderUtils.FILENAME_MAX_LENGTH);
        setTextChangedCallback(mEditName);
        // The service reference arrives later in onServiceConnected; until then the edit field
        // stays empty.
        bindService(new Intent(this, SoundRecorderService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        try {
            if (this.getResources().getBoolean(R.bool.def_recorder_support_landscape)) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void setScreenOrientation(int orientation) throws RemoteException {
        setRequestedOrientation(orientation);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
    }

    @Override
    public void onClick(View v) {
        // Hide the soft keyboard when the input filled content dialog is dismissed.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
        }

        switch (v.getId()) {
            case R.id.btn_cancel:
                // Finishing is posted to run 400 ms later instead of inside the click.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 400);
                break;
            case R.id.btn_save:
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If binding has not completed, nothing is renamed and the screen simply
                        // finishes.
                        if (mService != null) {
                            TCTLogUtils.d(TAG, "OperationActivity.Rename:" + mOldFilePath);
                            String newFileName = mEditName.getText().toString();
                            // Rebuilds the path from the old directory, the typed name and the
                            // old path's extension, after an optional ".tmp" suffix; for
                            // "/x/Rec01.amr.tmp" or "/x/Rec01.amr" with name "A" this gives "/x/A.amr".
                            String saveDirectoryString = mOldFilePath.substring(0, mOldFilePath.lastIndexOf("/") + 1);
                            String extentionString = mOldFilePath.endsWith(".tmp") ? mOldFilePath.substring(0, mOldFilePath.lastIndexOf(".")) : mOldFilePath;
                            extentionString = extentionString.substring(extentionString.lastIndexOf("."));
                            String newPath = saveDirectoryString + newFileName + extentionString;
                            // An existing target shows error code -4 and returns before finish(),
                            // so the screen stays open for another name.
                            if ((new File(newPath)).exists()) {
                                // if there is already a file with the same
                                // path, donot save
                                ErrorHandle.showErrorInfoInToast(getApplicationContext(), -4);
                                return;
                            }
                            // The second argument is the old path without its last extension, for
                            // example "/x/Rec01.amr" for "/x/Rec01.amr.tmp".
                            RenameTask renameTask = new RenameTask(newPath, mOldFilePath.substring(0, mOldFilePath.lastIndexOf(".")), newFileName);
                            renameTask.execute();
                        }
                        // The screen finishes right after the task starts, so the task's result
                        // arrives after this call.
                        finish();
                    }
                }, 200);
                break;
            default:
                break;
        }
    }

    /**
     * Length is counted in UTF-8 bytes, not characters: the bytes of the text that is kept plus
     * the bytes of the input must not exceed maxLength.
     */
    private void setEditTextFilter(final EditText edit, final int maxLength) {
        InputFilter maxLengthFilter = new InputFilter.LengthFilter(maxLength) {
            private static final int VIBRATOR_TIME = 100;
            boolean mHasToasted = false;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int oldStringBytesLen = 0;
                int newStringBytesLen = 0;
                // The range dstart..dend is replaced by the input, so it is not counted.
                String editContent = new StringBuilder(dest).delete(dstart, dend).toString();

                try {
                    // Example with maxLength 10: kept text of 8 bytes plus a 3-byte character
                    // gives 11, so that input is rejected.
                    oldStringBytesLen = editContent.getBytes("UTF-8").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Falls back to counting chars if the encoding lookup fails.
                    oldStringBytesLen = editContent.length();
                }

                if (null != source) {
                    String newString = source.toString();
                    try {
                        newStringBytesLen = newString.getBytes("UTF-8").length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        newStringBytesLen = newString.length();
                    }
                }

                // Returning the empty string drops the input entirely; rejected input also causes
                // a vibration and a toast.
                CharSequence filter = "";
                if (null != source && source.length() > 0 && oldStringBytesLen + newStringBytesLen > maxLength) {
                    Vibrator vibrator = (Vibrator) OperationActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                    boolean hasVibrator = vibrator.hasVibrator();
                    if (hasVibrator) {
                        // The pattern waits 100 ms, vibrates for 100 ms, and the -1 means it does
                        // not repeat.
                        vibrator.vibrate(new long[]{VIBRATOR_TIME, VIBRATOR_TIME}, -1);
                    }

                    SoundRecorderUtils.showTextToast(OperationActivity.this,
                            getString(R.string.file_name_too_long));
                    Log.w(TAG, "input out of range,hasVibrator:" + hasVibrator);
                } else {
                    // The hidden-file warning appears at most once for each filter instance, and
                    // only for input starting with '.' at the start of the field.
                    if (null != source && source.length() > 0 && !mHasToasted) {
                        if (dstart == 0 && '.' == source.charAt(0)) {
                            Toast.makeText(OperationActivity.this, R.string.create_hidden_file, Toast.LENGTH_SHORT).show();
                            mHasToasted = true;
                        }
                    }
                    // A UTF-8 byte count is never below the char count, so input that passes the
                    // byte check also fits LengthFilter's character limit.
                    filter = super.filter(source, start, end, dest, dstart, dend);
                }
                return filter;
            }
        };

        edit.setFilters(new InputFilter[]{maxLengthFilter});
    }

    /**
     * check the content of the input rename file name if rename button is not
     * clickable,must input a name if has invalid char display warning prompt
     */
    private void setTextChangedCallback(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The condition reduces to "no character from / \ : * ? \" < > |", which an empty
                // string also meets; empty text disables saving, and any other text enables it.
                if ((s.toString().length() > 0) && !(s.toString().matches(".*[/\\\\:*?\"<>|].*"))
                        || (s.length() <= 0) || !(s.toString().matches(".*[/\\\\:*?\"<>|].*"))) {
                    if (TextUtils.isEmpty(s.toString())) {
                        mBtnSave.setEnabled(false);
                    } else {
                        mBtnSave.setEnabled(true);
                    }
                } else {
                    // Reaching this branch means a reserved character is present, so the toast is
                    // shown and saving is blocked.
                    SoundRecorderUtils.showTextToast(OperationActivity.this,
                            getString(R.string.invalid_char_prompt));
                    mBtnSave.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * doInBackground only validates the name. The stop-and-save on the service runs on the UI
     * thread in onPostExecute.
     */
    private class RenameTask extends AsyncTask<Void, Object, Integer> {

        private String mmNewPath;
        private String mmOldPath;
        private String mmNewFileName;

        public RenameTask(String newPath, String oldPath, String newFileName) {
            mmNewPath = newPath;
            mmOldPath = oldPath;
            mmNewFileName = newFileName;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A negative code from the name check goes unchanged to onPostExecute, which shows it
            // as a toast.
            Integer res = SoundRecorderUtils.checkFileName(SoundRecorderUtils.getFileNameFromPath(mmNewPath));

            if (res < 0) {
                return res;
            } else {
                if (mmNewPath.endsWith(".")) { // rename to new_filename....
                    // Strips every trailing dot; for example, "/x/A.." becomes "/x/A".
                    while (mmNewPath.endsWith(".")) {
                        mmNewPath = mmNewPath.substring(0, mmNewPath.length() - 1);
                    }
                }
                // Any non-negative check result is turned into 1, which onPostExecute reads as
                // permission to save.
                res = 1;
            }

            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            int errorCode = 0;
            // A positive result means the name passed the check: the recording is stopped and
            // saved. Negative codes from the check or -1 for a failed save are shown as toasts,
            // and a refused name leaves the recording paused.
            if (result > 0) {
                mService.stopRecord();
                if (mService.saveRecord(true, new File(mmNewPath))) {
                    errorCode = 0;
                } else {
                    errorCode = -1;
                }
            } else {
                errorCode = result;
            }
            // Success shows nothing here; only negative codes produce a toast.
            if (errorCode < 0) {
                ErrorHandle.showErrorInfoInToast(getApplicationContext(), errorCode);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Page tracking starts here and is closed in onPause under the same local class name.
        UmengApi.onPageStart(this.getLocalClassName());
        UmengApi.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        UmengApi.onPageEnd(this.getLocalClassName());
        UmengApi.onPause(this);
    }

}
