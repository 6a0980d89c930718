/*
 * Stand-in for the Nexage SDK's base ad view (com.nexage.android.NexageBaseAdView): the type the
 * app's NexageListener receives (data/AdvertisingCache.java). Written from the app's callers.
 */
package com.nexage.android;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class NexageBaseAdView extends LinearLayout
{
	public NexageBaseAdView(Context context)
	{
		super(context);
	}
}
