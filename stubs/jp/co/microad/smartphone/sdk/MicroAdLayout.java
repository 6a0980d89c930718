/*
 * Stand-in for the MicroAd SDK's ad layout (jp.co.microad.smartphone.sdk.MicroAdLayout), written
 * from the app's caller (widget/AdView.java). The app installs no listener for it, so this is an
 * empty layout: init and reload do nothing and no ad is ever shown.
 */
package jp.co.microad.smartphone.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class MicroAdLayout extends FrameLayout
{
	public MicroAdLayout(Context context)
	{
		super(context);
	}

	public void init(Activity activity)
	{
	}

	public void reload()
	{
	}
}
