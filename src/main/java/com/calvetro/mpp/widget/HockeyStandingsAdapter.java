/*
 * Standings adapter that, when constructed, registers a new HockeyContentParser with the
 * ContentParserFactory singleton under the hockey teams key.
 */
package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;

import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.hockey.HockeyContentParser;

public class HockeyStandingsAdapter extends SportsStandingsAdapter
{
	public HockeyStandingsAdapter(String bookmarkid,BaseAdapter parent,int noItemsStringId)
	{
		// The bucket type is not passed here, because the standings base takes only three
		// arguments.
		super(bookmarkid,parent,noItemsStringId);
		ContentParserFactory pf = ContentParserFactory.getInstance();
		HockeyContentParser gsp = new HockeyContentParser();
		pf.registerParser("sports-icehockey-teams",gsp);
	}
}
