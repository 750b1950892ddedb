/*
 * Plays a recorded video, lets the user pick a start and end time on a range bar, writes that span
 * to a new file and offers the result for sharing. onCreate reads the path from the launching
 * intent, takes the duration from the file's metadata, and wires up the player, range bar, buttons
 * and touch handling. Playback changes are posted to one shared Handler, which shows or hides a
 * pause or stop icon over the video. Worker threads watch the play position and pause at the
 * chosen end, while an AsyncTask runs the trim through MediaDecoder away from the UI thread. The
 * span bounds and last play position are static fields, so every instance of the activity shares
 * them.
 */
package com.ralsalia.android.tctgamerecorder.editor;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.ralsalia.android.tctgamerecorder.R;
import com.ralsalia.android.tctgamerecorder.util.MediaDecoder;

import java.io.File;

public class VideoTrimActivity extends Activity {

    /**
     * Intent extra key under which callers pass the path of the video to trim; onCreate finishes
     * at once when it is missing or empty.
     */
    public static String KEY_FILEPATH = "filepath";
    private NotificationManager nm;
    /**
     * Notification id cancelled as soon as the editor opens, so a notification posted under this
     * id is cleared.
     */
    private static final int NOTI_ID_FINISH = 1;

    /************
     * 中间按钮
     **************/
    private ImageView mImageView;
    private FrameLayout mLayout;
    private String mVideoPath;
    private VideoView mVideoView;
    private RangeSeekBar<Integer> mRangeSeekBar;
    /**
     * Start of the chosen span in milliseconds, as reported by the range bar; onCreate resets it
     * to 0 for each new video.
     */
    private static int trimStart;
    /**
     * End of the chosen span in milliseconds; onCreate resets it to the full duration, so a 30000
     * ms clip starts as 0..30000.
     */
    private static int trimEnd;
    private Button mTrimButton;
    private Button mShareButton;
    private MediaController mController;

    /************
     * 是否暂停状态
     **************/
    private boolean mHasPaused = false;
    /**
     * Used only to read the duration in onCreate; onDestroy releases it.
     */
    private MediaMetadataRetriever mRetriever;
    /**
     * Duration in milliseconds parsed from the file's metadata, and the upper bound of the range
     * bar.
     */
    private int mDuration;
    /**
     * Starts as the source path, so share sends the original until a trim succeeds and
     * onPostExecute points it at the new file.
     */
    private String mTrimedVideoPath;// 裁剪后保存到的路径

    private Context mAppContext;

    /************
     * 保存最后播放的位置
     **************/
    private static int lastPlayPosition = 0;

    /************
     * 处理视频状态改变消息机制
     **************/
    public interface TrimMsg {
        /**
         * Each message code is BASE plus a small offset, and mHandler switches on exactly these
         * values.
         */
        int BASE = 0x20000000;// 消息id基值
        // 视频暂停
        int PLAYING_PAUSE = BASE + 0x01;
        // 视频继续
        int PLAYING_CONTINUE = BASE + 0x02;
        // 视频停止
        int PLAYING_STOP = BASE + 0x03;
        // 首次播放
        int FIRST_PLAY = BASE + 0x04;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_trimvideo);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears the notification with this id from this app's notification manager.
        nm.cancel(NOTI_ID_FINISH);
        // kill from service
        Intent cancelIntent = new Intent(
                "com.ralsalia.android.tctgamerecorder.action");
        // The "stop" command travels as an extra on this broadcast action; whichever receiver
        // listens for the action decides what it stops.
        cancelIntent.putExtra("command", "stop");
        sendBroadcast(cancelIntent);
        mAppContext = getApplicationContext();

        mVideoPath = getIntent().getStringExtra(KEY_FILEPATH);
        // Without a path there is nothing to trim.
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
            return;
        }

        // The player and the share button both begin from the untrimmed source file.
        mTrimedVideoPath = mVideoPath;

        mRetriever = new MediaMetadataRetriever();
        try {
            mRetriever.setDataSource(mVideoPath);
            String time = mRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing or non-numeric duration makes parseInt throw, which lands in the catch
            // block and calls finish().
            mDuration = Integer.parseInt(time);
            trimStart = 0;
            trimEnd = mDuration;
        } catch (Exception ex) {
            Log.e("ViewMe_YY", "Failed to get media info");
            finish();
        }

        /************
         * 中间按钮
         **************/
        mLayout = (FrameLayout) this.findViewById(R.id.TrimImageView);
        // The centre icon is built in code and starts hidden; mHandler later sets its pause or
        // stop image and shows it, and clicking it resumes playback.
        mImageView = new ImageView(this);
        mImageView.setVisibility(View.GONE);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mLayout.addView(mImageView, p);

        mVideoView = (VideoView) this.findViewById(R.id.VideoView);
        mVideoView.setVideoPath(mTrimedVideoPath);
        // 显示一个用于用户交互的控制器
        mController = new MediaController(this);
        // 设置控制器
        mVideoView.setMediaController(mController);
        // The controller and the view are linked in both directions, so the controller's buttons
        // drive this VideoView.
        mController.setMediaPlayer(mVideoView);
        mVideoView.requestFocus();

        /************
         * 首次播放
         **************/
        mHandler.sendEmptyMessage(TrimMsg.FIRST_PLAY);
        // The bar runs from 0 to mDuration, so its values are milliseconds and can be passed
        // straight to seekTo.
        mRangeSeekBar = (RangeSeekBar<Integer>) this
                .findViewById(R.id.RangeSeekBar);
        mRangeSeekBar.setRangeValues(0, mDuration);

        mTrimButton = (Button) this.findViewById(R.id.TrimButton);
        mShareButton = (Button) this.findViewById(R.id.ShareButton);

        mRangeSeekBar
                .setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

                    @Override
                    public void onRangeSeekBarValuesChanged(
                            RangeSeekBar<?> bar, Integer minValue,
                            Integer maxValue) {
                        Log.e("ViewMe_YY", minValue + " " + maxValue);
                        int seekTime = minValue;
                        /************
                         * 判断是由谁引起的值得改变
                         **************/
                        if (trimStart != minValue.intValue()) {
                            seekTime = minValue;
                        } else {
                            seekTime = maxValue;
                        }
                        // The new bounds are stored before playback restarts, so the touch,
                        // completion and icon handlers all read the updated span.
                        trimStart = minValue;
                        trimEnd = maxValue;
                        Log.e("ViewMe_YY", "Seek Time: " + seekTime);
                        resetVideo(trimStart);
                        /************
                         * 隐藏中间按钮
                         **************/
                        mHandler.sendEmptyMessage(TrimMsg.PLAYING_CONTINUE);

                        /************
                         * 播放进度达到
                         **************/
                        CheckPlayProgress checkPlayProgress = new CheckPlayProgress(
                                mHandler, mVideoView, trimEnd);

                        // Each change starts a fresh watcher given the trimEnd of this moment,
                        // which pauses playback once the position reaches it.
                        new Thread(checkPlayProgress).start();
                    }
                });

        mTrimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("ViewMe_YY", "trim v1:" + trimStart + ", v2:"
                        + trimEnd);
                // Spans shorter than 2000 ms are refused with a toast before any file work; for
                // example 1000..2500 is 1500 ms and is rejected.
                if (Math.abs(trimEnd - trimStart) < 2000) {
                    Toast.makeText(
                            VideoTrimActivity.this,
                            getString(R.string.trim_notify_time_less),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                File file = new File(mVideoPath);
                String fileName = file.getName();
                // The name is split at its last dot, so "clip.mp4" gives base "clip" and extension
                // ".mp4".
                int point = fileName.lastIndexOf(".");
                String baseName = fileName.substring(0, point);
                String extension = fileName.substring(point);

                // The output goes next to the source as base_trim plus the extension.
                File distFileObject = new File(file.getParentFile(), baseName + "_trim" + extension);
                // If that name is already taken, the current time in milliseconds is added before
                // the extension so an earlier output is not overwritten.
                if(distFileObject.exists()){
                   distFileObject = new File(file.getParentFile(), baseName + "_trim" + System.currentTimeMillis() + extension);
                }

                // Share keeps the current file until ProcessTask has written this one.
                new ProcessTask(mVideoPath, trimStart, trimEnd, distFileObject.getAbsolutePath())
                        .execute();
            }
        });



        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FileProvider turns the path into a content URI under the given authority, which
                // has to match a provider the app declares.
                Uri fileUri = FileProvider.getUriForFile(VideoTrimActivity.this, "com.ralsalia.screenrecorder.fileprovider",  new File(mTrimedVideoPath));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                VideoTrimActivity.this.startActivity(shareIntent);
            }
        });

        /************
         * 设置VideoView播放控制监听器
         **************/
        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("ViewMe_YY", "action=" + event.getAction());
                // Only ACTION_UP toggles playback: while playing it pauses, saves the position and
                // shows the pause icon; otherwise it resumes at the saved position if that lies
                // strictly inside the span, or else from trimStart.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mVideoView.isPlaying()) {
                        Log.i("ViewMe_YY", "暂停播放");
                        mVideoView.pause();
                        lastPlayPosition = mVideoView.getCurrentPosition();
                        mHandler.sendEmptyMessage(TrimMsg.PLAYING_PAUSE);
                    } else {
                        if (lastPlayPosition < trimEnd
                                && lastPlayPosition > trimStart) {
                            Log.i("ViewMe_YY", "继续播放");
                            resetVideo(lastPlayPosition);
                        } else {
                            Log.i("ViewMe_YY", "重新播放");
                            resetVideo(trimStart);
                        }
                        mHandler.sendEmptyMessage(TrimMsg.PLAYING_CONTINUE);
                    }
                }
                // A watcher thread starts on every touch event, DOWN and MOVE included; each one
                // returns as soon as the view is no longer playing.
                CheckPlayProgress checkPlayProgress = new CheckPlayProgress(
                        mHandler, mVideoView, trimEnd);
                Thread checkProgressThread = new Thread(checkPlayProgress);
                checkProgressThread.start();
                // Returning true consumes the event, so the VideoView's own touch handling, which
                // would toggle the MediaController, does not run.
                return true;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mVideoView != null){
                    // Setting the position to the span end makes the next icon click restart from
                    // trimStart.
                    lastPlayPosition = trimEnd;
                }
                // The stop icon is shown over the finished video.
                mHandler.sendEmptyMessage(TrimMsg.PLAYING_STOP);

            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("Arlo", "Error: " + what + "," + extra);
                if (mController != null) {
                    mController.hide();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and VideoView shows no error dialog.
                return true;
            }
        });

        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 如果起始和终止为同一个值就不播放
                if (trimStart == trimEnd) {
                    return;
                }
                // Once playback has reached the end, it restarts at the span start; with span
                // 5000..20000 and a saved 20000 it resumes at 5000, while a start of 0 or below
                // gives 0.
                if (lastPlayPosition >= trimEnd) {
                    if (trimStart > 0) {
                        lastPlayPosition = trimStart;
                    } else {
                        lastPlayPosition = 0;
                    }
                }
                Log.i("sysout", "i=" + lastPlayPosition + "\nv2=" + trimEnd + "\nv1="
                        + trimStart);
                resetVideo(lastPlayPosition);
                mHandler.sendEmptyMessage(TrimMsg.PLAYING_CONTINUE);
            }
        });


    }

    /************
     * 窗口退出时清理资源
     **************/
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ViewMe_YY", "VideoTrimActivity onDestroy");
        // Reads the player after super.onDestroy(); the value is kept in the static field for a
        // later instance. There is no player when onCreate finished for want of a path.
        if (mVideoView != null)
            lastPlayPosition = mVideoView.getCurrentPosition();
        if (mRetriever != null) {
            // release() declares IOException on newer SDKs
            try {
                // Frees the retriever's native resources; the field is then cleared so a later
                // call does not touch a released object.
                mRetriever.release();
            } catch (java.io.IOException e) {
                Log.e("ViewMe_YY", "Failed to release retriever", e);
            }
            mRetriever = null;
        }
    }

    /************
     * 窗口暂停客户端时候的处理
     **************/
    @Override
    protected void onPause() {
        super.onPause();

        Log.i("ViewMe_YY", "VideoTrimActivity onPause");
        /************
         * 标记暂停并暂停播放
         **************/

        mHasPaused = true;
        mVideoView.pause();
        // The pause icon is shown straight away, and the position saved below is where a later tap
        // or icon click resumes.
        mHandler.sendEmptyMessage(TrimMsg.PLAYING_PAUSE);

        /************
         * 记录最后播放的位置
         **************/
        lastPlayPosition = mVideoView.getCurrentPosition();

    }

    /************
     * 根据传入的位置恢复视频
     **************/
    private void resetVideo(int seek_time) {
        // The player is paused before seeking, then started, so playback always resumes from
        // seek_time, given in milliseconds.
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
            mVideoView.seekTo(seek_time);
            mVideoView.start();
        }
    }

    /************
     * 监控视频播放进度的工具类
     **************/
    public static class CheckPlayProgress implements Runnable {

        private VideoView mVideoView;
        /**
         * Position in milliseconds at which the watcher pauses playback.
         */
        private int stop;
        /**
         * Used to post PLAYING_PAUSE back, because run() executes on a worker thread and the icon
         * has to change on the UI thread.
         */
        private Handler mHandler;

        public CheckPlayProgress(Handler handler, VideoView videoView,
                                 int stop) {
            this.mVideoView = videoView;
            this.stop = stop;
            mHandler = handler;
        }

        @Override
        public void run() {
            if (null != mVideoView) {
                // Polls the position for as long as the view reports playing; once it reaches
                // stop, the pause turns isPlaying false and the loop ends on its next check.
                while (mVideoView.isPlaying()) {
                    // 当达到终止位置时就停止
                    if (mVideoView.getCurrentPosition() >= stop) {
                        mVideoView.pause();
                        mHandler.sendEmptyMessage(TrimMsg.PLAYING_PAUSE);
                    }
                }
            }
        }

    }


    /************
     * VideoView状态改变处理的Handler
     **************/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages posted before this field was assigned, or after it was cleared, are
            // dropped.
            if (mHandler == null) {// mHandler置空
                return;
            }
            // The three icon states map as pause shows ic_pause, continue hides the icon and stop
            // shows ic_stop; FIRST_PLAY only starts playback.
            switch (msg.what) {
                case TrimMsg.PLAYING_PAUSE:// (视频处于暂停状态)
                    if (mImageView != null) {
                        mImageView.setBackgroundResource(R.drawable.ic_pause);
                        mImageView.setVisibility(View.VISIBLE);
                    }
                    break;
                case TrimMsg.PLAYING_CONTINUE:// (视频继续状态，隐藏状态图标)
                    if (mImageView != null) {
                        mImageView.setVisibility(View.GONE);
                    }
                    break;
                case TrimMsg.PLAYING_STOP:// (视频停止状态，显示停止图标)
                    if (mImageView != null) {
                        mImageView.setBackgroundResource(R.drawable.ic_stop);
                        mImageView.setVisibility(View.VISIBLE);
                    }
                    break;
                case TrimMsg.FIRST_PLAY:// (视频第一次播放)
                    if (mVideoView != null) {
                        mVideoView.start();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private class ProcessTask extends AsyncTask<Void, Void, Boolean> {

        private long startTime;
        private long endTime;
        private String filePath;
        private String distFile;
        private ProgressDialog mProgressDialog;

        public ProcessTask(String filePath, long startTime,
                           long endTime, String distFile) {
            this.filePath = filePath;
            // Bounds are scaled by 1000 from the range bar's milliseconds, so 5000 becomes
            // 5000000; these scaled values go to trimVideo.
            this.startTime = startTime * 1000;
            this.endTime = endTime * 1000;
            this.distFile = distFile;
        }

        @Override
        public void onPreExecute() {
            // The dialog stays modal over the editor until onPostExecute dismisses it.
            mProgressDialog = ProgressDialog.show(VideoTrimActivity.this,
                    "", getString(R.string.msg_triming));

        }

        @Override
        public Boolean doInBackground(Void... params) {
            Log.i("ViewMe_YY", "ProcessTask -> start");
            // The length of the span, in the same scaled units, is passed to trimVideo together
            // with the start.
            long duration = Math.abs(endTime - startTime);
            if (duration < 2000) {
                Toast.makeText(VideoTrimActivity.this, getString(R.string.trim_notify_time_less), Toast.LENGTH_SHORT).show();

                return Boolean.FALSE;
            }

            try {
                MediaDecoder encoder = new MediaDecoder();
                // A false return from trimVideo, or an exception caught below, ends the task with
                // FALSE and skips the media scan.
                if (!encoder.trimVideo(filePath, startTime, duration, distFile)) {
                    return Boolean.FALSE;
                }
                // Registers the new file with the media database so gallery apps can list it; the
                // callback only logs.
                MediaScannerConnection.scanFile(VideoTrimActivity.this, new String[]{distFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("ViewMe_YY", "trimed video : Scan media database to update the gallery");
                    }
                });

                return Boolean.TRUE;
            } catch (Exception e) {
                Log.e("ViewMe_YY", "ProcessTask -> Failed to process the video", e);
            }
            return Boolean.FALSE;
        }

        @Override
        public void onPostExecute(Boolean result) {
            Log.i("ViewMe_YY", "ProcessTask -> Process end");
            // Runs on the UI thread, so the dialog shown in onPreExecute can be dismissed here
            // directly.
            mProgressDialog.dismiss();
            // No message is shown on failure; only success is reported, and only then does share
            // move to the trimmed file.
            if (result.booleanValue()) {
                mTrimedVideoPath = distFile;
                Toast.makeText(VideoTrimActivity.this,
                        getString(R.string.msg_trimmed_video_saved),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
