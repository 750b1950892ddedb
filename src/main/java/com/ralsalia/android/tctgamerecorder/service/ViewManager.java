/*
 * Builds a floating system-overlay button for a screen recorder, with a three-item fan menu, and
 * relays the menu taps to a presenter, which is the Context passed in, cast to IViewPresenter.
 * createFloatingMenu must run before the other public methods, because they all use the button,
 * menu, sub buttons and time view it creates. A Handler dims the button to 25% opacity when a
 * queued MSG_CHANGE fires 2 s later; touches, menu events and record-state changes restore full
 * opacity and cancel or re-queue that message. While recording, the button holds a time TextView
 * and, if the camera option is on, a transparent TextureView whose surface listener comes from the
 * presenter; camera frames become the time view's background. startCountDownTimer shows a
 * full-screen countdown window and calls directStartRecord when it ends.
 */
package com.ralsalia.android.tctgamerecorder.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalia.android.tctgamerecorder.deprecation.SettingsActivity;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;
import com.ralsalia.floatingmenu.FloatingActionButton;
import com.ralsalia.floatingmenu.FloatingActionMenu;
import com.ralsalia.floatingmenu.SubActionButton;
import com.ralsalia.floatingmenu.library.R;

/**
 * Serves as the click listener of all three sub buttons and tells them apart by the ids set in
 * createFloatingMenu.
 */
public class ViewManager implements View.OnClickListener {
    public static final int MSG_EXIT = 0x00;
    public static final int MSG_CHANGE = 0x01;
    /**
     * mHandler acts on MSG_CHANGE and MSG_SETTINGS; onClick hands mHandler to SettingsActivity, so
     * that screen can post these codes back.
     */
    public static final int MSG_SETTINGS = 0x02;

    public Display mDisplay;
    private Context mContext;
    private WindowManager mWindowManager;
    private FloatingActionButton mFloatingButton;
    private FloatingActionMenu mFloatingMenu;
    private ImageView mFloatingView;
    /**
     * Screen size in pixels, read in the constructor and again in onConfigurationChanged; used for
     * the first placement, the edge tests in calculateAngle and the preview size.
     */
    private Point mPoint;
    private IViewPresenter mPresenter;
    /**
     * The button's overlay window params; calculateAngle reads their x and y as the button's
     * current position.
     */
    private WindowManager.LayoutParams mWindowParams;
    TextView mRecordView;
    private SubActionButton mSubButton1;
    private SubActionButton mSubButton2;
    private SubActionButton mSubButton3;
    private TextureView mTextureView;
    /**
     * True while the camera preview is meant to be attached. addRecordView sets it from the
     * settings, sub button 2 flips it during recording, and cameraOpenFailed clears it.
     */
    private boolean mShowCamera = false;

    public ViewManager(Context context) {
        // The Context must implement IViewPresenter or this cast throws ClassCastException; the
        // same object supplies the window service.
        mPresenter = (IViewPresenter) context;
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context
                .WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();
        mPoint = new Point();
        mDisplay.getSize(mPoint);
    }
    /**
     * Returns densityDpi of the default display, for example 480 on an xxhdpi screen.
     */
    public int getScreenDensity(){
        DisplayMetrics outMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.densityDpi;
    }
    public void createFloatingMenu() {
        mFloatingView = new ImageView(mContext);

        // Pixel size of the library's action button; the icon view is a centred square of this
        // size.
        int dimension = mContext.getResources().getDimensionPixelSize(R.dimen.action_button_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dimension, dimension, Gravity.CENTER);
        mFloatingView.setScaleType(ImageView.ScaleType.CENTER);
        mFloatingView.setImageResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_float_button);
        mFloatingView.setBackground(mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_circle_blue_shadow));

        mWindowParams = FloatingActionButton.Builder.getDefaultSystemWindowParams(mContext);
        // On a 1080x1920 screen the button starts at x = 880, y = 960.
        mWindowParams.x = mPoint.x - 200;// Right side.
        mWindowParams.y = mPoint.y / 2;// Middle.

        mFloatingButton = new FloatingActionButton.Builder(mContext)
                .setContentView(mFloatingView, params)
                .setSystemOverlay(true)
                .setLayoutParams(mWindowParams)
                .setPosition(FloatingActionButton.POSITION_RIGHT_CENTER)
                .setTheme(FloatingActionButton.THEME_DARK)
                .build();
        // The thread only queues a delayed message; the dimming itself still runs on mHandler's
        // looper, 2 s after creation.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
            }
        });
        thread.start();

        // One builder serves all three buttons; each build() takes the content view set just
        // before it.
        SubActionButton.Builder subButtonBuilder = new SubActionButton.Builder(mContext);
        subButtonBuilder.setBackgroundDrawable(
                mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_circle_white_shadow));

        ImageView cameraIcon = new ImageView(mContext);
        ImageView settingsIcon = new ImageView(mContext);
        ImageView exitIcon = new ImageView(mContext);
        cameraIcon.setImageDrawable(mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_camera_24px));
        settingsIcon.setImageDrawable(mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_setting));
        exitIcon.setImageDrawable(mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_exit_to_app));

        mSubButton1 = subButtonBuilder.setContentView(cameraIcon)
                .build();
        mSubButton2 = subButtonBuilder.setContentView(settingsIcon)
                .build();
        mSubButton3 = subButtonBuilder.setContentView(exitIcon)
                .build();

        // These ids are what onClick compares against, so they must match the R.id values tested
        // there.
        mSubButton1.setId(com.ralsalia.android.tctgamerecorder.R.id.sub_button_1);
        mSubButton2.setId(com.ralsalia.android.tctgamerecorder.R.id.sub_button_2);
        mSubButton3.setId(com.ralsalia.android.tctgamerecorder.R.id.sub_button_3);
        mSubButton1.setOnClickListener(this);
        mSubButton2.setOnClickListener(this);
        mSubButton3.setOnClickListener(this);

        // The -45 to 45 degree fan is only the initial value; calculateAngle replaces both angles
        // from the button's position each time the menu opens.
        mFloatingMenu = new FloatingActionMenu.Builder(mContext, true)
                .addSubActionView(mSubButton1, mSubButton1.getLayoutParams().width,
                        mSubButton1.getLayoutParams().height)
                .addSubActionView(mSubButton2, mSubButton2.getLayoutParams().width,
                        mSubButton2.getLayoutParams().height)
                .addSubActionView(mSubButton3, mSubButton3.getLayoutParams().width,
                        mSubButton3.getLayoutParams().height)
                .setStartAngle(-45)
                .setEndAngle(45)
                .attachTo(mFloatingButton)
                .build();

        // Built here but attached to the button only in addRecordView.
        mRecordView = new TextView(mContext);
        mRecordView.setBackgroundResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_circle_blue_shadow);
        mRecordView.setGravity(Gravity.CENTER);

        mRecordView.setTextColor(Color.WHITE);
        mRecordView.setTextSize(12);

        mFloatingMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // While the menu is open the button stays fully opaque, because the pending dim
                // message is cancelled and no new one is queued until onMenuClosed.
                mFloatingButton.setMenuOpen(true);
                mFloatingButton.setAlpha(1f);
                mHandler.removeMessages(MSG_CHANGE);
            }

            @Override
            public void onMenuClick(boolean isOpen) {
                // On opening, the icon turns into a close mark and the fan angles are recomputed
                // so the items point away from the nearest screen edges.
                if (isOpen) {
                    mFloatingView.setImageResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_close_24dp);
                    calculateAngle();
                } else {
                    mFloatingView.setImageResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_float_button);
                }
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                mFloatingButton.setMenuOpen(false);
                mFloatingButton.setAlpha(1.0f);
                mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
            }
        });

        // Returning false leaves the event to the button's own drag and click handling; this
        // listener only restores opacity. Each ACTION_MOVE or ACTION_UP replaces the pending
        // MSG_CHANGE, so the button dims only 2 s after the last one.
        mFloatingButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        mFloatingButton.setAlpha(1f);
                        mHandler.removeMessages(MSG_CHANGE);
                        mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
                        break;
                    case MotionEvent.ACTION_UP:
                        mFloatingButton.setAlpha(1f);
                        mHandler.removeMessages(MSG_CHANGE);
                        mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Sorts the button's position into bands: top when y < 100, bottom when fewer than 200 px
     * remain below it, middle otherwise. Top and bottom then split into left, right and centre by
     * 200 px edge margins, while the middle band only splits at the screen's horizontal midpoint.
     * Example on a 1080x1920 screen with a 150x150 button at x = 900, y = 50: 50 < 100 gives top,
     * 900 is not < 200, and 1080 - 900 - 150 = 30 < 200 gives right, so the fan runs from 180 to
     * 90 degrees.
     */
    private void calculateAngle() {
        int paramsX = mWindowParams.x;
        int paramsY = mWindowParams.y;
        int width = mFloatingButton.getWidth();
        int height = mFloatingButton.getHeight();
        if (paramsY < 100) { //Top
            if (paramsX < 200) { //Left
                mFloatingMenu.setStartAngle(0);
                mFloatingMenu.setEndAngle(90);
                Log.e("ViewMe_YY", "Top-Left.");
            } else if (mPoint.x - paramsX - width < 200) { //Right
                mFloatingMenu.setStartAngle(180);
                mFloatingMenu.setEndAngle(90);
                Log.e("ViewMe_YY", "Top-Right.");
            } else { //Middle
                mFloatingMenu.setStartAngle(135);
                mFloatingMenu.setEndAngle(45);
                Log.e("ViewMe_YY", "Top-Middle.");
            }
        } else if (mPoint.y - paramsY - height < 200) { //Bottom
            if (paramsX < 200) { //Left
                mFloatingMenu.setStartAngle(270);
                mFloatingMenu.setEndAngle(360);
                Log.e("ViewMe_YY", "Bottom-Left.");
            } else if (mPoint.x - paramsX - width < 200) { //Right
                mFloatingMenu.setStartAngle(270);
                mFloatingMenu.setEndAngle(180);
                Log.e("ViewMe_YY", "Bottom-Right.");
            } else { //Middle
                mFloatingMenu.setStartAngle(225);
                mFloatingMenu.setEndAngle(315);
                Log.e("ViewMe_YY", "Bottom-Middle.");
            }
        } else { //Middle
            // Middle band: with width 150 on a 1080 px screen, x > 465 opens the fan to the left,
            // from 270 to 180 degrees.
            if (paramsX > (mPoint.x - width) / 2) {//Right
                mFloatingMenu.setStartAngle(270);
                mFloatingMenu.setEndAngle(180);
                Log.e("ViewMe_YY", "Middle-Right.");
            } else {  //Left
                mFloatingMenu.setStartAngle(-90);
                mFloatingMenu.setEndAngle(0);
                Log.e("ViewMe_YY", "Middle-left.");
            }
        }
    }

    /**
     * Looks up the platform "status_bar_height" dimen; getIdentifier returns 0 when it is absent,
     * so the method then returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = mContext.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive while the menu is animating are ignored entirely.
        if (!mFloatingMenu.isAnimating()) {
            mFloatingMenu.close(false);
            mFloatingView.setImageResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_float_button);

            // The state is read once per tap. Sub button 1 starts preparing in STATE_IDLE and
            // stops in STATE_RECORDING; any other state does nothing.
            int state = mPresenter.getState();
            int id = v.getId();

            if (id == com.ralsalia.android.tctgamerecorder.R.id.sub_button_1) {
                if (state == RecordService.STATE_IDLE) {
                    mPresenter.prepareForRecord();
                } else if (state == RecordService.STATE_RECORDING) {
                    mPresenter.recordFinished();
                }
            } else if (id == com.ralsalia.android.tctgamerecorder.R.id.sub_button_2) {
                // While recording, sub button 2 toggles the camera preview. The icon is picked
                // from the old flag, so it shows what the next tap will do: videocam_off while the
                // preview is on.
                if (state == RecordService.STATE_RECORDING) {
                    if (mShowCamera) {
                        ((ImageView) mSubButton2.getContentView()).setImageDrawable(
                                mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_camera_24px));
                    } else {
                        ((ImageView) mSubButton2.getContentView()).setImageDrawable(
                                mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_videocam_off_24dp));
                    }
                    mShowCamera = !mShowCamera;
                    if (mShowCamera) {
                        initTextureView();
                    } else {
                        // Turning the preview off detaches the view and its listener, then
                        // restores the plain circle, because updateCameraImage had drawn frames
                        // into the time view's background.
                        mFloatingButton.removeView(mTextureView);
                        mTextureView.setSurfaceTextureListener(null);
                        mRecordView.setBackgroundResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_circle_blue_shadow);
                        Log.e("ViewMe_YY", "remove TextureView");
                    }

                } else if (state == RecordService.STATE_IDLE) {
                    // When idle, sub button 2 opens the settings screen; FLAG_ACTIVITY_NEW_TASK is
                    // required when the Context starting the activity is not an Activity.
                    Intent settingIntent = new Intent(mContext, SettingsActivity.class);
                    settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(settingIntent);
                    mFloatingButton.setAlpha(1f);
                    mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
                    SettingsActivity.setMainHandler(mHandler);
                    Log.e("ViewMe_YY", "startActivity->SettingsActivity");
                }
            } else if (id == com.ralsalia.android.tctgamerecorder.R.id.sub_button_3) {
                mPresenter.exitApp();
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs ViewManager. MSG_CHANGE dims the button; MSG_SETTINGS restores it and re-queues
     * the dim; other codes do nothing.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHANGE:
                    mFloatingButton.setAlpha(0.25f);
                    break;
                case MSG_SETTINGS:
                    mFloatingButton.setAlpha(1f);
                    mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
                    break;
            }
        }
    };

    /**
     * Replaces the text shown on the button during recording; the caller supplies the already
     * formatted time.
     */
    public void updateRecordTime(String time) {
        mRecordView.setText(time);
    }

    /**
     * Puts the button into recording mode: adds the empty time view, shows a stop icon on sub
     * button 1, and reads the front-camera setting to decide whether the preview is shown.
     */
    public void addRecordView() {
        mRecordView.setText("");
        mFloatingButton.addView(mRecordView);
        mFloatingButton.setAlpha(1.0f);
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
        ((ImageView) mSubButton1.getContentView()).setImageDrawable(
                mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_stop_24px));

        mShowCamera = SettingsUtil.usingFrontCamera(mContext);
        // Sub button 2 shows the action its next tap takes: videocam_off if the preview will be
        // on, camera if it will be off.
        if(mShowCamera) { // There is Camera.
            ((ImageView) mSubButton2.getContentView()).setImageDrawable(
                    mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_videocam_off_24dp));
        } else { // There is no Camera.
            ((ImageView) mSubButton2.getContentView()).setImageDrawable(
                    mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_camera_24px));
        }

        if(mShowCamera) initTextureView();
    }

    /**
     * The listener is cleared only when a TextureView exists, but removeView is called in either
     * case.
     */
    public void removeTextureView() {
        if (mTextureView != null)
            mTextureView.setSurfaceTextureListener(null);
        mFloatingButton.removeView(mTextureView);
        Log.e("ViewMe_YY", "remove TextureView");
    }

    /**
     * Undoes addRecordView: detaches the preview if it is showing, clears and detaches the time
     * view, and restores the idle icons (camera for record, setting for settings) that onClick's
     * STATE_IDLE branches expect.
     */
    public void removeRecordView() {
        if (mShowCamera) {
            mTextureView.setSurfaceTextureListener(null);
            mFloatingButton.removeView(mTextureView);
            Log.e("ViewMe_YY", "remove TextureView");
        }
        mRecordView.setText("");
        mRecordView.setBackgroundResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_circle_blue_shadow);
        mFloatingButton.removeView(mRecordView);
        mFloatingButton.setAlpha(1.0f);
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
        Log.e("ViewMe_YY", "remove mRecordView");
        ((ImageView) mSubButton1.getContentView()).setImageDrawable(
                mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_camera_24px));
        ((ImageView) mSubButton2.getContentView()).setImageDrawable(
                mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_setting));
    }

    /**
     * Closes the menu only if it is open.
     */
    public void closeMenu() {
        if(mFloatingMenu.isOpen())
            mFloatingMenu.close(false);
    }

    /**
     * Closes the menu, lets it release its views, then takes the button's window off the screen
     * through the WindowManager.
     */
    public void onDestroy() {
        Log.e("ViewMe_YY", "ViewManager onDestroy");
        if(mFloatingMenu.isOpen())
            mFloatingMenu.close(false);
        mFloatingMenu.onDestroy();
        mWindowManager.removeView(mFloatingButton);

    }

    /**
     * Reuses an existing TextureView, making it visible again, or creates one. It is sized to the
     * full screen, centred and fully transparent, and it gets the presenter's surface listener
     * after being added to the button.
     */
    private void initTextureView() {
        if (mTextureView == null) {
            mTextureView = new TextureView(mContext);
        } else {
            mTextureView.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mPoint.x, mPoint.y);
        mTextureView.setAlpha(0.0f);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTextureView.setLayoutParams(params);
        mFloatingButton.addView(mTextureView);
        mTextureView.setSurfaceTextureListener(
                mPresenter.getSurfaceListener());
        Log.e("ViewMe_YY", "addView TextureView");
    }

    /**
     * Draws the bitmap as the time view's background, so the camera image sits behind the elapsed
     * time.
     */
    public void updateCameraImage(Bitmap bm) {
        mRecordView.setBackground(new BitmapDrawable(bm));
    }
    /**
     * Writes false to the settings so the next recording does not try to open the camera again.
     * The preview background goes back to the plain circle, and the texture view leaves the
     * button so a later toggle can add it again. It leaves on the next loop, as the failure may be
     * reported from inside its own surface callback, while it is being drawn.
     */
    public void cameraOpenFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                removeTextureView();
            }
        });
        mShowCamera = false;
        // Saved to the settings as well, so addRecordView reads false on the next recording.
        SettingsUtil.setFrontCamera(mContext, mShowCamera);
        ((ImageView) mSubButton2.getContentView()).setImageDrawable(
                mContext.getDrawable(com.ralsalia.android.tctgamerecorder.R.drawable.ic_camera_24px));
        mRecordView.setBackgroundResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_circle_blue_shadow);
    }

    /**
     * After a configuration change such as rotation the screen size is read again, so
     * calculateAngle and the preview size use the new width and height.
     */
    public void onConfigurationChanged() {
        mDisplay = mWindowManager.getDefaultDisplay();
        mPoint = new Point();
        mDisplay.getSize(mPoint);
        mFloatingView.setImageResource(com.ralsalia.android.tctgamerecorder.R.drawable.ic_float_button);
    }

    /**
     * Count time for record.
     * @param countDown Count time.
     */
    public void startCountDownTimer(int countDown) {
        Log.e("ViewMe_YY", "startCountDownTimer start");
        CountDownTask countDownTask = new CountDownTask(countDown);
        // The pending dim is cancelled, and the countdown fades out the icon view itself.
        // execute() must be called on the main thread.
        mHandler.removeMessages(MSG_CHANGE);
        countDownTask.execute();
    }

    /**
     * onPreExecute shows the full-screen window with the start number, doInBackground publishes
     * one number per second, and onPostExecute animates the number out, removes the window and
     * starts recording. For countDown = 3: a 0.5 s pause, then 3, 2 and 1 for about a second each,
     * so about 3.5 s pass before the exit animation.
     */
    private class CountDownTask extends AsyncTask<Integer, Integer, Integer> {
        private int mCountTime;
        private TextView mCountDownView;
        private RelativeLayout mCountDownLayout;


        public CountDownTask(int countDown) {
            mCountTime = countDown;
        }

        /**
         * The execute before the execute started,
         * We add the count down view, and then make it can start animation.
         * And then make the Running view can lean to the background.
         */
        @Override
        protected void onPreExecute() {
            Log.e("ViewMe_YY", "CountDownTask onPreExecute");

            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated without a parent, so its size and position come only from wmParams when it
            // is added.
            mCountDownLayout = (RelativeLayout) inflater.inflate(com.ralsalia.android.tctgamerecorder.R.layout.layout_countdown, null);
            mCountDownView = (TextView) mCountDownLayout.findViewById(com.ralsalia.android.tctgamerecorder.R.id.countdown_text);
            mCountDownView.setText(String.valueOf(mCountTime));

            WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
            // A full-screen system overlay window that never takes focus, so key input keeps going
            // to the app underneath.
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            wmParams.format = PixelFormat.RGBA_8888;
            wmParams.flags =WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            wmParams.gravity = Gravity.TOP | Gravity.START;
            wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            wmParams.x = 0;
            wmParams.y = 0;

            // To display the windows.
            mWindowManager.addView(mCountDownLayout, wmParams);

            Animation animationIn  = AnimationUtils.loadAnimation(mContext, com.ralsalia.android.tctgamerecorder.R.anim.scale_in);
            mCountDownView.startAnimation(animationIn);

            Animation animationOut  = AnimationUtils.loadAnimation(mContext, com.ralsalia.android.tctgamerecorder.R.anim.fade_out);
            // fillAfter keeps the floating icon faded after the animation ends, until
            // onPostExecute runs fade_in.
            animationOut.setFillAfter(true);
            mFloatingView.startAnimation(animationOut);

            Log.e("ViewMe_YY", "CountDownTask->onPreExecute end");
        }

        /**
         * The thread run in background.
         * @param countDown
         * @return The result need return to the main thread.
         */
        @Override
        protected Integer doInBackground(Integer... countDown) {
            try {
                // Short delay before the first tick.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e("ViewMe_YY", "CountDownTask->sleep failed", e);
            }
            // Counts down from mCountTime to 1; with 0 or a negative value nothing is published
            // and the task ends after the first 0.5 s.
            for(int i = mCountTime; i > 0; --i) {
                // publishProgress hands each number to onProgressUpdate on the main thread; the
                // sleep that follows holds it on screen for about a second.
                publishProgress(i); // To update the main ui.
                Log.e("ViewMe_YY", "CountDownTask->sleep:"+i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e("ViewMe_YY", "CountDownTask->sleep failed", e);
                }
            }
            // The result of the post-execution.
            return 1;
        }

        /**
         * To deal with the result of the execution
         * Now is to remove the count down view, and make the running view
         * to lean to the front.
         * @param result result of doInBackground().
         */
        @Override
        protected void onPostExecute(Integer result) {
            Animation animationIn  = AnimationUtils.loadAnimation(mContext, com.ralsalia.android.tctgamerecorder.R.anim.fade_in);
            animationIn.setFillAfter(true);
            mFloatingView.startAnimation(animationIn);

            Animation animation  = AnimationUtils.loadAnimation(mContext, com.ralsalia.android.tctgamerecorder.R.anim.scale_out);
            mCountDownView.startAnimation(animation);
            // Removing the window and starting the recording wait for the scale-out to finish, so
            // the last number animates away first and the overlay is gone before directStartRecord
            // is called.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mWindowManager.removeView(mCountDownLayout);
                    mPresenter.directStartRecord();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }

        /**
         * To change the count time view.
         * @param values value of publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the single number published by doInBackground.
            int value = values[0];
            mCountDownView.setText(String.valueOf(value));
        }
    }
}
