/*
 * Wraps a bitmap in a BitmapDrawable without a context, for API levels below 5.
 */
package com.calvetro.mpp.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class CupcakeBitmapDrawable
{
	public static BitmapDrawable newInstance(Bitmap bitmap)
	{
		return new BitmapDrawable(bitmap);
	}
}
