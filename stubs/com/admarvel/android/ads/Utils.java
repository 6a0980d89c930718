/*
 * Stand-in for the AdMarvel SDK's com.admarvel.android.ads.Utils, of which the app uses only the
 * nested ErrorReason (data/AdvertisingCache.java, fully qualified). Written from that caller.
 */
package com.admarvel.android.ads;

public class Utils
{
	/**
	 * Why a request got no ad. The app treats NO_NETWORK_CONNECTIVITY as "stop asking".
	 */
	public enum ErrorReason
	{
		NO_NETWORK_CONNECTIVITY,
		NO_AD_FOUND
	}
}
