/*
 * Stand-in for the Rhythm NewMedia SDK's full-screen ad (com.rhythmnewmedia.sdk.display.InterstitialAdView),
 * written from the app's caller (data/AdvertisingCache.java). Ad services are not rebuilt: a
 * request never touches the network and answers onWillRequestAd then onNoAdReceived through the
 * installed listener, posted on the main thread, so the app's own retry logic runs. Since no ad is
 * ever ready, the app never shows one.
 */
package com.rhythmnewmedia.sdk.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.rhythmnewmedia.sdk.NoAdReason;

public class InterstitialAdView extends View
{
	private AdEventListener<InterstitialAdView> mListener = null;

	public InterstitialAdView(Context context)
	{
		super(context);
	}

	public void setAdEventListener(AdEventListener<InterstitialAdView> listener)
	{
		mListener = listener;
	}

	public void requestNewAd()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				AdEventListener<InterstitialAdView> listener = mListener;
				if (listener == null)
					return;
				listener.onWillRequestAd(InterstitialAdView.this);
				listener.onNoAdReceived(InterstitialAdView.this, NoAdReason.NO_FILL);
			}
		});
	}

	/**
	 * No ad is ever loaded, so there is no title.
	 */
	public String getCurrentAdTitle()
	{
		return "";
	}

	/**
	 * Nothing to show: no ad is ever loaded.
	 */
	public void showAsTakeover()
	{
	}
}
