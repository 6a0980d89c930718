/*
 * Shows one ad listing in a horizontal layout and opens its profile, the phone dialer or a map
 * when tapped. requestNewAd runs a XadRequest on a new thread with this view as callback;
 * onRequestComplete takes the top listing and posts mUpdateAd to the Handler, so the views are
 * rebuilt on the thread that created the view. Click listeners start an activity, tell the
 * listener and send a XadNotification on a separate thread. mListing, written on the worker thread
 * and read by the posted runnable and the click handlers, is the state they share.
 */
package com.calvetro.xad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.ironman.R;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class XadView extends LinearLayout implements XadRequestCallback
{	
	private XadViewListener	mListener = null;
	/**
	 * Created with the view, so it posts to the Looper of the constructing thread.
	 */
	private Handler mHandler = new Handler();
	private XadListing mListing = null;
	private String mPartnerId = null;
	private int mTextColor = 0;
	/**
	 * Zero means no gradient is set; any other value, a transparent color included, becomes the
	 * top of the gradient.
	 */
	private int mBackgroundColor = 0;
	/**
	 * Whether mUpdateAd plays the slide-in: true for fetched ads, false for content set through
	 * setListingContent.
	 */
	private boolean mDoAnimation = true;
	private boolean mDialEnabled = true;
	
	public final static String COUNTRY = "co";
	public final static String LATITUDE = "lat";
	public final static String LONGITUDE = "long";	
	public final static String KEYWORDS = "i";
	
	public XadView(Context context)
	{
		super(context);
	}

	public void setBaseUrl(String url) 
	{
		XadRequest.setBaseUrl(url);
	}
	
	public void setListener(XadViewListener listener)
	{
		mListener = listener;
	}	
	
	public void setTextFontColor(int color)
	{
		mTextColor = color;
	}
	
	public void setBackgroundColor(int color)
	{
		// Only stores the color; the gradient is built from it on the next mUpdateAd, not applied
		// at once.
		mBackgroundColor = color;
	}
	
	public void setDialEnabled(boolean enabled)
	{
		mDialEnabled = enabled;
	}
	
	public Object getListingContent()
	{
		return mListing;
	}
	
	/**
	 * Any object that is not an XadListing clears the ad, and the posted update then hides the
	 * view. mDoAnimation is cleared after posting; the runnable runs later, so when this is called
	 * on the handler's thread it sees false and skips the animation.
	 */
	public void setListingContent(Object content)
	{
		if (content instanceof XadListing)
			mListing = (XadListing)content;
		else
			mListing = null;
		mHandler.post(mUpdateAd);
		mDoAnimation = false;
	}	
			
	/**
	 * mPartnerId is kept for the click notifications of the listing that arrives.
	 */
	public void requestNewAd(HashMap<String, String> targetParams, String partnerId)
	{
		XadRequest request = new XadRequest(getContext(), partnerId, targetParams, this);
		new Thread(request).start();
		mPartnerId = partnerId;
	}
	
    public void onRequestStart(XadRequest request)
	{
    	if (mListener != null) {
    		mListener.onRequestAd(this);
    		mListing = null;
    	}
	}
    
    /**
     * Called on the request's worker thread, so listener callbacks arrive there and only the view
     * update is posted. With no listing the current display is left as it is, yet a 200 response
     * still reports onReceiveAd.
     */
    public void onRequestComplete(XadRequest request)
	{
    	mListing = request.getTopListing();
    	mDoAnimation = true;
    	
    	if (mListing != null)
    		mHandler.post(mUpdateAd);
    	
    	if (mListener != null) {
    		// A results status of 1 with an e_code replaces the 200, so that case reaches
    		// onFailedToReceiveAd with the server code.
    		if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
    			mListener.onReceiveAd(this);
    		}
    		else {
        		mListener.onFailedToReceiveAd(this, 0, request.getResponseCode());
    		}
    	}    		
	}
        
    /**
     * Rebuilds the view from scratch each time: removes the old children, inflates the layout and
     * fills it from mListing, or hides the whole view when there is none.
     */
    Runnable mUpdateAd = new Runnable() {
		public void run() {
			removeAllViews();
			setOrientation(LinearLayout.HORIZONTAL);
			Context context = getContext();
			
			// Set up a gradient from the top background color to a slightly darker shade.
			if (mBackgroundColor != 0) {
				// The bottom color is each RGB channel minus 32, clamped at 0, with alpha kept.
				// Example: 0xFF4080C0 gives red 32, green 96, blue 160; 0xFF102030 gives red 0,
				// green 0, blue 16.
				int alpha = Color.alpha(mBackgroundColor);
				int red = Color.red(mBackgroundColor) - 32;
				int green = Color.green(mBackgroundColor) - 32;
				int blue = Color.blue(mBackgroundColor) - 32;
				if (red < 0) red = 0;
				if (green < 0) green = 0;
				if (blue < 0) blue = 0;
				int endColor = Color.argb(alpha, red, green, blue);
				GradientDrawable bkDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {mBackgroundColor, endColor});
				setBackgroundDrawable(bkDrawable);
			}

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    inflater.inflate(R.layout.xad_phone, XadView.this, true);
		    
		    if (mListing != null)
		    {
		    	TextView tView = (TextView)findViewById(R.id.name);
				if (tView != null) {
					tView.setTextColor(mTextColor);
					tView.setText(mListing.getProperty("name"));
				}
				tView = (TextView)findViewById(R.id.s_desc);	
				if (tView != null) {
					tView.setTextColor(mTextColor);
					tView.setText(mListing.getProperty("s_desc"));
				}
				ImageView iView = (ImageView)findViewById(R.id.call_contact);	
				if (iView != null) {
					// The call icon and its separator show only when dialing is enabled and the
					// phone property is non-empty.
					if (mDialEnabled && mListing.getProperty("phone").length() > 0) {
						iView.setClickable(true);
						iView.setOnClickListener(mOnClickPhone);
						iView.setVisibility(View.VISIBLE);
						findViewById(R.id.call_separator).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.call_separator).setVisibility(View.GONE);
						iView.setVisibility(View.GONE);						
					}
				}	
				iView = (ImageView)findViewById(R.id.thumbimage);
				if (iView != null) {					
					if (mListing.hasLatLong()) {
						iView.setImageResource(R.drawable.map_small);
						iView.setVisibility(View.VISIBLE);
						iView.setClickable(true);						
						iView.setOnClickListener(mOnClickMap);
					} else {
						iView.setVisibility(View.GONE);
					}
				}	
				
				LinearLayout starsLayout = (LinearLayout)findViewById(R.id.stars_layout);
				if (starsLayout != null)
				{
					// Draws five stars with the first rating of them lit, e.g. rating 3 gives
					// three on and two off; 0 or less hides the row.
					int rating = mListing.getRating();
					if (rating > 0)
					{
						starsLayout.setVisibility(View.VISIBLE);
						for (int i = 0; i < 5; i++)
						{
							ImageView star = new ImageView(context);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							if (i < rating) {
								star.setImageResource(R.drawable.rate_star_small_on);
							} else {
								star.setImageResource(R.drawable.rate_star_small_off);
							}
							starsLayout.addView(star, params);
						}
					}
					else {
						starsLayout.setVisibility(View.GONE);
					}
				}

			    setClickable(true);
			    setOnClickListener(mOnClickAd);
			    
			    if (mDoAnimation)
			    	startAnimation(AnimationUtils.loadAnimation(getContext(),  R.anim.slide_top_to_bottom));
			    setVisibility(View.VISIBLE);			    
		    }
		    else {
				setVisibility(View.GONE);
		    }
		}
	};
	
	/**
	 * Dials the listing's phone number and sends a call/click notification.
	 */
	View.OnClickListener mOnClickPhone = new View.OnClickListener() {
		public void onClick(View v) {
			if (mListing != null)
			{
				Context context = getContext();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri url = Uri.parse("tel:" + mListing.getProperty("phone"));
				intent.setData(url);
				if (mListener != null) {
					mListener.onClickAd(XadView.this, url.toString());
				}
				context.startActivity(intent);
			    XadNotification notify = new XadNotification(mPartnerId, mListing.getID(),
			    		new String[] {"call", "click"});
			    new Thread(notify).start();
			}
		}
	};
	
	View.OnClickListener mOnClickAd = new View.OnClickListener() {
		public void onClick(View v) {
			if (mListing != null)
			{
				Context context = getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Picks the first url present in the order profile, business, details, more_info;
				// nothing happens when there is none.
				XadUrl url = mListing.getUrl(XadUrl.profile);
				if (url == null) 
					url = mListing.getUrl(XadUrl.business);
				if (url == null) 
					url = mListing.getUrl(XadUrl.details);
				if (url == null) 
					url = mListing.getUrl(XadUrl.more_info);
				if (url != null) {
					if (mListener != null) {
						mListener.onClickAd(XadView.this, url.getClick());					
					}
					intent.setData(Uri.parse(url.getClick()));
					context.startActivity(intent);
					
					// Profile clicks send no notification; the other url types send a click
					// notification.
					if (!url.isType(XadUrl.profile)) {
						XadNotification notify = new XadNotification(mPartnerId, mListing.getID(),
								new String[] {"click"});
						new Thread(notify).start();						
					}
				}
			}
		}
	};
	
	View.OnClickListener mOnClickMap = new View.OnClickListener() {
		public void onClick(View v) {
			if (mListing != null)
			{
				Context context = getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the listing's coordinates in a map app at zoom 20 and sends a map/click
				// notification.
				String url = "geo:" + mListing.getLatLong() + "?z=20";
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
				if (mListener != null)
					mListener.onClickAd(XadView.this, url);
			    XadNotification notify = new XadNotification(mPartnerId, mListing.getID(),
			    		new String[] {"map", "click"});
			    new Thread(notify).start();
			}
		}
	};	

}
