/*
 * Builds the rows of a standings list on top of the base sports adapter. After the base class
 * loads the items with ads held back, an empty list gets a single no-data action row carrying the
 * no-items text. Otherwise a column-header action row goes in front of each run of items that
 * share a feed id, preceded by a feed-label separator when the bookmark has more than one feed.
 * Ads are inserted last, so they are placed around the finished header layout. Only ad rows with a
 * click URL respond to taps.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.ironman.R;

import java.util.ArrayList;

public class SportsStandingsAdapter extends SportsAdapter
{
	protected static final String	TAG = "SportsStandingsAdapter";

	protected static final String ACTION_COL_HDR = "ActionGroupColumnHeader";
	protected static final String ACTION_PLAYOFF_STATUS = "ActionPlayoffStatus";

	/**
	 * A noItemsStringId of 0 means no custom text was given, so the standings default string is
	 * used; the three-argument form passes bucket type 0.
	 */
	public SportsStandingsAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(bookmarkId, parent, (noItemsStringId == 0) ? R.string.no_standings : noItemsStringId, 0);
	}

	public SportsStandingsAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(bookmarkId, parent, (noItemsStringId == 0) ? R.string.no_standings : noItemsStringId, nBucketType);
	}

    @Override
    public int getItemViewType(int position)
    {
        // Every position reports the same fixed view type, so all rows of this adapter share one
        // view type.
        return 23;
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		// Ads are held back here and inserted at the end of this method, after the headers have
		// been added.
		super.updateAvailableItems(bRefreshData, false);
        
        if (mItems.size() == 0)
        {
            Context context = Configuration.getApplicationContext();
            // The -1 argument and the empty mItems check mean this row is the only entry when the
            // base class produced nothing.
            ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", context.getResources().getString(mNoItemsStringId), -1);
            mItems.add(actionNoData);
        }
        else
        {
        	// check if this is a single bookmark or a group
        	boolean bDisplayHeaders = true;

        	// Headers are hidden only when the bookmark is found and has exactly one feed; an
        	// unknown bookmark keeps them on.
        	Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
        	if (bookmark != null && bookmark.getFeedCount() == 1)
        	{
        		bDisplayHeaders = false;
        	}

            String fID = "";
            Feed feed;
            // Rows are inserted while iterating, so the index is adjusted. With an item at i whose
            // feed changes, a separator goes to i and i is advanced onto the item. The header then
            // goes to i, pushing the item to i+1. The loop's i++ lands on the item again, but its
            // feed id now equals fID, so it is skipped.
            for (int i = 0; i < mItems.size(); i++)
            {
                Object item = mItems.get(i);
                if (item instanceof BaseItem)
                {
                	BaseItem sItem = (BaseItem)item;
                	if (!sItem.getFeedId().equals(fID))
                	{
                		feed = GroupDataCache.getInstance().getFeedById(sItem.getFeedId());
                		if (feed != null)
            			{
                    		if (bDisplayHeaders)
                    		{
                    			mItems.add(i, new GroupSeparator(feed.Label));
                    			i++;
                    		}

                    		ListActionItem listAction = new ListActionItem(mBookmarkId, ACTION_COL_HDR, "", -1);
                    		mItems.add(i, listAction);
            			}
                    	// fID is updated even when the feed lookup fails, so an unknown feed gets
                    	// no header rows at all.
                    	fID = sItem.getFeedId();
                	}
                }
            }
        }

        // Ads are inserted when the adapter already holds ads or the caller asked for them.
        if (mAds.size() > 0 || bInsertAds)
        {
        	insertAds();
        }
	}

    @Override
	public boolean isEnabled(int position)
    {
		// Only advertising items that have a click URL are enabled.
    	Object item = getItem(position);
		// An empty click URL counts as none. Separators, header rows and the no-data row always
		// report disabled.
		if (item instanceof AdvertisingCache.AdvertisingItem)
		{
			return (((AdvertisingCache.AdvertisingItem)item).AdImageClickUrl.length() > 0);
		}
    	return false;
	}
    
}
