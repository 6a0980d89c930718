/*
 * Stand-in for the SmartAdServer (YOC) SDK's banner view (com.smartadserver.library.SmartAdServerAdBannerView),
 * the view widget/AdView.java creates and adds to its layout.
 */
package com.smartadserver.library;

import android.content.Context;

public class SmartAdServerAdBannerView extends SmartAdServerAdView
{
	public SmartAdServerAdBannerView(Context context)
	{
		super(context);
	}
}
