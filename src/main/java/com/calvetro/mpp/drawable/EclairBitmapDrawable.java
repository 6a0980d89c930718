/*
 * Wraps a bitmap in a BitmapDrawable tied to the context's Resources, so the drawable takes its
 * density from them.
 */
package com.calvetro.mpp.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class EclairBitmapDrawable
{
	public static BitmapDrawable newInstance(Context context, Bitmap bitmap)
	{
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
