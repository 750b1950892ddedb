/*
 * Shows a permission explanation passed in the launching intent and offers two ways out: exit or
 * open the permission settings. The result starts as RESULT_CANCELED, and only the back key or the
 * exit button turns it into RESULT_OK, so the caller can tell an explicit exit from leaving
 * through settings or the home key. The text survives recreation through onSaveInstanceState, and
 * tablet builds re-inflate the layout on configuration changes. Orientation is chosen from
 * resource flags in onCreate and again in onResume.
 */
package com.ralsalia.soundrecorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.soundrecorder.umengUtil.UmengApi;
import com.ralsalia.soundrecorder.utils.PlfUtils;

public class GrantPermissionActivity extends AppCompatActivity {
    public static final String KEY_PERMISSION_TEXT = "key_permission_text";
    private String mPermissionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This default is the result whenever the screen closes through onUserLeaveHint or
        // gotoSettings; only exitAPP replaces it.
        setResult(Activity.RESULT_CANCELED);

        // On recreation the saved copy is used instead of reading the intent extra again.
        if (null == savedInstanceState ){
            mPermissionText = getIntent().getStringExtra(KEY_PERMISSION_TEXT);
        }else{
            mPermissionText = savedInstanceState.getString(KEY_PERMISSION_TEXT);
        }
        if(PlfUtils.getBoolean(this, "def_recorder_for_tablet")) {
            setContentView(R.layout.activity_grant_permission_tablet);
        } else {
            setContentView(R.layout.activity_grant_permission);
        }
        TextView txtContent = (TextView) findViewById(R.id.textview_content);
        txtContent.setText(mPermissionText);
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

    @Override
    protected void onResume(){
        super.onResume();
        UmengApi.onPageStart(getLocalClassName());
        UmengApi.onResume(this);
        // Unlike onCreate, phone builds are forced to portrait here even when the landscape flag
        // is set; only tablet builds honour that flag.
        try {
            if(PlfUtils.getBoolean(this, "def_recorder_for_tablet")) {
                if (this.getResources().getBoolean(R.bool.def_recorder_support_landscape)) {
                    setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        UmengApi.onPageEnd(this.getLocalClassName());
        UmengApi.onPause(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating the layout replaces the views, so the permission text is set again on the
        // new TextView.
        if(PlfUtils.getBoolean(this, "def_recorder_for_tablet")) {
            setContentView(R.layout.activity_grant_permission_tablet);
            ((TextView) findViewById(R.id.textview_content)).setText(mPermissionText);
        }
    }

    private void setScreenOrientation(int orientation) throws RemoteException {
        setRequestedOrientation(orientation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Storing the text here lets onCreate restore it without the intent.
        outState.putString(KEY_PERMISSION_TEXT, mPermissionText);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving with the home key closes the screen, with the result still RESULT_CANCELED.
        finish();
    }

    @Override
    public void onBackPressed() {
        exitAPP();
    }

    public void onButtonClick(View v){
        // Only btn_exit and btn_settings act; any other view ID is ignored.
        switch (v.getId())
        {
            case R.id.btn_exit:
                exitAPP();
                break;
            case R.id.btn_settings:
                gotoSettings();
                break;
            default:
                break;
        }
    }

    private void exitAPP(){
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void gotoSettings(){
        try {
            // A vendor permission-management action is tried first, with the package name as an
            // extra. If no activity handles it, the standard app-details settings screen for this
            // package opens instead. The finally block closes this screen either way, leaving the
            // canceled result.
            Intent intent = new Intent("android.intent.action.tct.MANAGE_PERMISSIONS");
            intent.putExtra("android.intent.extra.tct.PACKAGE_NAME", this.getPackageName());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }finally{
            finish();
        }
    }


}
