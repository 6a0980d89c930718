/*
 * Shows a ranked teams poll as a read-only list with no ads. The constructor registers a sports
 * content parser for "sports-teams-poll" content, so an item's parsed content can be a Team. Each
 * update re-sorts the items by their BaseItem position. getView draws a team's rank and full name
 * into a reused or newly inflated poll row.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.SportsContentParser;
import com.calvetro.mpp.data.sports.SportsRank;
import com.calvetro.mpp.data.sports.Team;
import com.calvetro.mpp.ironman.R;

import java.util.Collections;
import java.util.Comparator;

public class SportsTeamsPollAdapter extends BaseItemsAdapter
{	
	public SportsTeamsPollAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(bookmarkId, parent, noItemsStringId);
		
		// Registration goes to the shared factory instance and is repeated each time an adapter is
		// constructed.
		ContentParserFactory.getInstance().registerParser("sports-teams-poll", new SportsContentParser());
	}

	@Override
	public void insertAds()
	{
		// No ads in teams poll
	}
	
    @Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		super.updateAvailableItems(bRefreshData, bInsertAds);

		// The sort runs after every base update, because the base class rebuilds mItems. For
		// example, items at positions 3, 1, 2 end up ordered 1, 2, 3.
		Collections.sort(mItems, new SortPValue());
    }
    
    @Override
    public boolean isEnabled(int position)
    {
    	// No poll row is tappable.
    	return false;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View				v = null;
		TextView           	tv = null;
		Team              	team = null;

		Object item = getItem(position);
		if (item instanceof BaseItem)
		{
	        Context context = parent.getContext();
	        BaseItem nItem = (BaseItem)item;

	        Object data = nItem.getParsedContent();
	        if (data instanceof Team)
	        {
	        	team = (Team)data;
	        }
	        
			// A recycled view is reused only when its id matches the poll item layout; any other
			// recycled row gets a fresh inflation.
			if (convertView == null || convertView.getId() != R.id.sports_poll_item)
			{
				LayoutInflater li = LayoutInflater.from(context);
				v = li.inflate(R.layout.sports_poll_item, null);
			}
			else
			{
				v = convertView;
			}

			SportsRank rank;
			
	    	// When the parsed content is not a Team, the row is returned without its texts being
	    	// set.
	    	if (team != null)
	    	{
	    		// Set team rank.
				rank = team.getRank("");
	    		if (rank != null)
	    		{
	    			tv = (TextView)v.findViewById(R.id.rank);
	    			tv.setText(rank.getValue() + ".");
	    		}

	    		tv = (TextView)v.findViewById(R.id.team_name);
	    		tv.setText(team.getFullName());
	    	}
		}

    	return v;
	}

	/**
	 * Orders BaseItems by ascending getPosition. Pairs with equal positions, or where either
	 * object is not a BaseItem, compare as 0.
	 */
	class SortPValue implements Comparator<Object>
	{
	    public int compare(Object object1, Object object2)
	    {
	    	if (object1 instanceof BaseItem && object2 instanceof BaseItem)
	    	{
	    		int p1 = ((BaseItem)object1).getPosition();
	    		int p2 = ((BaseItem)object2).getPosition();
	    		if (p1 < p2)
	    		{
	    			return -1;
	    		}
	    		if (p1 > p2)
	    		{
	    			return 1;
	    		}
	    	}
	    	return 0;
	    }
	}
}
