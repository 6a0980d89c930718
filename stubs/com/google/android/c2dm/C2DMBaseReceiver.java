/*
 * Stand-in for the C2DM client library's base service (com.google.android.c2dm.C2DMBaseReceiver),
 * written from the app's subclass com.calvetro.mpp.ironman.C2DMReceiver, not from the library's
 * code. The C2DM service itself is gone; C2DMessaging plays its part.
 *
 * An IntentService-like service: each start command is handed to onHandleIntent, which dispatches
 *   com.google.android.c2dm.intent.REGISTRATION with "registration_id" -> keeps the id, onRegistered
 *                                               with "unregistered"    -> clears the id, onUnregistered
 *                                               with "error"           -> onError
 *   com.google.android.c2dm.intent.RECEIVE                             -> onMessage (extras as sent)
 * Unlike a real IntentService it runs onHandleIntent at once on the thread that delivers the start
 * command (the main thread), so Robolectric runs it synchronously:
 *   Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
 */
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class C2DMBaseReceiver extends Service
{
	static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private final String mSenderId;

	public C2DMBaseReceiver(String senderId)
	{
		mSenderId = senderId;
	}

	/**
	 * A message arrived; the app reads its "message" extra.
	 */
	protected abstract void onMessage(Context context, Intent intent);

	/**
	 * Registration or unregistration failed; errorId is the C2DM error name (e.g. INVALID_SENDER).
	 */
	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId)
	{
	}

	public void onUnregistered(Context context)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			onHandleIntent(intent);
		}
		finally
		{
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		Context context = getApplicationContext();
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction()))
		{
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (error != null)
			{
				// Every error goes straight to onError. The library's receiver also retried
				// SERVICE_NOT_AVAILABLE with a backoff, which this stub doesn't.
				onError(context, error);
			}
			else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null)
			{
				C2DMessaging.setRegistrationId(context, "");
				onUnregistered(context);
			}
			else if (registrationId != null)
			{
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
		}
		else if (C2DM_INTENT.equals(intent.getAction()))
		{
			onMessage(context, intent);
		}
	}
}
