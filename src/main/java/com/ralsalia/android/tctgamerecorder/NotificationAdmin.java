/*
 * Builds and posts the app's notifications: the one returned for the recording service and the one
 * shown after a recording is saved. Taps come back either as broadcasts on the app's own action
 * string with a "command" extra, or as activity starts that view, share or edit the file. The
 * finish notification always uses NOTI_ID_FINISH, so a new one replaces the last. From API 22,
 * choosing a view or share target fires TargetChosenReceiver, which cancels that notification and
 * broadcasts "stop".
 */
package com.ralsalia.android.tctgamerecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralsalia.android.tctgamerecorder.editor.VideoTrimActivity;
import com.ralsalia.android.tctgamerecorder.service.RecordService;
import com.ralsalia.android.tctgamerecorder.util.ImageUtil;

import java.io.File;

public class NotificationAdmin {

    private Context mContext;
    private NotificationManager mManager;

    /**
     * Fixed ids: the finish notification and the service notification are tracked separately by
     * these numbers.
     */
    public final static int NOTI_ID_FINISH = 1;
    public final static int NOTI_ID_SERVICE = 2;
    public final static String CANCEL_ID = "cancel_id" ;

    /**
     * Kept across calls so each service update changes one builder; fields not set again keep
     * their old values.
     */
    private NotificationCompat.Builder builder ;

    public NotificationAdmin(Context context) {
        mContext = context;
        mManager = (NotificationManager) mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Any mode other than RecordService.STATE_RECORDING shows the start prompt and ignores
     * timemsg.
     */
    public Notification createForegroundNotification(int mode, String timemsg) {
        if(builder == null) {
            builder = new NotificationCompat.Builder(mContext);
        }
        builder.setContentTitle(mContext.getString(R.string.app_name));
        if(mode == RecordService.STATE_RECORDING) {
            builder.setSmallIcon(R.drawable.noti_small_app_icon);
            builder.setContentText(
                    mContext.getString(R.string.noti_summary_stop, timemsg));
        } else {
            builder.setSmallIcon(R.drawable.ic_videocam_24px);
            builder.setContentText(mContext.getString(
                            R.string.noti_summary_start));
        }

        Intent buttonClick = new Intent("com.ralsalia.android.tctgamerecorder.action");
        //进入到PendingIntent后新的intent数据
        buttonClick.putExtra("command", "notification_click");
        buttonClick.setPackage(mContext.getPackageName());
        // PendingIntents are matched by request code and intent, not extras, so code 107 keeps
        // this click apart from the delete broadcast on code 108.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 107,
                buttonClick, 0);
        builder.setContentIntent(pi);

        return builder.build();

    }

    public void showRecordFinishNotification(String filePath,
                                             boolean isShowFullScreen) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext);
        builder.setSmallIcon(R.drawable.ic_recorder) .setAutoCancel(true)
        .setContentTitle(mContext.getString(R.string.app_name))
        .setContentText(mContext.getString(R.string.noti_finished));

        if (isShowFullScreen) {
            // The full-screen intent wraps an empty Intent, so it has no action of its own.
            builder.setFullScreenIntent(
                    PendingIntent.getBroadcast(mContext, 0, new Intent(), 0),
                    true);
        }

        PendingIntent cancelTask = null;

        Intent cancelNotiIntent = new Intent(mContext,
                TargetChosenReceiver.class);
        cancelNotiIntent.putExtra(CANCEL_ID, NOTI_ID_FINISH);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent so the CANCEL_ID extra is
        // current.
        cancelTask = PendingIntent.getBroadcast(mContext, 0, cancelNotiIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // show video
        Uri uri = Uri.fromFile(new File(filePath));
        Intent intentView = new Intent(Intent.ACTION_VIEW);
        intentView.setDataAndType(uri, "video/*");
        Intent chooserIntent = null;
        // The chooser overload that takes an IntentSender exists from API 22; on older versions
        // TargetChosenReceiver is never called and only auto-cancel removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            chooserIntent = Intent.createChooser(intentView, null,
                    cancelTask.getIntentSender());
        } else {
            chooserIntent = Intent.createChooser(intentView, null);
        }
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // View and share both wrap chooser intents that match each other, so the distinct codes
        // 100 and 101 stop FLAG_CANCEL_CURRENT from cancelling the view PendingIntent when the
        // share one is made.
        PendingIntent viewPending = PendingIntent.getActivity(mContext, 100,
                chooserIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // share video
        Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("video/*");
        intentShare.putExtra(Intent.EXTRA_STREAM, uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            chooserIntent = Intent.createChooser(intentShare, null,
                    cancelTask.getIntentSender());
        } else {
            chooserIntent = Intent.createChooser(intentShare, null);
        }
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent sharePending = PendingIntent.getActivity(mContext, 101,
                chooserIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // edit video
        Intent intentEdit = new Intent(mContext, VideoTrimActivity.class);
        intentEdit.putExtra(VideoTrimActivity.KEY_FILEPATH, filePath);
        intentEdit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Code 102 keeps the edit PendingIntent apart from the view and share ones.
        PendingIntent editPending = PendingIntent.getActivity(mContext, 102,
                intentEdit, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(viewPending);

        Intent buttonClick = new Intent("com.ralsalia.android.tctgamerecorder.action");
        //进入到PendingIntent后新的intent数据
        buttonClick.putExtra("command", "delete_record_file");
        buttonClick.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 108,
                buttonClick, 0);


        // The expanded layout wires the thumbnail to view, and the three buttons to edit, share
        // and the delete broadcast.
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.layout_record_finish_notification2);
        rv.setImageViewBitmap(R.id.video_thumb,
                ImageUtil.getVideoThumb(filePath));
        rv.setOnClickPendingIntent(R.id.video_thumb, viewPending);
        rv.setOnClickPendingIntent(R.id.id_edit, editPending);
        rv.setOnClickPendingIntent(R.id.id_share, sharePending);
        rv.setOnClickPendingIntent(R.id.id_delete, pi);

        builder.setCustomBigContentView(rv);


        // Removes any earlier finish notification before posting the new one under the same id.
        mManager.cancel(NOTI_ID_FINISH);
        mManager.notify(NOTI_ID_FINISH, builder.build());
    }

    public void cancelNotification(int id) {
        mManager.cancel(id);
    }

    public boolean isActive(int notificationId) {
        // getActiveNotifications exists from API 23, so older versions always get false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            StatusBarNotification[] activeNotifications = mManager
                    .getActiveNotifications();
            for (int i = 0; i < activeNotifications.length; i++) {
                int id = activeNotifications[i].getId();
                if (id == notificationId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Receives the chooser callback set up in showRecordFinishNotification; intents without
     * CANCEL_ID are ignored.
     */
    public static class TargetChosenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ViewMe_Rec", "TargetChosenReceiver onReceive.");
            if (intent.hasExtra(CANCEL_ID)) {
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The value is always present here because hasExtra was checked; 0 is only the
                // fallback.
                int cancelId = intent.getIntExtra(CANCEL_ID, 0);
                nm.cancel(cancelId);
                // a share/open target was chosen from the notification, send the stop command
                Intent buttonClick = new Intent("com.ralsalia.android.tctgamerecorder.action");
                //进入到PendingIntent后新的intent数据
                buttonClick.putExtra("command", "stop");
                buttonClick.setPackage(context.getPackageName());
                context.sendBroadcast(buttonClick);
            }
        }

    }
}
