/*
 * Stand-in for the SmartAdServer (YOC) SDK's ad view (com.smartadserver.library.SmartAdServerAdView)
 * and its delegate, written from the app's callers (widget/AdView.java, data/AdvertisingCache.java).
 * The view shows nothing; SmartAdServerAd.refresh answers "no ad" through the delegate set here.
 */
package com.smartadserver.library;

import android.content.Context;
import android.widget.LinearLayout;

public class SmartAdServerAdView extends LinearLayout
{
	SmartAdServerAdViewDelegate mDelegate = null;

	/**
	 * Download callbacks, exactly the five the app's AdvertisingCache.AdvertisingItem overrides.
	 */
	public interface SmartAdServerAdViewDelegate
	{
		void onAdDownloadComplete(SmartAdServerAdView view);

		void onAdDownloadFailed(SmartAdServerAdView view);

		void onAdImageDownloadComplete(SmartAdServerAdView view, boolean fromCache);

		void onAdImageDownloadFailed(SmartAdServerAdView view, boolean fromCache);

		void onClick(SmartAdServerAdView view);
	}

	public SmartAdServerAdView(Context context)
	{
		super(context);
	}

	public void setDelegate(SmartAdServerAdViewDelegate delegate)
	{
		mDelegate = delegate;
	}
}
