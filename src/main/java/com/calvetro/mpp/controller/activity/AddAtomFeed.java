/*
 * Adds a user-entered feed URL and title to the user's feeds bookmark, first requesting that
 * bookmark when the cache has none. Server requests run on new threads and report back through
 * onStartProgress and onFinishedProgress, which post their view changes with runOnUiThread. When
 * call 317 finishes, addFeed runs again. When call 313 finishes without error, a refresh of the
 * feeds bookmark starts. When call 300 finishes, the screen closes.
 */
package com.calvetro.mpp.controller.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppRSSBookmarkAdd;
import com.calvetro.mpp.server.MppRSSFeedAdd;
import com.calvetro.mpp.server.MppServerBase;

public class AddAtomFeed extends BaseActivityController {
	private String catalogBookmarkId;
	/**
	 * Stops a second bookmark request within one attempt; it is reset on each Add click.
	 */
	private boolean mBookmarkAddSent = false;
	private String mResponse;
	private int res_progress;

	View.OnClickListener addFeedListener = new View.OnClickListener() {
		public void onClick(View view) {
			mBookmarkAddSent = false;
			addFeed();
		}
	};

	private String getFeedUrl() {
		return ((EditText) findViewById(R.id.feed_url)).getText().toString();
	}

	private String getFeedTitle() {
		return ((EditText) findViewById(R.id.feed_title)).getText().toString();
	}
	
	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View view) {
			getActivity().finish();
		}
	};

	/**
	 * With no feeds bookmark and none requested yet, requests one; once the bookmark exists, sends
	 * the feed add. If the bookmark is still missing after a request was sent, nothing happens.
	 */
	protected void addFeed() {
		GroupDataCache cache = GroupDataCache.getInstance();
		Bookmark bookmark = cache.getMyFeedsBookmark();
		
		if ( (mBookmarkAddSent == false) && (bookmark == null) ) {
			mBookmarkAddSent = true;
			MppRSSBookmarkAdd ps = new MppRSSBookmarkAdd(this, catalogBookmarkId);
			new Thread(ps).start();
		} else if ( bookmark != null) {
			EventLog.trackEvent("catalog_content_add", getFeedUrl(), "feed");
			MppRSSFeedAdd ps = new MppRSSFeedAdd(this, getFeedUrl(), getFeedTitle());
			new Thread(ps).start();
		}
	}

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		catalogBookmarkId = getIntent().getStringExtra("BOOKMARKID");
		
		findViewById(R.id.add_btn).setOnClickListener(addFeedListener);
		
	    Button cancel = (Button) findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(cancelListener);

        EditText feedUrl = (EditText) findViewById(R.id.feed_url);
        // Pre-fills the scheme, so the user types only the host and path.
        feedUrl.setText("http://");
	}

	@Override
	public void onStartProgress(MppServerBase ps) {
		switch (ps.getCallId()) {
		case 300:
			res_progress = R.string.feed_update_progress;
			break;
		case 313:
		case 317:
			res_progress = R.string.feed_add_progress;
			break;
		}
		
		// These callbacks can arrive on the request's worker thread, so view changes go through
		// runOnUiThread.
		getActivity().runOnUiThread(ShowProgress);
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		switch (ps.getCallId()) {
		case 300:
			getActivity().finish();
			break;
		case 313:
			// On error, the server's response text replaces the progress message in red. Otherwise
			// the feeds bookmark is refreshed, but only if it is in the cache.
			if (ps.isResponeError()) {
				mResponse = ps.getResponeString();
				getActivity().runOnUiThread(mAddFailed);
			} else {
				Bookmark bItem = GroupDataCache.getInstance().getMyFeedsBookmark();
				
				if (bItem != null) {
					MppRSS psremain = new MppRSS(this, bItem.Id, false);
					new Thread(psremain).start();
				}
			}
			break;
		case 317:
			addFeed();
		}
	}

	private final Runnable ShowProgress = new Runnable() {
		public void run() {
			findViewById(R.id.verify).setVisibility(View.VISIBLE);
			
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			TextView error = (TextView) findViewById(R.id.verify_text);
			error.setText(res_progress);
			error.setTextColor(Color.LTGRAY);
		}		
	};

	private final Runnable mAddFailed = new Runnable() {
		public void run() {
			((ProgressBar) findViewById(R.id.progress)).setVisibility(View.GONE);
			TextView error = (TextView) findViewById(R.id.verify_text);
			error.setText(mResponse);
			error.setTextColor(0xffff0000);
		}
	};
}
