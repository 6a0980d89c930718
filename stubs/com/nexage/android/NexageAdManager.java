/*
 * Stand-in for the Nexage SDK's global settings (com.nexage.android.NexageAdManager), written from
 * the app's callers (data/AdvertisingCache.java, widget/AdView.java). Ad services are not rebuilt,
 * so the settings have nothing to configure: every method is a no-op.
 */
package com.nexage.android;

public final class NexageAdManager
{
	private NexageAdManager()
	{
	}

	public static void setApplicationName(String name)
	{
	}

	public static void setLogging(boolean enabled)
	{
	}

	public static void setDCN(String dcn)
	{
	}

	public static void setMediationURL(String url)
	{
	}

	public static void addCustomAttribute(String name, String value)
	{
	}
}
