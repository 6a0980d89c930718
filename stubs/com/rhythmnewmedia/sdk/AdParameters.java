/*
 * Stand-in for the Rhythm NewMedia SDK's global parameters (com.rhythmnewmedia.sdk.AdParameters),
 * written from the app's caller (data/AdvertisingCache.java). Ad services are not rebuilt, so the
 * app id configures nothing.
 */
package com.rhythmnewmedia.sdk;

public class AdParameters
{
	public static void setAppId(String appId)
	{
	}
}
