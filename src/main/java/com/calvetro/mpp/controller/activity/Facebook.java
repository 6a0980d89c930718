package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppFacebook;

/**
 * Facebook share dialog without the SDK (layout facebook in GenericDialog). The intent carries
 * the link in EXTRA_TEXT, the story title in EXTRA_TITLE, the starting message in EXTRA_SUBJECT
 * and the thumbnail in "EXTRA_THUMB". Send posts them through the server with the stored Facebook
 * session (MppFacebook); the server's message or error shows in the process line.
 */
public class Facebook extends ShareDialogController {
	public Facebook() {
		// Texts the process line shows while sending, after success and after failure.
		super(R.string.share_facebook_sending, R.string.share_facebook_sent, R.string.share_facebook_failed);
	}

	private String mTitle;
	private String mUrl;
	private String mThumb;

	private final View.OnClickListener mOnClickSend = new View.OnClickListener() {
		public void onClick(View v) {
			String message = ((EditText) findViewById(R.id.note)).getText().toString();
			// The message is the note field as the user left it, read at send time. The request
			// runs on its own thread.
			new Thread(new MppFacebook(Facebook.this, 0, 0, message, mUrl, mTitle, mThumb)).start();
		}
	};

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// A custom extra key rather than an Intent constant.
		mThumb = getIntent().getStringExtra("EXTRA_THUMB");
		((TextView) findViewById(R.id.story_title)).setText(mTitle);
		((TextView) findViewById(R.id.story_url)).setText(mUrl);
		((EditText) findViewById(R.id.note)).setText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));

		findViewById(R.id.send_btn).setOnClickListener(mOnClickSend);
		findViewById(R.id.cancel_btn).setOnClickListener(mOnClickCancel);
	}
}
