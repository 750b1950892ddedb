/*
 * Starts MainActivity with create only and checks where it sends the user. It goes to the guide on
 * the first run, then the overlay permission screen while drawing over other apps is off, then
 * RecordService, with the screen finishing at each step the test checks. It also covers the
 * permission request and its refusal, and the quick-launch extra with the shortcut setting off.
 * State lives in preferences set through SettingsUtil and in the overlay flag of ShadowSettings,
 * and the first test changes these in order between starts.
 */
package com.ralsalia.android.tctgamerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ralsalia.android.tctgamerecorder.guide.GuideActivity;
import com.ralsalia.android.tctgamerecorder.service.RecordService;
import com.ralsalia.android.tctgamerecorder.util.PermissionUtil;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** The screen recorder's entry: permissions, first run, overlay permission, quick launch. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // Only create runs, so the checks see what onCreate starts.
        return Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @Test
    public void grantedOpensGuideOnFirstRunThenOverlayScreenThenService() {
        // With every permission in the list granted, no request is made and the start goes on to
        // routing.
        shadowOf(app).grantPermissions(PermissionUtil.IntegrantPermissions);
        MainActivity a = start();
        assertEquals(GuideActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Clearing the first-run flag makes the next start skip the guide.
        SettingsUtil.setFirstTimeRun(app, false);
        ShadowSettings.setCanDrawOverlays(false);
        a = start();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        a = start();
        assertEquals(RecordService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedPermissionShowsGrantAccessWhoseSettingsOpensPermissionManager() {
        MainActivity a = start();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the first permission
        // is denied, and that is enough to keep the screen open.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        a.onRequestPermissionsResult(3, request.requestedPermissions, results);
        assertFalse(a.isFinishing());

        a.findViewById(R.id.id_settings).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The settings button opens the permission manager for this package and finishes the
        // screen.
        assertEquals(MainActivity.MANAGE_PERMISSIONS, next.getAction());
        assertEquals(app.getPackageName(), next.getStringExtra(MainActivity.PACKAGE_NAME));
        assertTrue(a.isFinishing());
    }

    @Test
    public void quickLaunchIsRefusedWhenTheShortcutIsOff() {
        SettingsUtil.setEnableShortcut(app, false);
        // QUICK_LAUNCH under the key_open_app extra, with the shortcut off, finishes at once and
        // never asks for permissions.
        Intent quick = new Intent(app, MainActivity.class)
                .putExtra(app.getString(R.string.key_open_app), MainActivity.QUICK_LAUNCH);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, quick).create().get();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getLastRequestedPermission());
    }
}
