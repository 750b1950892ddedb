/*
 * Tests the recordings list screen against a media store that the Recordings helper fills with
 * b.amr, the newer and shorter recording, and a.amr, which carries one saved mark. Rows are built
 * by calling the list adapter's getView directly, row menus are driven through the latest
 * PopupMenu's click listener, and confirmation dialogs are found as DialogFragments by tag.
 * Several action tests check the result in three places: the file on disk, its media store columns
 * and the visible rows. The private list screen and multi-select mode are tested with the
 * tct_privacy_mode setting turned on.
 */
package com.ralsalia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsalia.soundrecorder.helper.ExtraDataHelper;
import com.ralsalia.soundrecorder.model.RecordingFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;

/** The recordings list: rows from the media store and each row action's result. */
@RunWith(RobolectricTestRunner.class)
public class RecordingFileListTest {
    private Recordings rec;
    /**
     * Media store ids of a.amr and b.amr, used to read back their columns.
     */
    private long idA, idB;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run at once on the calling thread, so a looper idle is enough to finish the
        // list's rename and delete work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rec = new Recordings();
        idA = rec.add("a.amr", 2048, 65000, 1_700_000_000L);
        // b.amr is newer by 100000 s and lasts 400 ms, so it sorts first.
        idB = rec.add("b.amr", 100, 400, 1_700_100_000L);
        // Only a.amr gets a mark, and that decides which row shows the mark icon.
        ExtraDataHelper.writeJSONArray(rec.file("a.amr").getPath(),
                new JSONArray().put(new JSONObject().put("mark_time", "00:00:03")));
    }

    private RecordingFileList start() {
        RecordingFileList a = Robolectric.buildActivity(RecordingFileList.class).setup().get();
        Recordings.idle();
        return a;
    }

    private static ListView list(RecordingFileList a) {
        return a.findViewById(R.id.recording_file_list_view);
    }

    /**
     * Calls getView directly; passing an earlier row as the convert view checks how a recycled row
     * is reset.
     */
    private static View row(RecordingFileList a, int position, View convert) {
        ListView lv = list(a);
        return lv.getAdapter().getView(position, convert, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the row's "more" popup and picks an item. */
    private static void menu(RecordingFileList a, int position, int itemId) {
        row(a, position, null).findViewById(R.id.record_file_more).performClick();
        // The more button shows a popup, and its click listener is then called directly with the
        // chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        Recordings.idle();
    }

    /**
     * Each dialog is held by a DialogFragment found by its tag, and the dialog inside is a
     * framework AlertDialog.
     */
    private static android.app.AlertDialog dialog(RecordingFileList a, String tag) {
        return (android.app.AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void rename(RecordingFileList a, int position, String name) {
        menu(a, position, R.id.action_rename);
        android.app.AlertDialog d = dialog(a, "dialog_tag_rename");
        ((EditText) d.findViewById(android.R.id.edit)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Recordings.idle();
    }

    @Test
    public void listShowsRecordingsNewestFirstWithMarkIconOnlyOnMarkedRows() throws Exception {
        RecordingFileList a = start();
        // opening the list with nothing to play shows no error
        assertNull(a.getSupportFragmentManager().findFragmentByTag(ErrorHandle.ERROR_DIALOG_TAG));
        assertEquals(2, list(a).getAdapter().getCount());
        View b = row(a, 0, null);
        assertEquals("b", text(b, R.id.record_file_name));
        // A 400 ms duration is shown as 00:00:01.
        assertEquals("00:00:01", text(b, R.id.record_file_duration));
        // The date column holds seconds: 1_700_100_000 becomes 1_700_100_000_000 ms, formatted
        // with the device's date format.
        assertEquals(DateFormat.getDateFormat(a).format(new Date(1_700_100_000_000L)),
                text(b, R.id.record_file_date));
        assertEquals(View.GONE, b.findViewById(R.id.mark_icon).getVisibility());
        View aRow = row(a, 1, null);
        assertEquals("a", text(aRow, R.id.record_file_name));
        // 65000 ms is 1 minute and 5 seconds.
        assertEquals("00:01:05", text(aRow, R.id.record_file_duration));
        assertEquals(View.VISIBLE, aRow.findViewById(R.id.mark_icon).getVisibility());
        // a recycled row of a marked file shows no icon for an unmarked one
        assertEquals(View.GONE, row(a, 0, aRow).findViewById(R.id.mark_icon).getVisibility());
        // a new recording in the media store shows up on its own
        rec.add("c.amr", 10, 2000, 1_700_200_000L);
        // The new row appears within half a second of looper time without restarting the screen,
        // and its newer date puts it first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("c", text(row(a, 0, null), R.id.record_file_name));
    }

    @Test
    public void tapPlaysTheRecordingInThePlayerScreen() {
        RecordingFileList a = start();
        // Position 1 is a.amr, the older row.
        list(a).performItemClick(row(a, 1, null), 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(rec.file("a.amr").getPath(),
                ((RecordingFile) next.getSerializableExtra("recordingFile")).getFileData());
        // The list starts playback in the service before handing over to the player, which gets
        // the path in the recordingFile extra.
        assertEquals(4, rec.service.getCurrentState());
        assertEquals(rec.file("a.amr").getPath(), rec.service.getCurrentFilePath());
        // back from the player, playback stops and the rating popup's mask covers the list
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        int children = decor.getChildCount();
        // Returning from the player with RESULT_CANCELED stops playback and brings up the rating
        // popup, whose mask adds one child to the decor view.
        shadowOf(a).receiveResult(next, Activity.RESULT_CANCELED, null);
        Recordings.idle();
        assertEquals(1, rec.service.getCurrentState());
        assertEquals(children + 1, decor.getChildCount());
        // Back closes it, and it stays away after the next playback until a week has passed
        PopupWindow rate = shadowOf(rec.app).getLatestPopupWindow();
        rate.getContentView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(rate.isShowing());
        playAndComeBack(a);
        // The same popup object is still the latest one, so no new rating popup was made.
        assertSame(rate, shadowOf(rec.app).getLatestPopupWindow());
        // Moving the stored last_cancle_time back eight days, which is more than a week, lets the
        // popup show again.
        a.getSharedPreferences("feedback_data", 0).edit()
                .putLong("last_cancle_time", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        playAndComeBack(a);
        assertTrue(shadowOf(rec.app).getLatestPopupWindow().isShowing());
    }

    private static void playAndComeBack(RecordingFileList a) {
        list(a).performItemClick(row(a, 1, null), 1, 1);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Recordings.idle();
    }

    @Test
    public void renameMovesFileAndRowAndRefusesATakenName() {
        RecordingFileList a = start();
        // a.amr is renamed to c, and the file, the _data column and the row text all follow.
        rename(a, 1, "c");
        assertFalse(rec.file("a.amr").exists());
        assertTrue(rec.file("c.amr").exists());
        assertEquals(rec.file("c.amr").getPath(), rec.column(idA, "_data"));
        assertEquals("c", text(row(a, 1, null), R.id.record_file_name));

        // b.amr already exists, so renaming to b is refused with a toast and nothing moves.
        rename(a, 1, "b");
        assertEquals(a.getString(R.string.error_file_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(rec.file("c.amr").exists());
        assertEquals(rec.file("c.amr").getPath(), rec.column(idA, "_data"));

        // An empty name is refused as well, and no file named only .amr is made.
        rename(a, 1, "");
        assertEquals(a.getString(R.string.error_empty_name), ShadowToast.getTextOfLatestToast());
        assertTrue(rec.file("c.amr").exists());
        assertFalse(rec.file(".amr").exists());
        assertEquals(rec.file("c.amr").getPath(), rec.column(idA, "_data"));
        assertEquals("c", text(row(a, 1, null), R.id.record_file_name));
    }

    @Test
    public void deleteRemovesFileRowAndMediaEntry() {
        RecordingFileList a = start();
        // Position 0 is b.amr.
        menu(a, 0, R.id.action_delete);
        android.app.AlertDialog d = dialog(a, "dialog_tag_context_delete");
        assertEquals(a.getString(R.string.delete_msg), text(d.getWindow().getDecorView(), android.R.id.message));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Recordings.idle();
        assertFalse(rec.file("b.amr").exists());
        assertNull(rec.column(idB, "_data"));
        // Only a.amr is left, so it moves up to position 0.
        assertEquals(1, list(a).getAdapter().getCount());
        assertEquals("a", text(row(a, 0, null), R.id.record_file_name));
    }

    @Test
    public void multiSelectKeepsSetPrivateForOneRowAndDeletesAllSelected() {
        // The tct_privacy_mode setting is turned on before the screen opens, because the
        // private/public item is checked below.
        Settings.System.putInt(rec.app.getContentResolver(), "tct_privacy_mode", 1);
        RecordingFileList a = start();
        ListView lv = list(a);
        lv.setItemChecked(0, true);
        // The selection menu is read from the ListView's private mChoiceActionMode field.
        Menu m = ReflectionHelpers.<ActionMode>getField(lv, "mChoiceActionMode").getMenu();
        assertTrue(m.findItem(R.id.action_set_as_public).isVisible());
        // With both rows selected, the private/public item is hidden and select all turns into
        // deselect all; the item shows again once only one row is checked.
        m.performIdentifierAction(R.id.action_selectall, 0);
        assertEquals(a.getString(R.string.deselect_all), m.findItem(R.id.action_selectall).getTitle());
        assertFalse(m.findItem(R.id.action_set_as_public).isVisible());
        lv.setItemChecked(0, false);
        assertTrue(m.findItem(R.id.action_set_as_public).isVisible());
        // The row left checked is a.amr, which is not private, so the item offers set private.
        assertEquals(a.getString(R.string.set_private), m.findItem(R.id.action_set_as_public).getTitle());

        // Select all is pressed again before delete so that both rows are removed.
        m.performIdentifierAction(R.id.action_selectall, 0);
        m.performIdentifierAction(R.id.action_delete, 0);
        Recordings.idle();
        dialog(a, "dialog_tag_context_delete").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Recordings.idle();
        assertEquals(0, lv.getAdapter().getCount());
        assertFalse(rec.file("a.amr").exists() || rec.file("b.amr").exists());
    }

    @Test
    public void newRecordingWhileRowsAreCheckedClosesTheSelection() throws Exception {
        RecordingFileList a = start();
        ListView lv = list(a);
        // Checking rows opens the selection mode that the new recording should close.
        lv.setItemChecked(0, true);
        lv.setItemChecked(1, true);
        rec.add("c.amr", 10, 2000, 1_700_200_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Loading the new row ends the selection mode, unchecking a row afterwards still works,
        // and the adapter holds all three rows.
        assertNull(ReflectionHelpers.getField(lv, "mChoiceActionMode"));
        lv.setItemChecked(1, false);
        assertEquals(3, lv.getAdapter().getCount());
    }

    @Test
    public void detailsShowNameFolderAndSize() {
        RecordingFileList a = start();
        menu(a, 0, R.id.action_details);
        android.app.AlertDialog d = dialog(a, "dialog_tag_detail");
        // Position 0 is b.amr: its folder is rec.dir, and its 100 bytes are shown as 100.00 B (100
        // bytes).
        assertEquals("b.amr", text(d.getWindow().getDecorView(), R.id.name_text));
        assertEquals(rec.dir.getPath(), text(d.getWindow().getDecorView(), R.id.location_text));
        assertEquals("100.00 B (100 bytes)", text(d.getWindow().getDecorView(), R.id.size_text));
    }

    @Test
    public void shareOpensChooserWithTheMediaUri() {
        RecordingFileList a = start();
        menu(a, 1, R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/amr", send.getType());
        // Sharing from the list uses the media store content URI built from the row id, not the
        // file provider URI the player sends.
        assertEquals(Uri.parse("content://media/external/audio/media/" + idA),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void ringtoneSetsTheCheckedDefaultsOnlyWithWriteSettings() {
        RecordingFileList a = start();
        AppOpsManager ops = a.getSystemService(AppOpsManager.class);
        // With the write settings app op denied, the action sends the user to the manage write
        // settings screen and opens no choice dialog.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(a, 1, R.id.set_ringtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Only the support AlertDialog type is checked here, because that is the dialog the
        // allowed case opens.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        menu(a, 1, R.id.set_ringtone);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 is checked; the assertions below show that it sets the alarm and leaves
        // the ringtone unset.
        d.getListView().performItemClick(null, 1, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Recordings.idle();
        String uri = "content://media/external/audio/media/" + idA;
        // The alarm setting gets a.amr's media URI, and the row gets IS_ALARM set to 1.
        assertEquals(uri, Settings.System.getString(a.getContentResolver(), Settings.System.ALARM_ALERT));
        assertNull(Settings.System.getString(a.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("1", rec.column(idA, MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void setPrivateMovesRowToPrivateListAndSetPublicBack() {
        Settings.System.putInt(rec.app.getContentResolver(), "tct_privacy_mode", 1);
        RecordingFileList a = start();
        // The mode item on a.amr's row makes the recording private, stored as tct_is_private 1.
        menu(a, 1, R.id.action_mode);
        assertEquals("1", rec.column(idA, "tct_is_private"));

        shadowOf(a).clickMenuItem(R.id.private_files);
        assertEquals(PrivateList.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Robolectric records the start but does not launch the screen, so the private list is
        // built directly.
        PrivateList p = Robolectric.buildActivity(PrivateList.class).setup().get();
        Recordings.idle();
        ListView lv = p.findViewById(R.id.recording_file_list_view);
        assertEquals(1, lv.getAdapter().getCount());
        View r = lv.getAdapter().getView(0, null, lv);
        assertEquals("a", text(r, R.id.record_file_name));
        lv.performItemClick(r, 0, 0);
        // A tap in the private list plays in place: the screen's player layout becomes visible and
        // the service switches to a.amr.
        assertEquals(View.VISIBLE, p.findViewById(R.id.playerLayout).getVisibility());
        assertEquals(rec.file("a.amr").getPath(), rec.service.getCurrentFilePath());
        r.findViewById(R.id.record_file_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_share));
        Intent send = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/external/audio/media/" + idA), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // For a private row the mode item reads set public; choosing it clears the flag, and the
        // row leaves the private list.
        assertEquals(a.getString(R.string.set_public), popup.getMenu().findItem(R.id.action_mode).getTitle());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_mode));
        Recordings.idle();
        assertEquals("0", rec.column(idA, "tct_is_private"));
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void privateListPausesARecordingOfZeroDuration() throws Exception {
        // A recording with a duration of 0, which is made private next.
        long idZ = rec.add("z.amr", 10, 0, 1_700_200_000L);
        ContentValues cv = new ContentValues();
        cv.put("tct_is_private", 1);
        // The private flag is set directly through the content resolver.
        rec.app.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idZ), cv, null, null);
        PrivateList p = Robolectric.buildActivity(PrivateList.class).setup().get();
        Recordings.idle();
        ListView lv = p.findViewById(R.id.recording_file_list_view);
        View r = lv.getAdapter().getView(0, null, lv);
        lv.performItemClick(r, 0, 0);
        lv.performItemClick(r, 0, 0); // the playing row's tap pauses it
        assertEquals(5, rec.service.getCurrentState());
        // The total time shows 00:00:00 for the zero duration.
        assertEquals("00:00:00", ((TextView) p.findViewById(R.id.totalTime)).getText().toString());
    }
}
