/*
 * Builds a navigator view that shows the current top bookmark's label in a header above a
 * horizontal Gallery of that bookmark's child groups, and reports group selections to the base
 * class. onCreate must run first: it picks the current top bookmark, builds the NavigatorAdapter
 * for it and adds the gallery. Only after that does it set mInitialized, so selection callbacks
 * fired while building are ignored. Selections reach onItemSelected from the user or through
 * setTopGroup, which restyles the tabs and calls notifyOnGroupChanged with the selected group's
 * id.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

public class NavigatorLayout5 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener{
    private static final String TAG = "NavigatorLayout5";

	private Gallery mGroupsGallery = null;
    protected View mSubNavigator = null;


    public NavigatorLayout5(Context context) {
		this(context, null);
	}
	public NavigatorLayout5(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	private OnClickListener mOnClickTopBookmark = new OnClickListener() {
		public void onClick(View v) {
		}
	};

	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
        if (bookmarkId != null) {
        	mCurTopBookmarkId = bookmarkId;
        }
        
        if(isSubNavigator){
        	if (mSubNavigator != null) {
                removeView(mSubNavigator);
            }
        } else {
        	// Top bookmarks are the children of "G000". When no current id is set, the first child
        	// becomes current; for example, children [X, Y] make X current.
        	mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks("G000");
        	if (mCurTopBookmarkId.length() ==0 && mTopBookmarks.size() > 0) {
            	mCurTopBookmarkId = mTopBookmarks.get(0).Id;
            }
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View navLayout = inflater.inflate(R.layout.navigator_layout_5, null);
            navLayout.setOnClickListener(mOnClickTopBookmark);
            
            Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mCurTopBookmarkId);
            
			TextView tvBookmark = (TextView)navLayout.findViewById(R.id.bookmark_title);
			tvBookmark.setText(bookmark.Label);
            
			addView(navLayout);
        }
        
        // The adapter is built after the current id is settled, so the gallery lists that
        // bookmark's groups. addGalleryView reads mAdapter, so this order is required.
        mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
        addGalleryView(); 
        
        mInitialized = true;
	}
	
	/**
	 * Removing the previous gallery first keeps repeated calls from stacking several galleries in
	 * the layout.
	 */
	protected void addGalleryView() {
		if(mGroupsGallery != null){
			removeView(mGroupsGallery);
		}
		
        mGroupsGallery = new Gallery(getContext());
        // Unselected items stay fully opaque. Selection callbacks wait until a fling stops, so
        // onItemSelected fires for the settled position rather than for each item passed.
        mGroupsGallery.setUnselectedAlpha(255f);
        mGroupsGallery.setCallbackDuringFling(false);
        mGroupsGallery.setAdapter(mAdapter);
        mGroupsGallery.setOnItemSelectedListener(this);
        mGroupsGallery.setGravity(Gravity.CENTER_VERTICAL);
        mGroupsGallery.setSpacing(0);
        
        addView(mGroupsGallery);
	}
	
	/**
	 * Resets every visible child to the plain unfocused style, then bolds the selected one.
	 * Children are cast to TextView, so the adapter must produce TextViews. When v is null, the
	 * child at index position among the visible children is used.
	 */
	protected void updateSelectedView(View v, int position) {
		Diagnostics.d(TAG, "updateSelectedView position="+position);
        int count = mGroupsGallery.getChildCount();
        Resources resources = getResources();
        int defaultColor = resources.getColor(R.color.color_subtab_text_not_focus);
        for (int i = 0; i < count; ++i) {
        	TextView tView = (TextView)(mGroupsGallery.getChildAt(i));
        	tView.setTypeface(Typeface.DEFAULT);
        	tView.setTextColor(defaultColor);
        }
        
        if (v == null) {
        	v = mGroupsGallery.getChildAt(position);
        }
        if(v != null){
        	int color = resources.getColor(R.color.color_subtab_text_focus);
        	((TextView)v).setTypeface(Typeface.DEFAULT_BOLD);
	        ((TextView)v).setTextColor(color);
		}
	}

	public void setTopGroup( String bookmarkId ) {
		Diagnostics.d(TAG,"setTopGroup bookmarkId="+bookmarkId);
		int currentPos = mGroupsGallery.getSelectedItemPosition();
		// An empty id rebuilds the gallery and restores the previously selected position instead
		// of looking up a group.
		if ( bookmarkId.length() == 0 ) {
			addGalleryView();
			mGroupsGallery.setSelection(currentPos);
		}
		int idx = bookmarkId.length() == 0 ? currentPos : mAdapter.getGroupIndex(bookmarkId);
		// An unchanged position produces no new selection, so the selected tab is restyled here. A
		// different position is left to setSelection and the listener.
		if(idx == currentPos){
			View v = mGroupsGallery.getSelectedView();
			if(v != null){
				updateSelectedView(v,idx);
			}
		} else {
			mGroupsGallery.setSelection(idx);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// Selections fired before onCreate finishes are ignored.
		if(mInitialized){
			Diagnostics.d(TAG,"onItemSelected position="+position);
	        updateSelectedView(v,position);
	        if (mAdapter != null) {
	        	notifyOnGroupChanged(mAdapter.getGroupId(position));
	        }
	        // Any handled selection clears mIgnoreDefaults.
	        mIgnoreDefaults = false;
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
