/*
 * Builds a schedule list split into two sections by event day: upcoming items first, then past
 * items. Each section starts with a GroupSeparator label that is added only when the section has
 * items, and within a section the cache order is kept. On refresh, ads are gathered from the old
 * list before it is rebuilt and are inserted again at the end. getItemsOrder writes the current
 * row ids as a comma-separated string.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;

public class ScheduleListAdapter extends BaseItemsAdapter {
	public ScheduleListAdapter(String bookmarkId, BaseAdapter adapter , int nNoItems) {
		super( bookmarkId, adapter, (nNoItems == 0)? R.string.no_schedules : nNoItems);
	}
	/**************************************************************************
	 * 
	 * Save Curren Items Order to a comma separated string
	 *
	**************************************************************************/
	public String getItemsOrder() {
		// A comma is added before each entry after the first id, whatever its type, so a
		// non-BaseItem row after an id leaves an empty field: [A, X, B] with X not a BaseItem
		// gives "A,,B".
		StringBuilder sbOrder = new StringBuilder();
		for (Object item : mItems)
		{
			if( sbOrder.length() > 0 )
				sbOrder.append(",");
			if( item instanceof BaseItem )
			{
				sbOrder.append(((BaseItem) item).getId());
			}
		}
		return sbOrder.toString();
	}    

	/*****************************************************************
	 * <P>
	 * Override 
	 * <br>
	 * Ask to use custom sort order
	 **************************************************************** 
	 */
	public boolean usesCustomSort() {  return true; }
	
   /**
    * Override 
    * @param  bRefreshData => true reload content, false to apply style changes
	****************************************************************** 
    */
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
    	Context context = Configuration.getApplicationContext();
		mAds.clear();

		// Same ad handling as a refresh elsewhere: old ads are kept only when bRefreshData is
		// true.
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
		if (mItemsCache != null) 
		{
			ArrayList<Object> upcoming = new ArrayList<Object>();
			ArrayList<Object> inthepast = new ArrayList<Object>();
			boolean bAddedRecentEvents = false;
			boolean bAddedUpcomingEvents = false;
			String label;
			ArrayList<BaseItem> items = mItemsCache.getItems();
			int count = items.size();
			for (int i=0; i<count; i++ ) 
			{
				Object item = items.get(i);
				if( item instanceof BaseItem )
				{
					BaseItem sItem = (BaseItem)item;
					
					Date eventDate = new Date(sItem.getTimestampLong());
					// Items for which isDayPast is true go to the past section; all others go to
					// the upcoming section.
					if( Utils.isDayPast(eventDate))
					{
						// The label is added once, just before the first item of that section.
						if( !bAddedRecentEvents )
						{
							label = context.getString(R.string.recent_events);
							inthepast.add(new GroupSeparator(label));
							bAddedRecentEvents = true;
						}
						inthepast.add(item);
					} else {
						if( !bAddedUpcomingEvents )
						{
							label = context.getString(R.string.upcoming_events);
							upcoming.add(new GroupSeparator(label));
							bAddedUpcomingEvents = true;
						}
						upcoming.add(item);
					}
				}
			}
			// Upcoming comes before past whatever their order in the cache.
			mItems.addAll(upcoming);
			mItems.addAll(inthepast);
		}
    	// This count includes the separator rows.
    	mContentItemCount = mItems.size();
        Diagnostics.d("BaseItemsAdapter", "update Available items:"+ mItems.size() );        
        // If the items has pre-defined item
        if (mItems.size() == 0) {
        	// The hook may add rows itself, so the size is checked again before the no-data row is
        	// added.
        	onEmptyBookmarkItem(); 
        	// if still no item, check to include error message
        	if( mItems.size() == 0 ){
                String label = context.getResources().getString(mNoItemsStringId);
	        	ListActionItem actionNoData = new ListActionItem( mBookmarkId, "ActionNoData", label, -1);
	            mItems.add(actionNoData);
        	}
        }
        // If we have cached ads, insert the ads
        if ((mAds.size() > 0) || bInsertAds ) {
            insertAds();
        }
    }
}
