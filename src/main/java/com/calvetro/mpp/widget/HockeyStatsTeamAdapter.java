/*
 * Team statistics adapter that, when constructed, registers a HockeyContentParser under the team
 * stats key with the shared parser factory.
 */
package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;

import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.hockey.HockeyContentParser;

public class HockeyStatsTeamAdapter extends SportsAdapter 
{
	public HockeyStatsTeamAdapter(String bookmarkid,BaseAdapter parent,int noItemsStringId)
	{
		super(bookmarkid,parent,noItemsStringId,0);
		
		ContentParserFactory pf = ContentParserFactory.getInstance();
		HockeyContentParser hcp = new HockeyContentParser();
		pf.registerParser("sports-icehockey-stats-team",hcp);

	}
}
