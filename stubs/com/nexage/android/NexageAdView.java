/*
 * Stand-in for the Nexage SDK's banner view (com.nexage.android.NexageAdView), written from the
 * app's callers (widget/AdView.java). Ad services are not rebuilt: rollover() never touches the
 * network and answers "no ad" (onFailedToReceiveAd) through the installed listener, posted on the
 * main thread, so the app's own retry-and-close logic runs.
 */
package com.nexage.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NexageAdView extends NexageBaseAdView
{
	private NexageListener mListener = null;

	/**
	 * @param position "header", "footer" or "body"
	 */
	public NexageAdView(String position, Context context)
	{
		super(context);
	}

	public void setListener(NexageListener listener)
	{
		mListener = listener;
	}

	/**
	 * The app passes 0: no automatic refresh (the stand-in never refreshes anyway).
	 */
	public void setRefreshInterval(int seconds)
	{
	}

	/**
	 * Requests an ad; answers onFailedToReceiveAd on the main thread.
	 */
	public void rollover()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (mListener != null)
					mListener.onFailedToReceiveAd(NexageAdView.this);
			}
		});
	}
}
