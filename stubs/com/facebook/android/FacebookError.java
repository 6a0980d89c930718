/*
 * Stand-in for the Facebook Android SDK's API error (com.facebook.android.FacebookError), written
 * from the app's callers (facebook/FacebookSimpleController.java).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is kept; the SDK's FacebookError also carries an error type and code.
	 */
	public FacebookError(String message)
	{
		super(message);
	}
}
