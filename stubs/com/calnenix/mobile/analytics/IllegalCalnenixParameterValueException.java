/*
 * Stand-in for the Calnenix analytics SDK's checked exception (com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException),
 * which data/EventLog.java catches around every collector call. The stand-in collector throws it
 * when a required argument (the event path or application name) is null or empty.
 */
package com.calnenix.mobile.analytics;

public class IllegalCalnenixParameterValueException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IllegalCalnenixParameterValueException(String message)
	{
		super(message);
	}
}
