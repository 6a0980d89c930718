/*
 * Basketball player-statistics adapter: the constructor passes a bucket type of zero to the sports
 * base class and registers a basketball parser under the player-stats key.
 */
package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;

import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.basketball.BasketballContentParser;

public class BasketballStatsPlayerAdapter extends SportsAdapter {

	public BasketballStatsPlayerAdapter(String bookmarkId, BaseAdapter parent,
			int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId, 0);
		ContentParserFactory.getInstance().registerParser("sports-basketball-stats-player", new BasketballContentParser());
	}

	/**
	 * Every row reports view type 24, whatever its position.
	 */
	@Override
    public int getItemViewType(int position) {
    	return 24;
    }
}
