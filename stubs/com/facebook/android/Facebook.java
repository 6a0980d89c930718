/*
 * Stand-in for the Facebook Android SDK's session object (com.facebook.android.Facebook, the old
 * Graph/dialog API), written from the app's callers in com.calvetro.facebook, not from Facebook's
 * code. It is a sign-in service, so nothing reaches facebook.com:
 * - authorize signs in at once: it issues a session token (valid 60 days) and answers
 *   DialogListener.onComplete with "access_token" and "expires_in", posted on the main thread;
 * - request answers the Graph calls the app makes from GraphStore, a small in-memory Graph of its
 *   own (the signed-in user "me", a home feed of a few posts, likes and comments the app's posts
 *   change, one photo album); without a valid session it answers an OAuthException error;
 * - dialog("feed") adds the shared link to the feed and answers onComplete with "post_id";
 * - logout clears the session.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class Facebook
{
	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	/**
	 * Callbacks of authorize and dialog.
	 */
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	/**
	 * True while a token is held and has not expired (an expiry of 0 never expires).
	 */
	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	/**
	 * Expiry time in milliseconds since the epoch, 0 for never.
	 */
	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public void setAccessExpires(long time)
	{
		mAccessExpires = time;
	}

	/**
	 * Signs in: issues a token and answers onComplete on the main thread.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				mAccessToken = "stand-in-" + UUID.randomUUID().toString();
				mAccessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
				Bundle values = new Bundle();
				values.putString("access_token", mAccessToken);
				values.putString("expires_in", String.valueOf(SESSION_SECONDS));
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Sign-in answers at once, so no login activity returns here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Only the "feed" dialog exists: it posts the parameters (link, caption, description, picture,
	 * message) as the signed-in user and answers onComplete with "post_id", on the main thread.
	 */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!"feed".equals(action))
				{
					listener.onError(new DialogError("Unsupported dialog: " + action, -1, null));
				}
				else if (!isSessionValid())
				{
					listener.onFacebookError(new FacebookError("An active access token must be used"));
				}
				else
				{
					Bundle values = new Bundle();
					values.putString("post_id", GraphStore.postToFeed(parameters));
					listener.onComplete(values);
				}
			}
		});
	}

	/**
	 * Answers a Graph call from GraphStore, as the JSON text (or "true") Graph would send. Blocking,
	 * like the real call; the app calls it from worker threads.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException
	{
		if (!isSessionValid())
			return GraphStore.error("OAuthException", "An active access token must be used to query information about the current user.");
		return GraphStore.answer(graphPath, (parameters != null) ? parameters : new Bundle(), httpMethod);
	}

	/**
	 * Ends the session; answers "true".
	 */
	public String logout(Context context) throws IOException
	{
		// The SDK also clears its cookies and expires the session on the server here; this only
		// forgets the token.
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}
}
