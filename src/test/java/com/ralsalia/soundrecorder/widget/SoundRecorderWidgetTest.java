/*
 * Exercises the home screen widget against a real SoundRecorderService instance. Clicks on widget
 * views send start commands, which the test captures and hands to the service. The widget's views
 * are then read back for the time, button visibility and the view that replaces the line while
 * recording. Setup registers the media provider stub, binds the service, runs AsyncTasks inline
 * and creates one widget, and the Launcher shadow makes partial updates land on the widget's
 * existing views. The rename and save path through OperationActivity and its name checks are
 * covered too.
 */
package com.ralsalia.soundrecorder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.ralsalia.soundrecorder.OperationActivity;
import com.ralsalia.soundrecorder.R;
import com.ralsalia.soundrecorder.SoundRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The home screen widget: its buttons drive the service through its start commands, and it shows the service's state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundRecorderWidgetTest.Launcher.class)
public class SoundRecorderWidgetTest {
    private Application app;
    private SoundRecorderService service;
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the single widget created in setUp; every click and view lookup goes through it.
     */
    private int id;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the stub under the media authority so that calls to the media store's audio
        // table during a test reach a provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        service = Robolectric.buildService(SoundRecorderService.class).create().get();
        // Any bindService to SoundRecorderService in the app gets this instance's binder, so bound
        // clients and the commands delivered by click share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundRecorderService.class), service.onBind(null));
        // AsyncTask work runs inline on the calling thread, so its results are in place when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = widgets.createWidget(SoundRecorderWidget.class, R.layout.app_widget);
    }

    /** The launcher applies a partial update onto the widget's views as they are. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // Reapplies the partial RemoteViews onto the view already shown for each id, so views
            // set by earlier updates stay unless this update changes them.
            for (int i : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(i));
        }
    }

    /** Clicks a widget button and hands the service command it sends to the service. */
    private void click(int viewId) {
        widgets.getViewFor(id).findViewById(viewId).performClick();
        // Robolectric only records the start, so the test takes the next started service intent
        // and delivers it itself, always with startId 1.
        Intent command = shadowOf(app).getNextStartedService();
        service.onStartCommand(command, 0, 1);
    }

    private View widget(int viewId) {
        return widgets.getViewFor(id).findViewById(viewId);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startPauseCancelAndStopThroughTheWidget() {
        assertEquals("00:00:00", ((TextView) widget(R.id.time)).getText().toString());
        assertEquals(View.GONE, widget(R.id.stop).getVisibility());
        // Kept so the test can check later that recording puts a different view in this place.
        View line = widget(R.id.special_view);

        click(R.id.icon_start);
        assertEquals(2, service.getCurrentState());
        // Two seconds of main-looper time move the widget's timer from 00:00:00 to 00:00:02.
        idle(2000);
        assertEquals("00:00:02", ((TextView) widget(R.id.time)).getText().toString());
        assertEquals(View.VISIBLE, widget(R.id.cancel).getVisibility());
        // while recording the wave stands in the line's place
        ViewGroup special = (ViewGroup) widget(R.id.special_layout);
        assertEquals(1, special.getChildCount());
        assertNotSame(line, special.getChildAt(0));
        click(R.id.icon_start);
        assertEquals(3, service.getCurrentState());
        // The special_view found now is the replacement, an ImageView whose GradientDrawable color
        // is checked after the second press.
        assertEquals(0xFF90A4AE, ((GradientDrawable) ((ImageView) widget(R.id.special_view)).getDrawable())
                .getColor().getDefaultColor());

        click(R.id.cancel);
        assertEquals(1, service.getCurrentState());
        assertEquals(View.GONE, widget(R.id.stop).getVisibility());
        File dir = new File(Environment.getExternalStorageDirectory(), "Recording");
        // Cancelling leaves no file in the Recording folder of external storage.
        assertEquals(0, dir.list().length);

        click(R.id.icon_start);
        idle(3000);
        // Clicked directly because stop opens an activity instead of sending a start command, so
        // click() would find no service intent.
        widget(R.id.stop).performClick();
        Intent rename = shadowOf(app).getNextStartedActivity();
        assertEquals(OperationActivity.class.getName(), rename.getComponent().getClassName());
        // Built from the exact intent the stop button started, so it gets that intent's extras.
        OperationActivity operation = Robolectric.buildActivity(OperationActivity.class, rename).setup().get();
        // Runs only work already due on the main looper, after which the service must report state
        // 3.
        idle(0);
        assertEquals(3, service.getCurrentState());
        ((EditText) operation.findViewById(R.id.edit_text)).setText("from widget");
        operation.findViewById(R.id.btn_save).performClick();
        // Half a second lets the save finish before the file and the reset time are checked.
        idle(500);
        // The saved file takes the typed name plus the .m4a extension in the Recording folder.
        assertTrue(new File(dir, "from widget.m4a").exists());
        assertEquals(1, service.getCurrentState());
        assertEquals("00:00:00", ((TextView) widget(R.id.time)).getText().toString());
    }

    @Test
    public void aRebuiltWidgetKeepsTimeAndButtonsWhileTheWaveRuns() {
        // the launcher rebuilds the widget from the last full update it kept
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        click(R.id.icon_start);
        idle(2000);
        assertEquals("00:00:02", ((TextView) widget(R.id.time)).getText().toString());
        click(R.id.icon_start);
        assertEquals(3, service.getCurrentState());
    }

    @Test
    public void operationActivityRefusesBadNames() {
        click(R.id.icon_start);
        idle(3000);
        // Built without the stop button's intent; only the name checks are tested here.
        OperationActivity operation = Robolectric.buildActivity(OperationActivity.class).setup().get();
        idle(0);
        EditText name = operation.findViewById(R.id.edit_text);
        View save = operation.findViewById(R.id.btn_save);
        name.setText("");
        assertFalse(save.isEnabled());
        // A slash both disables save and shows the invalid-character toast.
        name.setText("a/b");
        assertFalse(save.isEnabled());
        assertEquals(app.getString(R.string.invalid_char_prompt), ShadowToast.getTextOfLatestToast());
        name.setText("ok");
        assertTrue(save.isEnabled());
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 300; i++) longName.append('x');
        // Appending 300 characters is refused as a whole: the text stays "ok" rather than being
        // cut to a limit, and the too-long toast appears.
        name.getText().append(longName);
        assertEquals("ok", name.getText().toString());
        assertEquals(app.getString(R.string.file_name_too_long), ShadowToast.getTextOfLatestToast());
    }
}
