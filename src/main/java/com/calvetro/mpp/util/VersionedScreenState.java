/*
 * Checks the screen through PowerManager on API level 7 or later, and always reports the screen as
 * on for older levels.
 */
package com.calvetro.mpp.util;

import android.content.Context;
import android.os.Build;

public class VersionedScreenState
{
	public static boolean isScreenOn(Context context)
	{
		if (Integer.parseInt(Build.VERSION.SDK) >= 7)
		{
			return(EclairMr1ScreenState.isScreenOn(context));
		}
		else
		{
			return(true);
		}
	}
}
