/*
 * Stand-in for the SmartAdServer (YOC) SDK's ad request (com.smartadserver.library.SmartAdServerAd),
 * written from the app's caller (widget/AdView.java). Ad services are not rebuilt: refresh never
 * touches the network and answers onAdDownloadFailed through the view's delegate, posted on the
 * main thread, so the app's own retry-and-close logic runs.
 */
package com.smartadserver.library;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public class SmartAdServerAd
{
	/**
	 * Creative types; the app asks for banners.
	 */
	public enum SmartAdServerAdType
	{
		BANNER(1);

		private final int mValue;

		SmartAdServerAdType(int value)
		{
			mValue = value;
		}

		public int getValue()
		{
			return mValue;
		}
	}

	public SmartAdServerAd()
	{
	}

	public void setCreativeType(int type)
	{
	}

	public void setTextColor(int color)
	{
	}

	public static void setLocation(Location location)
	{
	}

	/**
	 * Requests an ad into the view; answers onAdDownloadFailed on the main thread.
	 * @param mode the app passes "S"
	 * @param target URL-encoded keywords
	 * @param extra the app passes null
	 */
	public void refresh(final SmartAdServerAdView view, Activity activity, String siteId, String pageId,
			String formatId, String mode, String target, Object extra)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (view.mDelegate != null)
					view.mDelegate.onAdDownloadFailed(view);
			}
		});
	}
}
