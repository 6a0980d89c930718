package com.calvetro.facebook;

import android.os.Handler;
import android.os.Looper;

import com.calvetro.mpp.debug.Diagnostics;

/**
 * Result listener for a like, unlike or comment request that runs one stored Runnable when the
 * request succeeds. Any response counts as success (FacebookItem reports success with an empty
 * response); an error runs nothing. Responses arrive on worker threads, so the Runnable is posted
 * to the main thread, where the item state it changes is read.
 */
public class SimpleApiResponseHandler implements FacebookResultsListener
{
	private static final String TAG = "SimpleApiResponseHandler";

	private Runnable mOnSuccess = null;

	public SimpleApiResponseHandler()
	{
	}

	public void onSuccessRun(Runnable runnable)
	{
		mOnSuccess = runnable;
	}

	@Override
	public void onFacebookResponse(String jsonString, boolean isDeltaUpdate)
	{
		if (mOnSuccess != null)
			new Handler(Looper.getMainLooper()).post(mOnSuccess);
	}

	@Override
	public void onFacebookError()
	{
		Diagnostics.w(TAG, "request failed");
	}
}
