/*
 * Stand-in for the Calnenix analytics SDK's logger interface (com.calnenix.mobile.analytics.ICalnenixLogger),
 * with the methods the given android/CalnenixAndroidDataStore.java calls.
 */
package com.calnenix.mobile.analytics;

public interface ICalnenixLogger
{
	void d(String msg);

	void d(String msg, Throwable t);

	void e(String msg, Throwable t);
}
