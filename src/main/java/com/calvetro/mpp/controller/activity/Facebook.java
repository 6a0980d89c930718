package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppFacebook;
import com.calvetro.mpp.server.MppServerBase;

/**
 * Facebook share dialog without the SDK (layout facebook in GenericDialog). The intent carries
 * the link in EXTRA_TEXT, the story title in EXTRA_TITLE, the starting message in EXTRA_SUBJECT
 * and the thumbnail in "EXTRA_THUMB". Send posts them through the server with the stored Facebook
 * session (MppFacebook); the server's message or error shows in the process line.
 */
public class Facebook extends BaseActivityController {
	private String mTitle;
	private String mUrl;
	private String mThumb;
	private String mResponse;
	private boolean mFailed;

	private final View.OnClickListener mOnClickSend = new View.OnClickListener() {
		public void onClick(View v) {
			String message = ((EditText) findViewById(R.id.note)).getText().toString();
			new Thread(new MppFacebook(Facebook.this, 0, 0, message, mUrl, mTitle, mThumb)).start();
		}
	};

	private final View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		public void onClick(View v) {
			getActivity().finish();
		}
	};

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		mThumb = getIntent().getStringExtra("EXTRA_THUMB");
		((TextView) findViewById(R.id.story_title)).setText(mTitle);
		((TextView) findViewById(R.id.story_url)).setText(mUrl);
		((EditText) findViewById(R.id.note)).setText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));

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
			process.setText(R.string.share_facebook_sending);
			process.setTextColor(Color.LTGRAY);
		}
	};

	private final Runnable mShowAnswer = new Runnable() {
		public void run() {
			TextView process = (TextView) findViewById(R.id.process);
			if (mResponse.length() > 0)
				process.setText(mResponse);
			else
				process.setText(mFailed ? R.string.share_facebook_failed : R.string.share_facebook_sent);
			process.setTextColor(mFailed ? 0xffff0000 : Color.LTGRAY);
			findViewById(R.id.send_btn).setEnabled(mFailed);
		}
	};
}
