package com.calvetro.mpp.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

// Picks the BitmapDrawable constructor that the running API level supports
public class VersionedBitmapDrawable
{
	public static BitmapDrawable newInstance(Context context, Bitmap bitmap)
	{
		// Build.VERSION.SDK is a string, so it is parsed to compare it with API level 5.
		if (Integer.parseInt(Build.VERSION.SDK) < 5)
			return CupcakeBitmapDrawable.newInstance(bitmap);
		else
			return EclairBitmapDrawable.newInstance(context, bitmap);
	}
}
