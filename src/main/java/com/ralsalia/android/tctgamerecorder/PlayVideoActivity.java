/*
 * Plays a video file full screen with immersive system UI, taking its path from the FILEPATH
 * extra. onCreate reads the video width and height with MediaMetadataRetriever to fix landscape or
 * portrait, then starts the VideoView with a MediaController. onPause saves the position, onResume
 * seeks back to it, and onDestroy releases the retriever.
 */
package com.ralsalia.android.tctgamerecorder;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayVideoActivity extends Activity {
	
	/**
	 * Sticky immersive mode hides the status and navigation bars and lets them return briefly on a
	 * swipe.
	 */
	private static final int DEFAULT_IMMERSIVE_FLAGS =
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	
	public static final String FILEPATH = "file_path";
	
	private VideoView mVideoView;
	private MediaController mController;
	private MediaMetadataRetriever mRetriever;
	
	private int mVideoWidth;
	private int mVideoHeight;
	private int mPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.e("Rec", "PlayVideoActivity onCreate");

		Window window = getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		// OR-ing keeps whatever UI flags the window already had.
		windowParams.systemUiVisibility |= DEFAULT_IMMERSIVE_FLAGS;

		window.setAttributes(windowParams);

		setContentView(R.layout.activity_play_video);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mController = new MediaController(this);
		mRetriever = new MediaMetadataRetriever();

		try {
			String filePath = getIntent().getStringExtra(FILEPATH);
			mRetriever.setDataSource(filePath);
			mVideoView.setVideoPath(filePath);
			mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			String width = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			// A missing width or height makes parseInt throw, which goes to the catch.
			mVideoWidth = Integer.parseInt(width);
			mVideoHeight = Integer.parseInt(height);
		} catch (Exception e) {
			Log.e("Rec", "Failed to get media info");
			finish();
		}

		Log.e("Rec", "width is: " + mVideoWidth + ", height is: " + mVideoHeight);
		// Only a strictly wider video gets landscape: 1920x1080 is landscape, while 1080x1080, or
		// 0x0 after a failed read, is portrait.
		if (mVideoWidth > mVideoHeight) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mVideoView.start();
		mVideoView.setMediaController(mController);
		mController.setMediaPlayer(mVideoView);			

	}
	
	
	@Override
	protected void onPause() {	
		super.onPause();
		mVideoView.pause();
		// Saved after pausing so the position in milliseconds is the point playback stopped.
		mPos = mVideoView.getCurrentPosition();
		Log.e("Rec", "onPause");
	}


	@Override
	protected void onResume() {
		super.onResume();
        // On the first resume mPos is still 0, so playback seeks to the start.
        mVideoView.seekTo(mPos);
        Log.e("Rec", "onResume");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// release() declares IOException on newer SDKs
		try {
			mRetriever.release();
		} catch (java.io.IOException e) {
			Log.e("Rec", "Failed to release retriever", e);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
