/*
 * Stand-in for the Calnenix analytics SDK's queued event (com.calnenix.mobile.analytics.CalnenixDataPacket),
 * written from the given android/CalnenixAndroidDataStore.java, which builds one per row read.
 */
package com.calnenix.mobile.analytics;

public class CalnenixDataPacket
{
	private final long mId;
	private final long mUtc;
	private final String mPayload;
	private final int mRetryCount;

	public CalnenixDataPacket(long id, long utc, String payload, int retryCount)
	{
		mId = id;
		mUtc = utc;
		mPayload = payload;
		mRetryCount = retryCount;
	}

	public long getID()
	{
		return mId;
	}
}
