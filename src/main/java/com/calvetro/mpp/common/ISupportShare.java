/*
 * Describes one share target: its label, launch Intent, action code, credential check and setup,
 * whether links get shortened, and icon forms.
 */
package com.calvetro.mpp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ISupportShare {
	String getLabel();

	Intent getIntent(Context cntx);

	int getAction();

	boolean credentialsSet();

	void configureCredentials(Activity cntx);

	boolean shortenUrl();

	int getIconResourceId();

	Drawable getIconDrawable();

	Bitmap getIconBitmap();
}
