/*
 * Adapts the sports-scores list for basketball team schedules. Constructing it registers a
 * basketball content parser with the shared parser factory under the team-matches key. Its static
 * view hook casts the item to BaseItem and checks whether the parsed content is a BasketballEvent.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.basketball.BasketballContentParser;
import com.calvetro.mpp.data.sports.basketball.BasketballEvent;

public class BasketballScheduleAdapter extends SportsScoresAdapter {

	public BasketballScheduleAdapter(String bookmarkId, BaseAdapter parent,
			int noItemsStringId, int nBucketType) {
		super(bookmarkId, parent, noItemsStringId,	nBucketType);
		// Registration runs after the superclass constructor on every construction, so each new
		// adapter hands the factory a fresh parser instance.
		ContentParserFactory.getInstance().registerParser("sports-basketball-matches-team", new BasketballContentParser());
	}

	public static View getView(Context context, Object item, BaseItemsAdapter adapter, View convertView, int position) {
    	View newView = null;
    	BaseItem nItem = (BaseItem)item;
    	Configuration.getApplicationContext();
    	if (nItem.getParsedContent() instanceof BasketballEvent) {
			BasketballEvent data = (BasketballEvent)nItem.getParsedContent();
    	}
		return newView;
    }

}
