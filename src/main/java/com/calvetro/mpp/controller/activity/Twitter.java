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
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppTwitter;

/**
 * Twitter share dialog (layout twitter in GenericDialog). The intent carries the link in
 * EXTRA_TEXT, the story title in EXTRA_TITLE and the starting message in EXTRA_SUBJECT. Send posts
 * the message and link as the stored Twitter user (MppTwitter); the server's message or error
 * shows in the process line.
 */
public class Twitter extends ShareDialogController {
	public Twitter() {
		super(R.string.share_twitter_sending, R.string.share_twitter_sent, R.string.share_twitter_failed);
	}

	private static final int MAX_TWEET = 140;

	private String mUrl;

	private final View.OnClickListener mOnClickSend = new View.OnClickListener() {
		public void onClick(View v) {
			String message = ((EditText) findViewById(R.id.message)).getText().toString();
			// The post runs on its own thread; the message is read here, on the UI thread, at the
			// moment of the click.
			new Thread(new MppTwitter(Twitter.this, false, message, mUrl)).start();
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
			// E.g. a 100-character message and a 22-character link leave 140 - 100 - 1 - 22 = 17;
			// below 0 the count turns red.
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
		// mUrl is set above and the watcher is added before setText, so the count already reflects
		// the starting message.
		message.addTextChangedListener(mCountWatcher);
		message.setText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));

		findViewById(R.id.send_btn).setOnClickListener(mOnClickSend);
		findViewById(R.id.cancel_btn).setOnClickListener(mOnClickCancel);
	}
}
