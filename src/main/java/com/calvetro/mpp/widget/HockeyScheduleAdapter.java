/*
 * Binds the ice-hockey schedule list to the shared sports-scores adapter. Construction registers a
 * new HockeyContentParser in the ContentParserFactory singleton under the team-matches key, so
 * items under that key can be parsed as hockey content. The static getView takes the owning
 * adapter as an argument and looks for items whose parsed content is a HockeyEvent.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.hockey.HockeyContentParser;
import com.calvetro.mpp.data.sports.hockey.HockeyEvent;

public class HockeyScheduleAdapter extends SportsScoresAdapter 
{
	public HockeyScheduleAdapter(String bookmarkid,BaseAdapter parent,int noItemsStringId,int nBucketType)
	{
		// The base adapter is set up first; only then is the parser registered, and a new parser
		// instance is registered on every construction.
		super(bookmarkid,parent,noItemsStringId,nBucketType);
		ContentParserFactory pf = ContentParserFactory.getInstance();
		HockeyContentParser gsp = new HockeyContentParser();
		pf.registerParser("sports-icehockey-matches-team",gsp);
	}	
	public static View getView(Context context,Object item,BaseItemsAdapter adapter,View convertView,int position)
	{
		BaseItem nItem = (BaseItem)item;
		View newView = null;

				
		Configuration.getApplicationContext();
		
		if (nItem.getParsedContent() instanceof HockeyEvent)
		{
			HockeyEvent parsedContent = (HockeyEvent)nItem.getParsedContent();
			
			
		}
	
		return newView;
	}
}
