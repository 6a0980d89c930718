/*
 * Stand-in for the C2DM client library's broadcast receiver (com.google.android.c2dm.C2DMBroadcastReceiver),
 * which the manifest declares for the RECEIVE and REGISTRATION intents. Written from the manifest
 * and the app's service, not from the library's code: it hands each intent to the app's service
 * <package>.C2DMReceiver (com.calvetro.mpp.ironman.C2DMReceiver) with startService.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".C2DMReceiver");
		// Unlike the library, this takes no wake lock before starting the service.
		context.startService(service);
	}
}
