/*
 * Shows the current top bookmark's child groups in a Gallery; as a sub-navigator it also has a
 * header with the bookmark's label and icon, and as the top navigator a position indicator above
 * the gallery. onCreate picks the top bookmark, builds the adapter and then the gallery views.
 * onItemSelected and setTopGroup restyle the items, move the indicator and report group changes,
 * with mActivePosition keeping the same position from being reported twice.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

/**
 * An implementation of NavigatorLayoutBase where no scrolling menu is present but the subgroups
 * of the current tab are displayed in a gallery at the bottom. 
 */
public class NavigatorLayout4 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener 
{
	private static final String TAG = "NavigatorLayout4";
	
	/**
	 * Holds the position indicator; it is created only for a top navigator with more than one
	 * item.
	 */
	private LinearLayout mPositionContainer = null;
	private Gallery mGroupsGallery = null;
	private View mSubNavigator = null;
	/**
	 * Starts at 0, so selecting the first item at start reports no group change.
	 */
	private int mActivePosition = 0;
	
	public NavigatorLayout4(Context context) {
		this(context, null);
	}
	 	 
	public NavigatorLayout4(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.nav4_background);
	}	 
	 
	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		// A null id keeps the previous top bookmark; the top path then replaces an empty one with
		// the root "G000", so mCurTopBookmarkId must be non-null there.
		if (bookmarkId != null) {
        	mCurTopBookmarkId = bookmarkId;
        }
		
		final Context context  = getContext();
		boolean bAddPositionContainer = false;
		if (isSubNavigator) {
            if (mSubNavigator != null) {
            	removeView(mSubNavigator);
            }           
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
            mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_4, null);
            if (bookmark != null) {
            	// update label
            	TextView tvLabel = (TextView)mSubNavigator.findViewById(R.id.label);
            	tvLabel.setText(bookmark.Label);
            	
            	// update icon
            	Enclosure imageEnclosure = bookmark.getDefaultIcon();
            	if (imageEnclosure != null) {
            		ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
            		// Unlike the other layouts, no image size is set before the bitmap is fetched.
            		Bitmap bitmap = imageEnclosure.getBitmap();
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
			if (mCurTopBookmarkId.length() == 0) {
				mCurTopBookmarkId = "G000";
			}
			bAddPositionContainer = true;
		}
		mAdapter = new NavigatorAdapter(context, mCurTopBookmarkId);	
        addGalleryView(bAddPositionContainer);
        mInitialized = true;
	}
	
	protected void addGalleryView(boolean bAddPositionContainer) {
		if (mPositionContainer != null) {
            removeView(mPositionContainer);
		}
		final Context context = getContext();	
		if (mAdapter != null) {
			// The indicator appears only for the top navigator and only with more than one item.
			if (bAddPositionContainer && mAdapter.getCount() > 1) {
				final int toppadding = Utils.getPixels(context, 10);
				final int bottompadding = Utils.getPixels(context, 5);
				mPositionContainer = new LinearLayout(context);
				mPositionContainer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				mPositionContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mPositionContainer.setPadding(0, toppadding, 0, bottompadding);
				mPositionContainer.removeAllViews();
				addView(mPositionContainer);
			}
			if (mGroupsGallery != null) {
				removeView(mGroupsGallery);
			}
			mGroupsGallery = new Gallery(context);
			mGroupsGallery.setUnselectedAlpha(255);
			mGroupsGallery.setCallbackDuringFling(false);
			mGroupsGallery.setSpacing(0);			
			mGroupsGallery.setAdapter(mAdapter);
			mGroupsGallery.setOnItemSelectedListener(this);
			mGroupsGallery.setGravity(Gravity.BOTTOM);	
			addView(mGroupsGallery);
			// With no items the whole navigator is collapsed to height 0; its layout params are
			// cast to RelativeLayout.LayoutParams, so it is expected inside a RelativeLayout.
			if (mAdapter.getCount() == 0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
				params.height = 0;
				setLayoutParams(params);
			}
		}
	}
	
	/**
	 * Resets every visible child to size 12 in the unfocused colour, passes the position and item
	 * count to Utils.setProgressBar to update the indicator, then enlarges the selected view to 20
	 * in the focus colour. Each gallery child must be a TextView.
	 */
	protected void updateSelectedView(View v, int position) {
		if (mGroupsGallery != null) {
			int count = mGroupsGallery.getChildCount(); 
	        int defaultColor = getResources().getColor(R.color.color_nav4_text_not_focus);
	        for (int i = 0; i < count; i++) {
	        	TextView tView = (TextView) mGroupsGallery.getChildAt(i);
	        	tView.setTextSize(12);
	        	tView.setTextColor(defaultColor);     
	        }
	        if (mPositionContainer != null) {
	        	Utils.setProgressBar(mPositionContainer, position, mAdapter.getCount(), getContext());
	        }
	        if (v != null) {
	            int color = getResources().getColor(R.color.color_nav4_text_focus);
	            ((TextView) v).setTextSize(20);
	            ((TextView) v).setTextColor(color);      	
	        }
		}
	}

	@Override
	public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG, "setTopGroup bookmarkId=" + bookmarkId);
				
		if (mGroupsGallery != null) {
			// Does nothing before the gallery exists. An empty id keeps the current position;
			// otherwise the adapter gives the id's index.
			final int currentPos = mGroupsGallery.getSelectedItemPosition();
			int idx = currentPos;

			if (bookmarkId.length() != 0) {
				idx = mAdapter.getGroupIndex(bookmarkId);
			}
			
			if (idx == currentPos) {
				// If onItemSelected is not being called because next Id is already
				// selected, must refresh ui because group selection frame might 
				// just have moved from tab to tab.
				View v = mGroupsGallery.getSelectedView();
				if (v != null)
					updateSelectedView(v, idx);
			} else {
				mGroupsGallery.setSelection(idx);
			}		

			// The group is reported with bookmarkId as given, even when it is empty.
			notifyOnGroupChanged(bookmarkId);	
			mActivePosition = idx;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Restyles on every selection while initialized, reports a group only for a new position,
		// and clears mIgnoreDefaults.
		if (mInitialized) {
			updateSelectedView(v, position);			

			// Only notify when the selected position differs from the active one.
			if (mAdapter != null && position != mActivePosition) {
				notifyOnGroupChanged(mAdapter.getGroupId(position));
				mActivePosition = position;
			}
			mIgnoreDefaults = false;
		}			
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
