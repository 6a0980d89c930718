/*
 * Standings adapter for basketball teams: the constructor forwards its arguments to the standings
 * base class, then registers a basketball content parser under the teams key.
 */
package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;

import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.basketball.BasketballContentParser;

public class BasketballStandingsAdapter extends SportsStandingsAdapter {
	
	public BasketballStandingsAdapter(String bookmarkId, BaseAdapter parent, 
			int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
		ContentParserFactory.getInstance().registerParser("sports-basketball-teams", new BasketballContentParser());
	}

}
