/*
 * Basketball team-statistics adapter: the constructor passes a bucket type of zero to the sports
 * base class and registers a basketball parser under the team-stats key.
 */
package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;

import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.basketball.BasketballContentParser;

public class BasketballStatsTeamAdapter extends SportsAdapter {

	public BasketballStatsTeamAdapter(String bookmarkId, BaseAdapter parent,
			int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId, 0);
		ContentParserFactory.getInstance().registerParser("sports-basketball-stats-team", new BasketballContentParser());
	}

}
