/*
 * Builds the saved-items list grouped by item attribute. Items from the cache are sorted
 * case-insensitively by attribute, then each run of equal attributes is sorted newest first and
 * appended in turn. On a data refresh, ads already in the list are collected before it is rebuilt,
 * and an empty result gets a single "ActionNoData" row. Ads are inserted when any were kept or the
 * caller asks for them. The list background comes from the "list_background_image" configuration
 * property.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SavedItemsAdapter extends BaseItemsAdapter {

	public SavedItemsAdapter( String bookmarkId, BaseAdapter adapter , int nNoItems) {
		super( bookmarkId, adapter, nNoItems);
	}
	/*****************************************************************
	 * <P>
	 * Override 
	 * <br>
	 * Ask to use custom sort order
	 **************************************************************** 
	 */
	public boolean usesCustomSort() {  return true; }
	
	
    public Drawable getBackgroundDrawable(Context context) {
    	Drawable resource = null;
    	// Look up for key background image ( use the pre-defined key )
    	String bgImageName = Configuration.getProperty("list_background_image");
    	// An empty property name yields null, so no background drawable is used.
    	if( bgImageName.length() > 0 ){
    		resource = Utils.getDrawable(context, bgImageName);
    	}
    	return resource;
    }

	/*****************************************************************
	 * <B>
	 * Given a full set of items, filter and create the presentable 
	 * list of items
	 * </B>
	 * <br>
	 * Override this method to provide sub class specific organization 
	 * of items.
	 * </p>
	 **************************************************************** 
	 */
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		// Ads are collected from the old list only when data is refreshed; otherwise mAds stays
		// empty and insertAds runs only if bInsertAds is true.
		mAds.clear();
		if( bRefreshData == true ) {
			for (int i=0; i< mItems.size(); i++ ) {
				Object item = mItems.get(i);
				if( item instanceof AdvertisingCache.AdvertisingItem ) {
					mAds.add((AdvertisingCache.AdvertisingItem)item);
				}
			}
		}
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mItems.clear();
		// Populate items list from cache
		Diagnostics.d("BaseItemsAdapter", "update Available items:"+ mBookmarkId );
		if (mItemsCache != null) {
			// Since curList starts empty, the first item is simply added whatever this starting
			// value is.
			String curAttr = ","; 
    		ArrayList<BaseItem> items = mItemsCache.getItems();
    		// Sorting by attribute first puts equal attributes next to each other, so one pass can
    		// split the groups.
    		Collections.sort(items, new TypeComparator());
    		ArrayList<BaseItem> curList = new ArrayList<BaseItem>();
    		for (BaseItem s : items ) {
    			if( s != null )
    			{
    				// A change of attribute flushes the previous group. Example: attributes a,a,b
    				// with timestamps 1,3,2 give a(3), a(1), b(2).
    				if( curAttr.equals(s.getAttributes()) == false )
    				{
    					curAttr = s.getAttributes();
    					if( curList.size() > 0 )
    					{
    						Collections.sort(curList, new DateComparator());
    						mItems.addAll(curList);
    						curList.clear();
    					}
    				}
    				curList.add(s);
    			}
    		}
    		// The last group has no following change, so it is flushed here.
    		if( curList.size() > 0 )
    		{
				Collections.sort(curList, new DateComparator());
				mItems.addAll(curList);
				curList.clear();
    		}
		}
    	// Counted before the placeholder row is added, so an empty list has a content count of 0.
    	mContentItemCount = mItems.size();
		// Add absence of no items action bar
		if (mItems.size() == 0) {
			Context context = Configuration.getApplicationContext();
			ListActionItem actionNoData = new ListActionItem( mBookmarkId, "ActionNoData", context.getResources().getString(mNoItemsStringId), -1);
			mItems.add(actionNoData);
		}        		
		// If we have cached ads, insert the ads
		if ((mAds.size() > 0) || bInsertAds ) {
			insertAds();
		}
    }
	/**
	 * Orders by timestamp, newest first, comparing the longs directly rather than subtracting
	 * them.
	 */
	class DateComparator implements Comparator<BaseItem> {
		@Override
		public int compare(BaseItem item1, BaseItem item2) {
			int ret = 0;
			if(item1.getTimestampLong() < item2.getTimestampLong() )
			{
				ret = 1;
			}
			else if(item1.getTimestampLong() > item2.getTimestampLong() )
			{
				ret = -1;
			}
			return ret;
		}
	}
	/**
	 * Equality here ignores case, but the grouping check uses equals, so "News" and "news" sort
	 * side by side yet form separate date-sorted runs.
	 */
	class TypeComparator implements Comparator<BaseItem> {
		@Override
		public int compare(BaseItem item1, BaseItem item2) {
			return item1.getAttributes().compareToIgnoreCase(item2.getAttributes());
		}
	}
}
