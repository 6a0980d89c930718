package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.server.MppTwitter;

/**
 * Twitter share dialog (layout twitter in GenericDialog). The intent carries the link in
 * EXTRA_TEXT, the story title in EXTRA_TITLE and the starting message in EXTRA_SUBJECT. Send posts
 * the message and link as the stored Twitter user (MppTwitter); the server's message or error
 * shows in the process line.
 */
public class Twitter extends BaseActivityController {
	private static final int MAX_TWEET = 140;

	private String mUrl;
	private String mResponse;
	private boolean mFailed;

	private final View.OnClickListener mOnClickSend = new View.OnClickListener() {
		public void onClick(View v) {
			String message = ((EditText) findViewById(R.id.message)).getText().toString();
			new Thread(new MppTwitter(Twitter.this, false, message, mUrl)).start();
		}
	};

	private final View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		public void onClick(View v) {
			getActivity().finish();
		}
	};

	private final TextWatcher mCountWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// The link and the space before it count against the tweet's length.
			int left = MAX_TWEET - s.length() - 1 - mUrl.length();
			TextView count = (TextView) findViewById(R.id.count);
			count.setText(String.valueOf(left));
			count.setTextColor(left < 0 ? 0xffff0000 : Color.LTGRAY);
		}
	};

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		((TextView) findViewById(R.id.story_title)).setText(getIntent().getStringExtra(Intent.EXTRA_TITLE));
		EditText message = (EditText) findViewById(R.id.message);
		message.addTextChangedListener(mCountWatcher);
		message.setText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));

		findViewById(R.id.send_btn).setOnClickListener(mOnClickSend);
		findViewById(R.id.cancel_btn).setOnClickListener(mOnClickCancel);
	}

	@Override
	public void onStartProgress(MppServerBase ps) {
		getActivity().runOnUiThread(mShowSending);
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		// A reply other than 200 is not parsed, so it leaves no error flag and no text.
		mFailed = ps.isResponeError() || completionCode != 200;
		mResponse = ps.getResponeString();
		getActivity().runOnUiThread(mShowAnswer);
	}

	private final Runnable mShowSending = new Runnable() {
		public void run() {
			findViewById(R.id.send_btn).setEnabled(false);
			TextView process = (TextView) findViewById(R.id.process);
			process.setVisibility(View.VISIBLE);
			process.setText(R.string.share_twitter_sending);
			process.setTextColor(Color.LTGRAY);
		}
	};

	private final Runnable mShowAnswer = new Runnable() {
		public void run() {
			TextView process = (TextView) findViewById(R.id.process);
			if (mResponse.length() > 0)
				process.setText(mResponse);
			else
				process.setText(mFailed ? R.string.share_twitter_failed : R.string.share_twitter_sent);
			// After a failure the user may correct the message and send again.
			process.setTextColor(mFailed ? 0xffff0000 : Color.LTGRAY);
			findViewById(R.id.send_btn).setEnabled(mFailed);
		}
	};
}
