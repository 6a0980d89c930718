/*
 * Shows a navigator without a scrolling menu: as a sub-navigator it shows one bookmark's label and
 * icon, and as the top navigator it adds no views. Either way it creates a NavigatorAdapter, and
 * setTopGroup does nothing.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

/**
 * An implementation of NavigatorLayoutBase where no scrolling menu is present.
 */
public class NavigatorLayout3 extends NavigatorLayoutBase 
{
	protected View mSubNavigator = null;
	
	public NavigatorLayout3(Context context) {
		this(context, null);
	}
	 	 
	public NavigatorLayout3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		if (isSubNavigator) {
            // Drops the previous header so that calling onCreate again does not stack headers.
            if (mSubNavigator != null) {
            	removeView(mSubNavigator);
            }           
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           
            Bookmark bookmark = null;
            // A null id skips the lookup, leaving the label and icon as inflated.
            if (bookmarkId != null) {
            	bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
            }
            mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_3, null);
            if (bookmark != null) {
            	// update label
            	TextView tvLabel = (TextView)mSubNavigator.findViewById(R.id.label);
            	tvLabel.setText(bookmark.Label);
            	
            	// update icon
            	Enclosure imageEnclosure = bookmark.getDefaultIcon();
            	if (imageEnclosure != null) {
            		ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
            		final int pixels = Utils.getPixels(getContext(), 30);
            		imageEnclosure.setImageSize(pixels, pixels);
            		Bitmap bitmap = imageEnclosure.getBitmap();

	    			// When the bitmap is not ready, the view is tagged with the bookmark id and
	    			// registered to be told when the image arrives.
	    			if (bitmap != null)	{
	    				ivIcon.setImageBitmap(bitmap);
	    			} else {
	    				if (mHandler == null) {
	    					mHandler = new Handler();
	    				}
	    				ivIcon.setTag(bookmark.Id);
	    				imageEnclosure.setImageReadyListener(this, ivIcon);
	    			}
            	}
            }
            addView(mSubNavigator);
		} else {
			// The top navigator keeps the children of the root "G000" but adds no views, since
			// this layout has no menu; the pages still follow them through mAdapter.
			mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks("G000");		
		}
		// A sub-navigator lists the children of the given id, which may be null; the top navigator
		// lists the root's children.
		mAdapter = new NavigatorAdapter(getContext(), isSubNavigator ? bookmarkId : "G000");
		mInitialized = true;		
	}

	@Override
	public void setTopGroup(String bookmarkId) {
		// NoOp
	}
}
