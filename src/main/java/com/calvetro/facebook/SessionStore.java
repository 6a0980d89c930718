package com.calvetro.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and its expiry) in SharedPreferences, so a sign-in
 * survives a restart. AppSettings calls loggedIn(Context) by reflection.
 */
public class SessionStore
{
	private static final String PREFS_NAME = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	/**
	 * Stores the session of the given object; returns whether the write succeeded.
	 */
	public static boolean save(Facebook session, Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}

	/**
	 * Loads the stored session into the given object; returns whether it is now valid.
	 */
	public static boolean restore(Facebook session, Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * True while a token is stored.
	 */
	public static boolean loggedIn(Context context)
	{
		String token = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(TOKEN, null);
		return token != null && token.length() > 0;
	}
}
