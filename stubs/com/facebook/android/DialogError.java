/*
 * Stand-in for the Facebook Android SDK's dialog error (com.facebook.android.DialogError), written
 * from the app's callers (facebook/FacebookSimpleController.java).
 */
package com.facebook.android;

public class DialogError extends Throwable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK exposes these through getters.
	 */
	private final int mErrorCode;
	private final String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl)
	{
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}
}
