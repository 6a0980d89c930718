/*
 * Reports whether the device screen is on by asking the PowerManager system service.
 */
package com.calvetro.mpp.util;

import android.content.Context;
import android.os.PowerManager;

public class EclairMr1ScreenState
{
	public static boolean isScreenOn(Context context)
	{
		PowerManager powerMan = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return(powerMan.isScreenOn());
	}
}
