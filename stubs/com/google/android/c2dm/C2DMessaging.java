/*
 * Stand-in for the C2DM client library's entry point (com.google.android.c2dm.C2DMessaging), written
 * from the app's caller (mpp/SettingsActivity.java), not from the library's code. The C2DM service
 * is gone, so this plays its part: register issues a registration id (kept in SharedPreferences
 * "com.google.android.c2dm" under "dm_registration" once delivered; a new register reuses it) and
 * answers, like the service did, with a REGISTRATION intent; unregister answers with
 * "unregistered"; an empty sender answers with error INVALID_SENDER. The answer is posted on the
 * main thread to C2DMBroadcastReceiver, which starts the app's C2DMReceiver service with it.
 *
 * Under Robolectric the started service is only recorded, so a test runs it:
 *   C2DMessaging.register(app, "sender");
 *   shadowOf(Looper.getMainLooper()).idle();
 *   Intent answer = shadowOf(app).getNextStartedService();
 *   Robolectric.buildService(C2DMReceiver.class, answer).create().startCommand(0, 1);
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class C2DMessaging
{
	static final String PREFERENCE = "com.google.android.c2dm";
	static final String REGISTRATION_KEY = "dm_registration";

	public static void register(Context context, String senderId)
	{
		Intent answer = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		if (senderId == null || senderId.length() == 0)
		{
			answer.putExtra(C2DMBaseReceiver.EXTRA_ERROR, "INVALID_SENDER");
		}
		else
		{
			String registrationId = getRegistrationId(context);
			if (registrationId.length() == 0)
				registrationId = "APA91-" + UUID.randomUUID().toString().replace("-", "");
			answer.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, registrationId);
		}
		deliver(context, answer);
	}

	public static void unregister(Context context)
	{
		Intent answer = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		answer.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
		deliver(context, answer);
	}

	/**
	 * The registration id delivered last, or "" when not registered (never null).
	 */
	public static String getRegistrationId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getString(REGISTRATION_KEY, "");
	}

	static void setRegistrationId(Context context, String registrationId)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString(REGISTRATION_KEY, registrationId);
		editor.commit();
	}

	private static void deliver(Context context, final Intent answer)
	{
		final Context app = context.getApplicationContext();
		answer.setPackage(app.getPackageName());
		answer.addCategory(app.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				new C2DMBroadcastReceiver().onReceive(app, answer);
			}
		});
	}
}
