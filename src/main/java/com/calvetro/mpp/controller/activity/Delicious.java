package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.data.DeliciousItem;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppDelicious;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Delicious share dialog (layout delicious in GenericDialog). The intent carries the link in
 * EXTRA_TEXT and the story title in EXTRA_TITLE. Send saves the bookmark with the user's note and
 * tags under the stored Delicious account (MppDelicious); the server's message or error shows in
 * the process line.
 */
public class Delicious extends ShareDialogController {
	public Delicious() {
		// Texts the process line shows while sending, after success and after failure.
		super(R.string.share_d_sending, R.string.share_d_sent, R.string.share_d_failed);
	}

	private String mTitle;
	private String mUrl;

	private final View.OnClickListener mOnClickSend = new View.OnClickListener() {
		public void onClick(View v) {
			String note = ((EditText) findViewById(R.id.note)).getText().toString();
			String tag = ((EditText) findViewById(R.id.tag)).getText().toString();
			// Stamp in UTC with a literal Z, in US locale so the digits are ASCII. For example,
			// 14:05:09 UTC gives the time part T14:05:09Z.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			DeliciousItem item = new DeliciousItem(mTitle, mUrl, format.format(new Date()), tag, note, 0);
			// The request runs off the UI thread; its outcome shows in the process line.
			new Thread(new MppDelicious(Delicious.this, item)).start();
		}
	};

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		// Either extra may be absent; the fields then show nothing.
		mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		((TextView) findViewById(R.id.story_title)).setText(mTitle);
		((TextView) findViewById(R.id.url)).setText(mUrl);

		findViewById(R.id.send_btn).setOnClickListener(mOnClickSend);
		findViewById(R.id.cancel_btn).setOnClickListener(mOnClickCancel);
	}
}
