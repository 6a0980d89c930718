/*
 * Stand-in for the Rhythm NewMedia SDK's ad listener (com.rhythmnewmedia.sdk.display.AdEventListener),
 * with exactly the callbacks the app's AdvertisingCache.InterstitialAdListener overrides.
 */
package com.rhythmnewmedia.sdk.display;

import com.rhythmnewmedia.sdk.NoAdReason;

public interface AdEventListener<T>
{
	void onAdReady(T view);

	void onAdReceived(T view);

	void onNoAdReceived(T view, NoAdReason reason);

	void onWillRequestAd(T view);
}
