/*
 * Stand-in for the AdMarvel SDK's banner view (com.admarvel.android.ads.AdMarvelView), written from
 * the app's callers (widget/AdView.java, data/AdvertisingCache.java), not from the vendor's code.
 * Ad services are not rebuilt: a request never touches the network and always answers "no ad"
 * through the installed listener, posted on the main thread, so the app's own retry-and-close
 * logic runs.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Map;

public class AdMarvelView extends LinearLayout
{
	/**
	 * Error code passed with a "no ad" answer.
	 */
	private static final int NO_FILL_CODE = 204;

	private AdMarvelViewListener mListener = null;

	/**
	 * Callbacks of an ad request. The app implements every method without @Override.
	 */
	public interface AdMarvelViewListener
	{
		void onClickAd(AdMarvelView view, String url);

		void onFailedToReceiveAd(AdMarvelView view, int errorCode, Utils.ErrorReason reason);

		void onReceiveAd(AdMarvelView view);

		void onRequestAd(AdMarvelView view);

		void onClose();

		void onExpand();
	}

	public AdMarvelView(Context context)
	{
		super(context);
	}

	public AdMarvelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setListener(AdMarvelViewListener listener)
	{
		mListener = listener;
	}

	/**
	 * Nothing is drawn, so the colour is not used.
	 */
	public void setTextFontColor(int color)
	{
	}

	/**
	 * Answers on the main thread: onRequestAd, then onFailedToReceiveAd with NO_AD_FOUND, or with
	 * NO_NETWORK_CONNECTIVITY when the device has no active network.
	 */
	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				AdMarvelViewListener listener = mListener;
				if (listener == null)
					return;
				listener.onRequestAd(AdMarvelView.this);
				Utils.ErrorReason reason = Utils.ErrorReason.NO_AD_FOUND;
				ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
				if (info == null || !info.isConnected())
					reason = Utils.ErrorReason.NO_NETWORK_CONNECTIVITY;
				listener.onFailedToReceiveAd(AdMarvelView.this, NO_FILL_CODE, reason);
			}
		});
	}
}
