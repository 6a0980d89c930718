package com.calvetro.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static hub for Facebook session events: FacebookSDK and every FacebookAdapter register here, and
 * the controller and the logout thread fire the events. Listeners are never removed; each event
 * reaches every listener on the thread that fires it (onLogoutFinish comes from a worker thread).
 */
public class SessionEvents
{
	private static final CopyOnWriteArrayList<AuthListener> mAuthListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final CopyOnWriteArrayList<LogoutListener> mLogoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public interface AuthListener
	{
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public interface LogoutListener
	{
		public void onLogoutBegin();

		public void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener listener)
	{
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener)
	{
		mLogoutListeners.add(listener);
	}

	public static void onLoginSuccess()
	{
		for (AuthListener listener : mAuthListeners)
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error)
	{
		for (AuthListener listener : mAuthListeners)
			listener.onAuthFail(error);
	}

	public static void onLogoutBegin()
	{
		for (LogoutListener listener : mLogoutListeners)
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish()
	{
		for (LogoutListener listener : mLogoutListeners)
			listener.onLogoutFinish();
	}
}
