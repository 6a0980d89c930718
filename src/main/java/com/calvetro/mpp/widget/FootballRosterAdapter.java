/*
 * Lists the players of a single cached FootballTeam story sorted by jersey number, each shown as
 * "#number name" over a localized position. Tapping a player opens ItemViewerActivity with
 * FootballRosterDetailAdapter as its custom adapter, passing the bookmark, the player's index
 * among the content items, the story id and a comma-separated player ID order. That order is
 * produced by getItemsOrder from the current list, so the detail screen can rebuild the same
 * players in the same sequence.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.SportsProperty;
import com.calvetro.mpp.data.sports.football.FootballContentParser;
import com.calvetro.mpp.data.sports.football.FootballPlayer;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballRosterAdapter extends BaseItemsAdapter 
{	
	private static final String TAG = "FootballRosterAdapter";
	
	public FootballRosterAdapter(String bookmarkid, BaseAdapter parent, int noitemsstringid) 
	{
		super(bookmarkid, parent, noitemsstringid);
		
		// Ties the "sports-football-roster" content type to FootballContentParser so the cached
		// story's parsed content is a FootballTeam.
		ContentParserFactory.getInstance().registerParser("sports-football-roster", new FootballContentParser());
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Every row reports the same view type, 25.
		return 25;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}
	
	@Override
	public boolean isCustomAdapter()
	{
		return true;
	}
	
	@Override
	public boolean usesCustomSort()
	{
		return true;
	}
	
	@Override
	public String getItemsOrder()
	{
		// Joins the IDs of the players in list order and skips ads and action rows; the trailing
		// comma is trimmed, so players with IDs 12 and 7 give "12,7", and a list without players
		// gives an empty string.
		StringBuilder customSortOrder = new StringBuilder();
		for (Object item : mItems)
		{
			if (item instanceof FootballPlayer)
			{
				customSortOrder.append(((FootballPlayer)item).getID()).append(",");
			}
		}
		if (customSortOrder.length() > 0) customSortOrder.setLength(customSortOrder.length()-1);

		return customSortOrder.toString();
	}
	
	@Override
	public boolean onItemClicked(Object item)
	{
		// Returning false for anything that is not a player leaves the click to be handled
		// elsewhere.
		if (!(item instanceof FootballPlayer))
		{
			return false;
		}
		
		Context context = Configuration.getActivityContext();
		
		Intent intent = new Intent(context, ItemViewerActivity.class);
		
		if (item instanceof FootballPlayer)
		{
			intent.putExtra("BOOKMARKID", mBookmarkId);
			intent.putExtra("CUSTOMADAPTER", FootballRosterDetailAdapter.class.getName());
			// The index is offset by mFirstContentItemIndex so it counts content items only.
			intent.putExtra("ITEMPOSITION", getItemPosition(item)-mFirstContentItemIndex);
			
			ArrayList<BaseItem> items = mItemsCache.getItems();
			BaseItem mStory = items.size()==1 ? items.get(0) : null;
			if (mStory != null)
			{
				intent.putExtra("STORY_ID", mStory.getId());
			}
		}
		// The order is sent only when the list contains players; the detail adapter uses it to
		// fetch players by ID in this same order.
		if (getItemsOrder().length() > 0)
		{
			// customized order so send list item order
			intent.putExtra("ITEMS_ORDER", getItemsOrder());
		}
		context.startActivity(intent);
		return true;
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean insertads)
	{	
		mAds.clear();
		
		mFirstContentItemIndex	= 0;
		mContentItemCount		= 0;
		
		mItems.clear();
		
		Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
		
		if (mItemsCache != null)
		{
			ArrayList<BaseItem> items = mItemsCache.getItems();
			BaseItem mStory = items.size()==1 ? items.get(0) : null;
			if (mStory != null && mStory.getParsedContent() instanceof FootballTeam)
			{
				FootballTeam team = (FootballTeam)mStory.getParsedContent();
				
				int count = team.getPlayersCount();
				for(int i=0; i<count; i++)
				{
					FootballPlayer player = (FootballPlayer)team.getPlayerByPosition(i);
					// Players with an empty full name are left out of the roster.
					if (player != null && player.getFullName().length() > 0)
					{
						mItems.add(player);
					}
				}
			}
		}
		
		Diagnostics.d(TAG, "update Available items:" + mItems.size());
		
		mContentItemCount = mItems.size();
	
		if (mItems.size() == 0)
		{
			onEmptyBookmarkItem();
		}
		else
		{
			// Sorting happens only when there are players; when the list is empty the no-data row
			// is added below instead.
			Collections.sort(mItems, new JerseyComparator());
		}
		
		// if after refresh items are empty add no data.
		if (mItems.size() == 0)
		{
			Context ctx = Configuration.getApplicationContext();
			
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", 
					ctx.getResources().getString(mNoItemsStringId), -1);
			mItems.add(actionNoData);
		}

		if (mAds.size() > 0 || insertads) 
		{
			insertAds();
		}
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	Context context = parent.getContext();
    	View newView = null;

    	Object item = getItem(position);
    	if (item == null)
		{
			Diagnostics.e(TAG, "item at position ["+position+" ] is NULL");
		}
    	
    	if (item instanceof FootballPlayer)
    	{
		  	if (convertView != null && convertView.getId() == R.id.roster_item_layout)
	    	{
	    		newView = convertView;
	    	}
	    	else
	    	{
	    		newView = LayoutInflater.from(context).inflate(R.layout.football_roster_item, null);
	    	}
    	
	    	FootballPlayer player = (FootballPlayer)item;
	    	
	    	TextView tView = (TextView)newView.findViewById(R.id.name);
	    	// With a uniform number the name reads, for example, "#12 " followed by the full name;
	    	// without one only the full name is shown.
	    	SportsProperty prop = player.getProperty("uniform-number");
	    	if (prop != null)
	       		 tView.setText("#"+prop.mvalue+" "+player.getFullName());
	    	else
	    		 tView.setText(player.getFullName());
	    	
	    	tView = (TextView)newView.findViewById(R.id.position);
	    	// The position text is the localized name of the player's position code.
	    	tView.setText(player.getPositionDesc(context, player.getPlayerPosition()));
    	}
        
        // Rows that are not players, such as ads and the no-data row, are drawn by the superclass.
        if (newView == null)
        {
        	newView = super.getView(position, convertView, parent);
        }
    	
        return newView;
    }
	
	/**
	 * Orders players by jersey number ascending; a player with no number, or any non-player
	 * object, is given 9999 and so sorts after numbered players. Equal numbers compare as 0, and
	 * since Collections.sort is stable those keep their team order.
	 */
	class JerseyComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object obj1, Object obj2)
		{
			int result = -1;
			int num1 = 9999, num2 = 9999;
			
			if (obj1 instanceof FootballPlayer)
			{
				String jerseynum = ((FootballPlayer)obj1).getPropertyValue("uniform-number");
				if (jerseynum.length() > 0)
				{
					num1 = Utils.ParseInteger(jerseynum);
				}
			}
			
			if (obj2 instanceof FootballPlayer)
			{
				String jerseynum = ((FootballPlayer)obj2).getPropertyValue("uniform-number");
				if (jerseynum.length() > 0)
				{
					num2 = Utils.ParseInteger(jerseynum);
				}
			}
			
			if (num1 < num2)
			{
				result = -1;
			}
			else if (num1 > num2)
			{
				result = 1;
			}
			else
			{
				result = 0;
			}
			return result;
		}
	}
	
}
