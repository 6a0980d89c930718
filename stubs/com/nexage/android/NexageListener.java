/*
 * Stand-in for the Nexage SDK's listener (com.nexage.android.NexageListener), with exactly the
 * callbacks the app's AdvertisingCache.AdvertisingItem implements.
 */
package com.nexage.android;

public interface NexageListener
{
	void onDisplayAd(NexageBaseAdView view);

	void onFailedToReceiveAd(NexageBaseAdView view);

	void onReceiveAd(NexageBaseAdView view);
}
