package com.calvetro.mpp;

import java.net.HttpURLConnection;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.server.MppVideo;
import com.calvetro.mpp.util.Utils;

/**
 * VideoViewActivity plays articles that contain video content. It relies on
 * Android's default MediaPlayer library to play the video. It populates itself
 * with a VideoView which contains a video and media control surface, which
 * allows you to replay, rewind, fast forward etc. within the video.
 * 
 */
public class VideoViewActivity extends Activity implements OnPreparedListener,
		OnErrorListener, OnCompletionListener, ISupportProgress {

	private static final String TAG = "Video";
	private static final String MEDIA_URL = "media_url";
	private static final String BOOKMARK = "bookmark";
	private static final String start_video_item_view = "start_video_item_view";
	private static final String finish_video_item_view = "finish_video_item_view";

	private VideoView mVideoView;
	private String path = "";
	private String mMediaUrl = "";
	private String mBookmark = "";
	private int mPausedAt = -1;

	@Override
	public void onCreate(Bundle icicle) {
		Diagnostics.d(TAG, "onCreate");
		super.onCreate(icicle);

		// Hide the status bar and title bar.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// Must come before setContentView; the fullscreen flag above hides the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.videoview);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		
		// Both extras may be null when absent; a null media_url is passed on to the request as is.
		mBookmark = getIntent().getStringExtra(BOOKMARK);
		// Get the URL from the intent.
		path = getIntent().getStringExtra(MEDIA_URL);
		// Send the URL to Mpp Server to get the real path of the video.
		requestVideoUrl(path);
	}

	@Override
	public void onResume() {
		Diagnostics.d(TAG, "onResume");
		 // -1 means the activity has never been paused, so there is no position to restore on the
		 // first resume.
		 if (mPausedAt != -1) {
		        mVideoView.start();
		        mVideoView.seekTo(mPausedAt);
		 }
		super.onResume();
		
	}

	@Override
	public void onPause() {
		Diagnostics.d(TAG, "onPause");
		
		// Saves the position so that onResume can seek back to it.
		mPausedAt = mVideoView.getCurrentPosition();
        mVideoView.pause();
		super.onPause();
	}
	@Override
	public void onStop(){
		Diagnostics.d(TAG, "onStop");
		// Releases the player; onResume after a stop restarts from mPausedAt.
		mVideoView.stopPlayback();
		super.onStop();
	}

	public void playVideo() {
		Diagnostics.d(TAG, "PlayVideo()");
		
		// Set a progress bar.
		ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
		// Playback starts only with a non-empty resolved URL; otherwise the progress and wait
		// views stay visible.
		if (mMediaUrl != null && mMediaUrl.length() > 0) {
			mVideoView.setVideoPath(mMediaUrl);
			mVideoView.setMediaController(new MediaController(this));
			
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.setOnCompletionListener(this);
			
			EventLog.trackEvent(start_video_item_view, mBookmark, mMediaUrl);
			
			mVideoView.start();
		}

	}

	/**
	 * The progress bar itself stays visible; only the wait overlay is removed.
	 */
	public void onPrepared(MediaPlayer mp) {
		// Remove progress bar.
		findViewById(R.id.wait_view).setVisibility(View.GONE);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Diagnostics.d(TAG, "Error playing video");
		mVideoView.stopPlayback();
		mVideoView.setMediaController(null);

		// Remove the VideoView, and display something nice.
		displayError();
		// True is returned here to nullify the need to have the OnCompletion
		// callback called.
		return true;
	}

	protected final Runnable mPlayVideoTask = new Runnable() {
		public void run() {
			playVideo();
		}
	};

	/**
	 * The URL lookup runs on a worker thread, and the result arrives in onFinishedProgress on that
	 * thread.
	 */
	public void requestVideoUrl(String url) {
		Diagnostics.d(TAG, "Requesting Video from: " + url);
		MppVideo psvideo = new MppVideo(this, url);
		Thread th1 = new Thread(psvideo);
		th1.start();
	}

	protected final Runnable mVideoFailedTask = new Runnable() {
		public void run() {
			displayError();
		}
	};

	public void displayError() {
		// Remove progress bar.
		ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
		// Hide the video view.
		mVideoView.setVisibility(View.GONE);
		TextView tv = (TextView)findViewById(R.id.status_msg);
		tv.setVisibility(View.VISIBLE);
		tv.setText(R.string.video_failed);
		findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
	}

	public void onCommandCompleted(ISupportSupercall sc) {
	}

	public void onCommandError(ISupportSupercall sc) {
	}

	public void onStartProgress(MppServerBase ps) {
	}

	// Extract the resulting URL here, and initialize the videoView with that.
	public void onFinishedProgress(MppServerBase ps, int completionCode) {

		// Only call id 318, the video URL request, is handled here; any other id is ignored.
		int id = ps.getCallId();
		Diagnostics.d(TAG, Integer.toString(id));

		switch (id) {
		// Video URL request
		case 318:
			Diagnostics.d(TAG, "MppVideo Call finished !");
			mMediaUrl = ((MppVideo) ps).getVideoUrl();

			// This is called off the UI thread, so every view change is posted with runOnUiThread.
			if ((mMediaUrl != null) && !mMediaUrl.equals(""))
				runOnUiThread(mPlayVideoTask);
			else {
				// 503 also shows a network unavailable toast before the failure view.
				if (completionCode == HttpURLConnection.HTTP_UNAVAILABLE) {
					// Display "network unavailable" message
					runOnUiThread(Utils.getNetworkUnavailableToast(this));
				}
				runOnUiThread(mVideoFailedTask);
			}
			break;
		default:
		}
	}

	public void onAccountError(MppServerBase ps) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		EventLog.trackEvent(finish_video_item_view, mBookmark, mMediaUrl);
	}
}
