/*
 * Player statistics adapter that, when constructed, registers a HockeyContentParser under the
 * player stats key.
 */
package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;

import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.hockey.HockeyContentParser;

public class HockeyStatsPlayerAdapter extends SportsAdapter 
{
	public HockeyStatsPlayerAdapter(String bookmarkid,BaseAdapter parent,int noItemsStringId)
	{
		super(bookmarkid,parent,noItemsStringId,0);
		
		ContentParserFactory pf = ContentParserFactory.getInstance();
		HockeyContentParser hcp = new HockeyContentParser();
		pf.registerParser("sports-icehockey-stats-player",hcp);

	}
	/**
	 * Every position reports view type 24, so any recycled row can be reused at any position in
	 * this list.
	 */
	@Override
	public int getItemViewType(int position) 
	{
		return 24;
	}	
}
