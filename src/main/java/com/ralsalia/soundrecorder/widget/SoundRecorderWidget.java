/*
 * Builds the RemoteViews for a home-screen widget that shows a time, a start icon, and list, stop,
 * cancel and enter-app buttons. onUpdate pushes a fixed idle layout, while performUpdate builds
 * the layout from the service's current state and progress. Both paths attach click PendingIntents
 * through linkButtons and send the views through pushUpdate. WaveUpdate sends only a partial
 * update that swaps the animation sublayout. getInstance hands callers a shared, lazily created
 * instance, apart from the instances the framework creates to deliver onUpdate.
 */
package com.ralsalia.soundrecorder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.ralsalia.soundrecorder.OperationActivity;
import com.ralsalia.soundrecorder.R;
import com.ralsalia.soundrecorder.SoundRecorderNew;
import com.ralsalia.soundrecorder.SoundRecorderService;
import com.ralsalia.soundrecorder.SoundRecorderUtils;

public class SoundRecorderWidget extends AppWidgetProvider {
    private static final int TIME_TEXT_SIZE = 38;
    
    /**
     * Created on first use under the class lock that getInstance holds.
     */
    private static SoundRecorderWidget mInstance;

    public synchronized static SoundRecorderWidget getInstance() {
        if (mInstance == null) {
            mInstance = new SoundRecorderWidget();
        }
        return mInstance;
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        defaultAppWidget(context, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Idle layout: the time reads zero, the start icon and line image are shown, and cancel and
     * stop are hidden.
     */
    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        views.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_DIP, TIME_TEXT_SIZE);
        views.setTextViewText(R.id.time, SoundRecorderUtils.getRecordingTime(0L));
        views.setImageViewResource(R.id.special_view, R.drawable.line_start);
        views.setImageViewResource(R.id.icon_start, R.drawable.widget_start_icon);
        views.setViewVisibility(R.id.cancel, View.GONE);
        views.setViewVisibility(R.id.stop, View.GONE);
        linkButtons(context, views);
        pushUpdate(context, appWidgetIds, views);
    }

    /**
     * Every PendingIntent here uses request code 0 and flags 0. PendingIntents differ only by
     * component and action, not by extras, and a matching existing one is reused as it stands. If
     * a SecurityException is thrown, it is logged and only the handlers set before it stay
     * attached.
     */
    private void linkButtons(Context context, RemoteViews views) {
        try {
            Intent intent;
            PendingIntent pendingIntent;
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(context, SoundRecorderNew.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.enter_app, pendingIntent);

            intent = new Intent();
            intent.setClass(context, SoundRecorderService.class);
            // Each service intent gets its own action, which keeps its PendingIntent distinct from
            // the other service buttons that share request code 0.
            intent.setAction("recordingfilelist");
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.list, pendingIntent);

            intent = new Intent();
            intent.setClass(context, SoundRecorderService.class);
            intent.setAction("serviceaction");
            intent.putExtra("cmd", "widgetstart");
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.icon_start, pendingIntent);

            intent = new Intent();
            intent.setClass(context, OperationActivity.class);
            // The activity is started from a widget click rather than from inside an activity, so
            // it needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.stop, pendingIntent);

            intent = new Intent();
            intent.setClass(context, SoundRecorderService.class);
            intent.setAction("SoundRecorderService.ACTION_WIDGET_CANCLE");
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.cancel, pendingIntent);

        } catch (SecurityException e) {
            Log.e("SoundRecorderWidget", "linkButtons failed.", e);
        }
    }

    /**
     * With null IDs, the views go to every placed instance of this provider, found through its
     * ComponentName. A full update replaces the whole view set, which is why callers attach the
     * buttons before pushing.
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), views);
        }
    }

    /**
     * Swaps in the animation sublayout; the views sent here carry only that change, so they go as
     * a partial update that keeps the time, icons and buttons of the last full update.
     */
    public void WaveUpdate(SoundRecorderService service, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.app_widget);
        RemoteViews subViews = new RemoteViews(service.getPackageName(), R.layout.app_widget_anim1);
        views.removeAllViews(R.id.special_layout);
        views.addView(R.id.special_layout, subViews);
        AppWidgetManager.getInstance(service).partiallyUpdateAppWidget(appWidgetIds, views);
    }

    /**
     * Defaults are set first, and the switch then overrides them for state values 1 to 6. For
     * example, state 2 shows the animation background, the pause icon, a grey list icon, and
     * cancel and stop. For states 4 to 6 the time is forced back to zero. Any other value keeps
     * the defaults, and the visibility of cancel and stop stays as the layout defines it.
     */
    public void performUpdate(SoundRecorderService service, int[] appWidgetIds) {

        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.app_widget);
        int time = service.getCurrentProgressInSecond();
        views.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_DIP, TIME_TEXT_SIZE);
        views.setTextViewText(R.id.time, SoundRecorderUtils.getRecordingTime(time));
        views.setImageViewResource(R.id.special_view, R.drawable.line_start);
        views.setImageViewResource(R.id.icon_start, R.drawable.widget_start_icon);
        switch (service.getCurrentState()) {
        case 1:
            views.setViewVisibility(R.id.cancel, View.GONE);
            views.setViewVisibility(R.id.stop, View.GONE);
            views.setImageViewResource(R.id.list, R.drawable.widget_list_icon);
            break;
        case 2:
            views.setImageViewResource(R.id.special_view, R.drawable.widget_anim_bg);
            views.setImageViewResource(R.id.icon_start, R.drawable.widget_pause_icon);
            views.setImageViewResource(R.id.list, R.drawable.widget_list_grey_icon);
            views.setViewVisibility(R.id.cancel, View.VISIBLE);
            views.setViewVisibility(R.id.stop, View.VISIBLE);
            break;
        case 3:
            views.setViewVisibility(R.id.cancel, View.VISIBLE);
            views.setViewVisibility(R.id.stop, View.VISIBLE);
            views.setImageViewResource(R.id.list, R.drawable.widget_list_grey_icon);
            break;
        case 4:
        case 5:
        case 6:
            views.setTextViewText(R.id.time, SoundRecorderUtils.getRecordingTime(0L));
            views.setViewVisibility(R.id.cancel, View.GONE);
            views.setViewVisibility(R.id.stop, View.GONE);
            break;
        }
        // The click handlers are attached again because this full update replaces the views that
        // carried the earlier ones.
        linkButtons(service, views);
        pushUpdate(service, appWidgetIds, views);
    }

}
