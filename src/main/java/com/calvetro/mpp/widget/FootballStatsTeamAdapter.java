/*
 * Builds and draws a list of team-versus-opponent football statistics from one parsed team item.
 * updateAvailableItems copies the team's stats into mItems and sorts them by key. It adds a
 * no-data row when there are none, puts one header row first, and then lets insertAds add ads.
 * getView draws each stat row with its name, team value and opponent value, and draws the header
 * with a translucent background. Other rows are left to SportsAdapter.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.SportsTeamStat;
import com.calvetro.mpp.data.sports.football.FootballContentParser;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballStatsTeamAdapter extends SportsAdapter {
	
	static final private String TAG = "FootballStatsTeamAdapter"; 
	static final private String ACTION_STATS_HDR="ActionStatsHeader";
	
	public FootballStatsTeamAdapter(String sBookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(sBookmarkId, parent, noItemsStringId, 0);
		
	 	// Registers a FootballContentParser for the "sports-football-stats-team" content type each
	 	// time an adapter is built.
	 	ContentParserFactory.getInstance().registerParser("sports-football-stats-team", new FootballContentParser());
	}
	
	/**
	 * All rows share view type 24, so getView checks the recycled view's root id before reusing
	 * it.
	 */
	public int getItemViewType(int position) {
		return 24;
	}
	public boolean isEnabled(int position) {
		boolean bret = false;
		Object item = getItem(position); 
		if (item instanceof  AdvertisingCache.AdvertisingItem){
			AdvertisingCache.AdvertisingItem aItem = (AdvertisingCache.AdvertisingItem)item; 
			bret = aItem.AdImageClickUrl.length()>0 ? true : false; 
		}
		return bret;
	}
	
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds){
		
		mAds.clear();
		
		// Existing ad rows are kept in mAds before mItems is cleared, so insertAds can use them.
		if (bRefreshData){
			for(Object item : mItems ){
				if (item instanceof AdvertisingCache.AdvertisingItem){
					mAds.add((AdvertisingCache.AdvertisingItem)item);
				}
			}
		}
		mFirstContentItemIndex=0;
		mContentItemCount=0;
		mDateSelector=0;
		mItems.clear();
		
    	Diagnostics.d(TAG, "update Available items:" + mBookmarkId);    	
    	if (mItemsCache!=null){
	    	BaseItem mStory=null; 
	    	ArrayList<BaseItem> items = mItemsCache.getItems();
	    	// Only a cache holding exactly one item is read. Any other size leaves the list empty.
	    	if (items.size()==1)
	    		mStory = items.get(0);	
	    	
	    	if (mStory!=null && mStory.getParsedContent() instanceof FootballTeam ){
				FootballTeam team = (FootballTeam) mStory.getParsedContent();
				
			    int count = team.getTeamStatsCount(); 	    	
		    	for(int i=0; i<count; i++){ 
			    	SportsTeamStat stat = team.getTeamStat(i); 
			    	if (stat!=null)
			    		mItems.add(stat);
		    	}
	    	}
    	}
    	
    	Diagnostics.d(TAG, "update Available items:" + mItems.size());
    	
		mContentItemCount = mItems.size();
		// Sorting runs only when stats exist. At that point mItems holds only SportsTeamStat
		// objects, which matches the comparator's casts.
		if (mItems.size()==0) 
			onEmptyBookmarkItem();
    	else
			Collections.sort(mItems, new StatsComparator());
		
		if (mItems.size()==0){
			
			Context context = Configuration.getApplicationContext();
			Resources resources = context.getResources();
			ListActionItem actionNoData = new ListActionItem( mBookmarkId, "ActionNoData", resources.getString(mNoItemsStringId),-1);
			mItems.add(actionNoData);
		}
		
		// The header is added at index 0 after the no-data row, so it is always first, whether
		// stats or the no-data row follow.
		mItems.add(0, new ListActionItem(mBookmarkId, "ActionStatsHeader", "",-1));
		
		if (mAds.size()>0 || bInsertAds) {
			insertAds();
		}
		
	}	

	public View getView(int position, View convertView, ViewGroup parent) {
		
		Context context = parent.getContext();
		View newView = null;
		Object item = getItem(position);
		if (item==null){
			 Diagnostics.e(TAG, "item at position [" + position +" ] is NULL" );
		}
			
		if (item instanceof SportsTeamStat){
				
			// A recycled view is reused only if its root id is that of a team-stat row.
			if (convertView!=null && convertView.getId()== R.id.team_stats_item){
				newView = convertView;
			}
			else{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				newView = inflater.inflate(R.layout.football_ts_item, null);
			}
			
			SportsTeamStat sItem = (SportsTeamStat)item;  		 
			
			TextView tView = (TextView)newView.findViewById(R.id.stat_name);
			// The label comes from FootballTeam.getStatDesc for the stat's key.
			tView.setText(FootballTeam.getStatDesc(sItem.key));

			tView = (TextView)newView.findViewById(R.id.team_stat);
			tView.setText(sItem.value);

			tView = (TextView)newView.findViewById(R.id.opponent_stat);
			tView.setText(sItem.opponentvalue);
		}
		else if(item instanceof ListActionItem){
			
			ListActionItem aItem = (ListActionItem)item;
			
			if( aItem.Id.equals(ACTION_STATS_HDR) ){				
				// The background is applied only to a newly inflated header. A reused header keeps
				// its earlier background.
				if (convertView!=null && convertView.getId()== R.id.team_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ts_header, null);
					ColorDrawable bkDrawable = new ColorDrawable(context.getResources().getColor(R.color.color_football_section_background)); 
					bkDrawable.setAlpha(80);
					newView.setBackgroundDrawable(bkDrawable);
				}
			}
		}
		
		if (newView==null){
			newView = super.getView(position, convertView, parent);
		}
		return newView;			
	}
	
	
	/**
	 * Sorts by key only. Collections.sort is stable, so stats with equal keys keep the order the
	 * team returned them in.
	 */
	class StatsComparator implements  Comparator<Object> 
    { 
		public int compare(Object obj1, Object obj2) { 
					
			SportsTeamStat stat1 = (SportsTeamStat)obj1; 										
			SportsTeamStat stat2 = (SportsTeamStat)obj2; 										
 
			// by stat key
			if (stat1.key < stat2.key) 
				return -1;	
			if (stat1.key > stat2.key) 
				return 1;
			
			return 0;
		}     	
    } 
}
