/*
 * Rebuilds the roster for the detail viewer from the comma-separated ID order it is given, looking
 * each ID up on the cached single-story FootballTeam. Each player is drawn by a FootballRosterView
 * bound to that story, the player's index and the list size. With no order or no cache it falls
 * back to the base class's own item loading.
 */
package com.calvetro.mpp.widget;

import android.view.View;
import android.view.ViewGroup;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.sports.football.FootballPlayer;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.debug.Diagnostics;

import java.util.ArrayList;

public class FootballRosterDetailAdapter extends BaseItemsAdapter 
{	
	private static final String TAG = "FootballRosterDetailAdapter";
	
	private BaseItem mStory = null;
	public FootballRosterDetailAdapter(String bookmarkid, String order) 
	{
		super(bookmarkid, null, 0);
		
		updateAvailableItems(order, false);
	}
	
	/**
	 * Returns the item's index in the list, or 0 when it is absent, so an unknown item maps to the
	 * first player.
	 */
	public int getItemPosition(BaseItem item)
	{
		int position = 0;
		if (mItems.contains(item))
		{
			position = mItems.indexOf(item);
		}
		return position;
	}
	
	public void updateAvailableItems(String order, boolean insertads)
	{
		mAds.clear();
		mItems.clear();
		
		// Without an order or a cache the base class loads items as a non-refresh update.
		if (order == null || order.length() == 0 || mItemsCache == null)
		{
			super.updateAvailableItems(false, insertads);
			return;
		}
		
		ArrayList<BaseItem> items = mItemsCache.getItems();
		// The story is replaced only when the cache holds exactly one item; otherwise any story
		// from an earlier call is kept.
		if (items.size()==1)
		{
			mStory = items.get(0);
		}
		if (mStory != null && mStory.getParsedContent() instanceof FootballTeam)
		{
			FootballTeam team = (FootballTeam)mStory.getParsedContent();
			
			// Players are added in the order given; an ID with no matching player or with an empty
			// full name is skipped, so "12,7" yields player 12 then player 7.
			String[] itemids = order.split(",");
			for(String id : itemids)
			{
				FootballPlayer player = (FootballPlayer)team.getPlayerById(id);
				if (player != null && player.getFullName().length() > 0)
				{
					mItems.add(player);
				}
			}
		}
		Diagnostics.d(TAG, "update Available items:" + mItems.size());  
		
		if (mItems.size() == 0)
		{
			onEmptyBookmarkItem();
		}
		
	}

	@Override
	public int getItemViewType(int position) 
	{
		// All rows share view type 0, so any recycled FootballRosterView can be reused.
		return 0;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	Object item = getItem(position);
    	FootballRosterView newView = null;
    	
    	if (item == null)
    	{
    		Diagnostics.e(TAG, "Item is null at position:"+position);
    	}
    	else if (item instanceof FootballPlayer)
    	{
    		if (convertView != null && convertView instanceof FootballRosterView)
    		{
    			newView = (FootballRosterView)convertView;
    		}
    		else
    		{
    			newView = new FootballRosterView(parent.getContext());
    		}
    		
    		newView.setNewsItem(mStory);
    		newView.setItem(item);
    		// The view also receives the player's index and the total count of players in the
    		// list.
    		newView.initialize(mBookmarkId, "", position, mItems.size());
    		
    	}
    	
        return newView;
    }
}
