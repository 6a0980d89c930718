/*
 * Describes one share option by an action code and answers what a share menu needs for it: label,
 * icon resource id, whether URLs should be shortened, whether stored credentials exist, and the
 * intent to launch. credentialsSet checks stored settings for the actions that need a login.
 * configureCredentials starts a login activity for result. getIntent builds either a standard send
 * or view intent or a GenericDialog intent that names a controller class and layout. The built
 * intent is cached on the item.
 */
package com.calvetro.mpp.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.calvetro.mpp.FBLoginActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.LoginActivity;
import com.calvetro.mpp.common.ISupportShare;
import com.calvetro.mpp.ironman.R;

/**
 * Generic share entry identified by its action type
 *
 */
public class ShareItem implements ISupportShare 
{
	public final static int EmailAction = 0;
	public final static int SMSAction = 1;
	public final static int TwitterAction = 2;
	public final static int FaceBookAction = 3;
	public final static int SystemAction = 4;
	public final static int DeliciousAction = 5;
	/**
	 * CustomAction has no case in getIntent, so its intent is null, and credentialsSet always
	 * reports false for it.
	 */
	public final static int CustomAction = 99;

	private int mIcon;
	private String mTitle;
	private String mDescr;		// Unused
	private int mAction = -1;	// Default to undefined
	/**
	 * Set on the first getIntent call that produces an intent; after that, the context passed to
	 * later calls is not used.
	 */
	private Intent mIntent;		// Generated on-the-fly
	private boolean mShortenUrl = false;
	
	/**
	 * Ctor
	 * 
	 * @param iconId            Icon of entry
	 * @param title             Title
	 * @param action            Share action type
	 * @param shortenUrl        Do we require a shortening URL service?
	 */
	public ShareItem(int iconId, String title, int action, boolean shortenUrl)
	{
		super();
		mIcon = iconId;
		mTitle = title;
		mAction = action;
		mShortenUrl = shortenUrl;
	}

	public String getLabel()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescr;
	}

	public int getAction()
	{
		return mAction;
	}

	public int getIconResourceId()
	{
		return mIcon;
	}
	
	@Override
	public Bitmap getIconBitmap()
	{
	    return null;
	}
	
	@Override
	public Drawable getIconDrawable() 
	{
	    return null;
	}
	
	@Override
	public boolean shortenUrl()
	{
		return mShortenUrl;
	}
	
	@Override
	public boolean credentialsSet()
	{
	    boolean result = true;	// Assume no credentials necessary
		switch (mAction)
		{
			case TwitterAction:
				// Twitter counts as configured only when a stored Twitter user name is non-empty.
				result = !AppSettings.getInstance().getTwitterUser().equals("") ? true : false;
				break;
			case FaceBookAction:
			    // if android sdk is present, i ignore the FacebookSession
			    if(Configuration.facebookSDKEnabled()){result = true;}
			    else
			    {
			        // Without the SDK, a non-empty stored Facebook session string is required
			        // instead.
			        result = !AppSettings.getInstance().getFBSession().equals("") ? true : false;   
			    }
				break;
			case DeliciousAction:
				result = !AppSettings.getInstance().getDUser().equals("") ? true : false;
				break;
			case CustomAction:
				//custom action can only be executed
				result=false;
		}
		
		return result;
	}
	
	@Override
	public Intent getIntent(Context ctx) 
	{
		// Building runs only while the cache is null, so an action with no matching case goes
		// through the switch again on every call and keeps returning null.
		if (mIntent == null)
		{
			Intent intent = null;
			switch (mAction)
			{
				case EmailAction:
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					break;
				case SMSAction:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setType("vnd.android-dir/mms-sms");
					break;
				case TwitterAction:
					// Social actions open the app's GenericDialog and pass the controller class
					// name and layout resource id as extras.
					intent = new Intent(ctx, GenericDialog.class);
					intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Twitter");
					intent.putExtra("LAYOUT_ID", R.layout.twitter);
					intent.setType("text/plain");
					break;
				case FaceBookAction:
					intent = new Intent(ctx, GenericDialog.class);
					if(Configuration.facebookSDKEnabled())
					{
		                intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.facebook.FacebookSimpleController");
		                // layout is contained in the controller
	                    intent.putExtra("LAYOUT_ID", -1);					    
					}
					else
					{
					    intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Facebook");
	                    intent.putExtra("LAYOUT_ID", R.layout.facebook);					    
					}
					intent.setType("text/plain");
					break;
				case SystemAction:
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					break;
				case DeliciousAction:
					intent = new Intent(ctx, GenericDialog.class);
					intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Delicious");
					intent.putExtra("LAYOUT_ID", R.layout.delicious);
					intent.setType("text/plain");
					break;			
			}
			mIntent = intent;
		}
		
		return mIntent;
	}

	@Override
	public void configureCredentials(Activity a) 
	{
		Intent i;

		// If we are configuring faceBook, we need to show the FB auth screen.
		// Otherwise, show configure screen/ scheme
		if (getAction() == ShareItem.FaceBookAction)
		{
			i = new Intent(a, FBLoginActivity.class);			
		}
		else
		{
			i = new Intent(a, LoginActivity.class);
		}
		i.putExtra("action", getAction());
		// Request code 1 is the same for every action; the action code goes along as the "action"
		// extra so the login screen knows which service it is configuring.
		a.startActivityForResult(i, 1);		
	}
	
}
