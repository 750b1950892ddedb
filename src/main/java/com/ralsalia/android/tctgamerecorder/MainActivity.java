/*
 * Acts as the launch entry point that decides whether the recording service may start. onCreate
 * reads the open-app extra and calls startAPP. startAPP checks the permissions in
 * PermissionUtil.IntegrantPermissions under request code 3, and startRecorder then sends the user
 * to the guide on first run, to the overlay-permission screen, or starts RecordService. If any
 * permission is denied, onRequestPermissionsResult shows an access screen whose buttons either
 * exit or call jumpToSettings, which tries a custom permission screen before the standard
 * app-details page.
 */
package com.ralsalia.android.tctgamerecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.android.tctgamerecorder.guide.GuideActivity;
import com.ralsalia.android.tctgamerecorder.service.RecordService;
import com.ralsalia.android.tctgamerecorder.util.PermissionUtil;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Names of permissions denied in request-code-3 callbacks; created on the first denial and
     * only appended to, never read or cleared here.
     */
    private List<String> deniedPermissions;

    /**
     * Extra key and action for the custom permission screen that jumpToSettings tries first.
     */
    public static final String PACKAGE_NAME = "android.intent.extra.tct.PACKAGE_NAME";
    public static final String MANAGE_PERMISSIONS = "android.intent.action.tct.MANAGE_PERMISSIONS";
    /**
     * Request code passed to startActivityForResult on both branches of jumpToSettings.
     */
    public static final int JUMPTOSETTINGFORSTORAGE = 17;
    /**
     * Value of the key_open_app extra that marks a quick-launch start.
     */
    public static final String QUICK_LAUNCH = "quicklaunch";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() != null) {
            // A present, non-empty extra means a trigger app started this activity; only
            // QUICK_LAUNCH goes on, and only with the shortcut setting on. Any other non-empty
            // value leaves startAPP uncalled.
            if(getIntent().getStringExtra(getString(R.string.key_open_app)) != null &&
                    !getIntent().getStringExtra(getString(R.string.key_open_app)).equals("")) {
                // start from the trigger app.
                if(getIntent().getStringExtra(getString(R.string.key_open_app)).equals(QUICK_LAUNCH)) {
                    // started by quick launch, then check if shoutcut button enabled
                    boolean enable = SettingsUtil.isShortcutEnabled(this);
                    Log.i("ViewMe_Rec", "APP -> started by QUICKSTART: " + enable) ;
                    if(!enable) {
                        // go out
                        finish();
                        return ;
                    }
                    startAPP();
                }
            } else {
                // started without the open-app extra
                startAPP();
            }

        }
        return ;
    }

    private void startAPP() {
        Log.e("ViewMe_Rec", "MainActivity on create, check and request permission.");
        // Request code 3 must match the one tested in onRequestPermissionsResult; while the answer
        // is pending, the grant-permission layout is shown.
        boolean ok = PermissionUtil.checkAndRequestPermissionsIsDone(this, PermissionUtil.IntegrantPermissions,
                3);
        if (ok) {
            startRecorder() ;
        } else {
            setContentView(R.layout.activity_grant_permission);
        }
    }

    /**
     * Finishes the activity on every branch, so the guide, the system overlay screen or the
     * service carries on without it.
     */
    private void startRecorder() {
        Log.e("ViewMe_Rec", "MainActivty -> on create -> permission granted, directly start service");
        // launche guide activity in the first time running
        if(SettingsUtil.isFirstTimeRun(MainActivity.this)) {
            Intent guideIntent = new Intent(MainActivity.this, GuideActivity.class);
            startActivity(guideIntent);
            Log.e("ViewMe_Rec", "MainActivty -> first run, go to guide activity");
        } else {
            // check overlay permission
            if(!Settings.canDrawOverlays(MainActivity.this)) {
                Log.e("ViewMe_Rec", "MainActivty -> on create -> canDrawOverlays is " + Settings.canDrawOverlays(MainActivity.this));
                Intent perIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                perIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(perIntent);
            } else {
                Log.i("ViewMe_Rec", "MainActivty -> AllPermission Granted, start service");
                Intent serIntent = new Intent(MainActivity.this, RecordService.class);
                startService(serIntent);
            }

        }
        finish();
        return ;
    }
    private void jumpToSettings() {
        boolean goToDetailSetting = false;
        // If no activity handles the custom action, startActivityForResult throws, and the flag
        // switches to the standard details page addressed by "package:" plus this app's package
        // name.
        try {
            Intent intent = new Intent(MANAGE_PERMISSIONS);
            intent.putExtra(PACKAGE_NAME,getPackageName());
            startActivityForResult(intent, JUMPTOSETTINGFORSTORAGE);
        } catch (Exception e) {
            goToDetailSetting = true;
            Log.e("ViewMe_Rec", "Can not jump to application permission directly.");
        }
        if(goToDetailSetting) {
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivityForResult(intent,MainActivity.JUMPTOSETTINGFORSTORAGE);
            Log.e("ViewMe_Rec", "jump to detail settings.");
        }
        finish();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("ViewMe_Rec", "onRequestPermissionsResult-> requestCode:" + requestCode);
        // An empty grantResults (cancelled request) counts as not granted and shows the access
        // screen.
        if (requestCode == 3) {
            boolean allPermissionGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] ==  PackageManager.PERMISSION_DENIED) {
                    if(deniedPermissions == null) {
                        deniedPermissions = new ArrayList<String>();
                    }
                    allPermissionGranted = false;
                    // Records a name only when the names array is long enough for index i.
                    if (i < permissions.length) {
                        deniedPermissions.add(permissions[i]);
                    }
                }
            }
            // Every result must be granted and the array non-empty; for example, results {GRANTED,
            // DENIED} add the second name and show the access screen.
            if(allPermissionGranted) {
                startRecorder();
            } else {
                setContentView(R.layout.activity_grant_access);
                TextView exit = (TextView) findViewById(R.id.id_exit);
                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                TextView intent2Setting = (TextView) findViewById(R.id.id_settings);
                intent2Setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToSettings();
                    }
                });
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ViewMe_Rec", "MainActivity onDestroy");
    }
}
