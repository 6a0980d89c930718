package com.calvetro.mpp.controller.activity;

import java.net.HttpURLConnection;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;

/**
 * What the share dialogs (Twitter, Delicious, Facebook) have in common: the cancel button, and
 * the process line that shows the request going out and then the server's message or error.
 */
public abstract class ShareDialogController extends BaseActivityController {
	private final int mSendingId;
	private final int mSentId;
	private final int mFailedId;
	private String mResponse;
	private boolean mFailed;

	/**
	 * The three ids are string resources, shown while sending, after success with no server text,
	 * and after failure with no server text.
	 */
	protected ShareDialogController(int sendingId, int sentId, int failedId) {
		mSendingId = sendingId;
		mSentId = sentId;
		mFailedId = failedId;
	}

	protected final View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		public void onClick(View v) {
			getActivity().finish();
		}
	};

	@Override
	public void onStartProgress(MppServerBase ps) {
		// The request reports from its own thread, so the views change only through runOnUiThread.
		getActivity().runOnUiThread(mShowSending);
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		// A reply other than 200 is not parsed, so it leaves no error flag and no text.
		mFailed = ps.isResponeError() || completionCode != HttpURLConnection.HTTP_OK;
		// Both fields are set before the runnable is posted; mShowAnswer reads them on the UI
		// thread.
		mResponse = ps.getResponeString();
		getActivity().runOnUiThread(mShowAnswer);
	}

	private final Runnable mShowSending = new Runnable() {
		public void run() {
			// Send stays disabled while a request is out, so the message is not posted twice.
			findViewById(R.id.send_btn).setEnabled(false);
			TextView process = (TextView) findViewById(R.id.process);
			process.setVisibility(View.VISIBLE);
			process.setText(mSendingId);
			process.setTextColor(Color.LTGRAY);
		}
	};

	private final Runnable mShowAnswer = new Runnable() {
		public void run() {
			TextView process = (TextView) findViewById(R.id.process);
			if (mResponse.length() > 0)
				process.setText(mResponse);
			else
				process.setText(mFailed ? mFailedId : mSentId);
			process.setTextColor(mFailed ? 0xffff0000 : Color.LTGRAY);
			// After a failure the user may correct the message and send again.
			findViewById(R.id.send_btn).setEnabled(mFailed);
		}
	};
}
