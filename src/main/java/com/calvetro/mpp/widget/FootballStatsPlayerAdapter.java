/*
 * Builds and draws a list of per-player football statistics from one parsed team item.
 * updateAvailableItems sorts each player's stat groups into three buckets: offense, defense and
 * special teams. It sorts each bucket by group key, then total, then name, and puts a title row
 * and a column-header row before each new key. It then fills mItems with a selector row followed
 * by the selected bucket's rows. getView picks a layout for each stat key or header id and reuses
 * convertView only when the view's root id matches. Other rows go to SportsAdapter, which shares
 * mItems, mBuckets and mDatePosition with this class.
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
import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.football.FootballContentParser;
import com.calvetro.mpp.data.sports.football.FootballPlayer;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballStatsPlayerAdapter extends SportsAdapter {

	static final private String TAG = "FootballStatsPlayerAdapter"; 
	
	/**
	 * Ids for column-header rows. getView compares a ListActionItem's Id with these to choose the
	 * header layout.
	 */
	static final private String ACTION_PASSING_HDR="ActionPassingHeader";
	static final private String ACTION_RUSHING_HDR="ActionRushingHeader";
	static final private String ACTION_RECEIVING_HDR="ActionfReceivingHeader";
	static final private String ACTION_TACKLES_HDR="ActionTacklesHeader";
	static final private String ACTION_FIELDGOALS_HDR="ActionFieldgoalsHeader";
	static final private String ACTION_PUNTING_HDR="ActionPuntingHeader";
	static final private String ACTION_PUNTRETURNS_HDR="ActionPuntReturnsHeader";
	static final private String ACTION_KICKOFFRETURNS_HDR="ActionKickoffReturnsHeader";
	static final private String ACTION_INTERCEPTIONS_HDR="ActionInterceptionsHeader";

	
	/**
	 * A FootballContentParser is registered for the "sports-football-stats-player" content type
	 * each time an adapter is built.
	 */
	public FootballStatsPlayerAdapter(String sBookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(sBookmarkId, parent, noItemsStringId, 0);

	 	ContentParserFactory.getInstance().registerParser("sports-football-stats-player", new FootballContentParser());
	}
	
	/**
	 * Every row reports the same view type, 24, so the list may pass any recycled row to getView.
	 * That is why each branch checks convertView's root id before reusing it.
	 */
	public int getItemViewType(int position) {
		return 24;
	}
	/**
	 * Only advertising rows with a non-empty click URL can be clicked. Stat, header and selector
	 * rows always return false.
	 */
	public boolean isEnabled(int position) {
		boolean bret = false;
		Object item = getItem(position); 
		if (item instanceof  AdvertisingCache.AdvertisingItem){
			AdvertisingCache.AdvertisingItem aItem = (AdvertisingCache.AdvertisingItem)item; 
			bret = aItem.AdImageClickUrl.length()>0 ? true : false; 
		}
		return bret;
	}
	
	/**
	 * Rebuilds every row from the cache. When bRefreshData is true, the current bucket selection
	 * and the ad rows already shown are carried over.
	 */
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds){
		
		mAds.clear();
		
		// saveDatePosition stays -1 unless refreshing, so a plain rebuild resets the selection to
		// the first bucket.
		int saveDatePosition=-1;
		if (bRefreshData){
			saveDatePosition = mDatePosition;
			// Ads are copied out before mItems is cleared below, so they are still in mAds when
			// insertAds runs.
			for(Object item : mItems ){
				if (item instanceof AdvertisingCache.AdvertisingItem){
					mAds.add((AdvertisingCache.AdvertisingItem)item);
				}
			}
		}
		if (mBuckets!=null) mBuckets.clear();
		mBuckets = new ArrayList<SportsAdapter.DateBucket>();
		mDatePosition=-1;	
		mFirstContentItemIndex=0;
		mContentItemCount=0;
		mDateSelector=0;
		mItems.clear();
		
		Context context = Configuration.getApplicationContext();
		Resources resources = context.getResources();
		
		// Bucket order matters: offense, defense and special teams are addressed by index below
		mBuckets.add(new DateBucket(resources.getString(R.string.sports_offense), "offense"));
		mBuckets.add(new DateBucket(resources.getString(R.string.sports_defense), "defense"));
		mBuckets.add(new DateBucket(resources.getString(R.string.sports_special_teams), "special-teams"));

    	Diagnostics.d(TAG, "update Available items:" + mBookmarkId );
    	
    	if (mItemsCache!=null){
	    	BaseItem mStory=null; 
	    	ArrayList<BaseItem> items = mItemsCache.getItems();
	    	// The cache is used only when it holds exactly one item. With zero or several items
	    	// every bucket stays empty.
	    	if (items.size()==1)
	    		mStory = items.get(0);	
	    	
	    	if (mStory!=null && mStory.getParsedContent() instanceof FootballTeam ){
				FootballTeam team = (FootballTeam) mStory.getParsedContent();

			    int count = team.getPlayersCount(); 	    	
		    	for(int i=0; i<count; i++){ 
			    	FootballPlayer player = (FootballPlayer) team.getPlayerByPosition(i);
			    	if (player!=null){
				    	int groupcount = player.getStatGroupCount(); 
				    	for(int s=0; s<groupcount ; s++){
				    		Player.StatGroup group  = player.getStatGroup(s); 
				    		// keys: 1 passing, 2 rushing, 3 receiving, 5 tackles, 6 field goals,
				    		// 7 punting, 8 punt returns, 9 kickoff returns, 10 interceptions
				    		switch(group.key){
				    			// Keys with no case here, such as 4, are dropped and appear in no
				    			// bucket.
				    			case 1: 
				    			case 2:
				    			case 3:
				    				mBuckets.get(0).Items.add(group);
				    				break; 
				    			case 5: 
				    			case 10: 					
									mBuckets.get(1).Items.add(group);
				    				break; 
				    			case 6:  
				    			case 7:  
				    			case 8:  
				    			case 9:  
									mBuckets.get(2).Items.add(group);
				    				break; 
				    		}
				    	}
			    	}
		    	} // for 
	    	}
    	}
		
		for(DateBucket group : mBuckets){

			// insert the stat groups...					
			int curStatGroup = -1;
			// Sorting groups each key's rows together. The header insertion relies on this,
			// because a header is emitted only when the key differs from the previous stat row.
			// Sorted keys 1, 1, 2 get headers before the first key-1 row and before the key-2 row
			// only.
			Collections.sort(group.Items, new StatsComparator());
			for(int i=0; i<group.Items.size(); i++){
				Object item = group.Items.get(i);
				if (item instanceof Player.StatGroup){
					Player.StatGroup statgroup = (Player.StatGroup)item;
					if (statgroup.key!=curStatGroup){
						
						curStatGroup = statgroup.key;												
						
						String strHeader = "";
						String strGroupHeader = ""; 
						switch(statgroup.key){
							case 1: strHeader = ACTION_PASSING_HDR; strGroupHeader=context.getString(R.string.sports_passing); break;
			    			case 2: strHeader = ACTION_RUSHING_HDR; strGroupHeader=context.getString(R.string.sports_rushing); break;
			    			case 3: strHeader = ACTION_RECEIVING_HDR; strGroupHeader=context.getString(R.string.sports_receiving); break;
			    			// Tackles groups reuse the general defense string as their title.
			    			case 5: strHeader = ACTION_TACKLES_HDR; strGroupHeader=context.getString(R.string.sports_defense); break;
			    			case 6:  strHeader = ACTION_FIELDGOALS_HDR; strGroupHeader=context.getString(R.string.sports_field_goals); break;
			    			case 7:  strHeader = ACTION_PUNTING_HDR; strGroupHeader=context.getString(R.string.sports_punting); break;
			    			case 8:  strHeader = ACTION_PUNTRETURNS_HDR; strGroupHeader=context.getString(R.string.sports_punt_returns); break;
			    			case 9:  strHeader = ACTION_KICKOFFRETURNS_HDR; strGroupHeader=context.getString(R.string.sports_kickoff_returns); break;
							case 10: strHeader = ACTION_INTERCEPTIONS_HDR; strGroupHeader=context.getString(R.string.sports_interceptions); break;
						}
						// Each add uses i++, so i steps past the inserted row and again points at
						// the stat group. For key-1 rows [P1, P2] the list becomes [title, header,
						// P1, P2], and the loop resumes at P2, which has the same key and gets no
						// header.
						if (strGroupHeader.length()>0){
							// Insert the group header
							group.Items.add(i++, new ListActionItem("", "ActionGroupHeader", strGroupHeader,-1));
						}
						if (strHeader.length()>0){
							// Insert the header
							group.Items.add(i++, new ListActionItem("", strHeader, "",-1));
						}
					}
				}
			}
		}
		
		// A saved selection is restored only while it is still a valid bucket index. This method
		// always builds three buckets.
		if (saveDatePosition!=-1 && saveDatePosition<mBuckets.size()){
			mDatePosition = saveDatePosition;
		}

		// With no saved selection, bucket 0, offense, is shown.
		if (mDatePosition==-1) mDatePosition=0;
		// The selector row carries the bookmark id and always comes before the selected bucket's
		// rows.
		mItems.add(new ListActionItem(mBookmarkId, "ActionDateSelector", "",-1));		
		mItems.addAll(mBuckets.get(mDatePosition).Items); 

		Diagnostics.d(TAG, "update Available items:" + mItems.size() );
		
		// The count includes the selector, title, header and stat rows together.
		mContentItemCount = mItems.size();
		if (mItems.size()==0) onEmptyBookmarkItem();
		
		if (mItems.size()==0){
			ListActionItem actionNoData = new ListActionItem( mBookmarkId, "ActionNoData", context.getResources().getString(mNoItemsStringId),-1);
			mItems.add(actionNoData);
		}

		// insertAds runs when ads were carried over or when the caller asks for them.
		if (mAds.size()>0 || bInsertAds) {
			insertAds();
		}
	}	
	

	/**
	 * Stat-group rows get a layout chosen by key and up to five values. Header rows get a layout
	 * chosen by Id. All other rows, including ads, the selector and null items, fall through to
	 * SportsAdapter.getView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Context context = parent.getContext();
		View newView = null;
		boolean bNewView = false;
		
		Object item = getItem(position);
		// A null item is only logged. It then matches neither branch and goes to the base class.
		if (item==null){
			
			Diagnostics.e(TAG, "item at position [" + position +" ] is NULL" );
		}
		
		if (item instanceof Player.StatGroup){ 			 
			Player.StatGroup statgroup = (Player.StatGroup)item;
			newView = getStatGroupLayoutView(statgroup, convertView, parent);

			TextView tView = (TextView)newView.findViewById(R.id.player_name);
			tView.setText(statgroup.getPlayerName());

			// Values fill stat_col2 through stat_col6 in order. A group with fewer than five stats
			// leaves the remaining columns blank, and stats past the fifth are not shown. If a
			// layout lacks a column id, findViewById returns null and that column is skipped.
			for (int i=0; i<5; i++){
				String value="";
				if (i<statgroup.stats.size()){
					value = statgroup.stats.get(i).value;
				}
				int id=0;
				switch(i){
					case 0: id = R.id.stat_col2; break;
					case 1: id = R.id.stat_col3; break;
					case 2: id = R.id.stat_col4; break;
					case 3: id = R.id.stat_col5; break;
					case 4: id = R.id.stat_col6; break;
				}
				tView = (TextView)newView.findViewById(id);
				if (tView!=null) tView.setText(value);
			}
		}
		else if(item instanceof ListActionItem){
			
			ListActionItem aItem = (ListActionItem)item;
			
			// Each header branch reuses convertView only if its root id matches that header's
			// layout. Otherwise it inflates a fresh view and flags it for the background below.
			if( aItem.Id.equals(ACTION_TACKLES_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.tackles_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_def_tackles_header, null);
					bNewView = true;
				}
			}
			else if( aItem.Id.equals(ACTION_INTERCEPTIONS_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.interceptions_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_def_interceptions_header, null);
					bNewView = true;
				}
			}
			else if( aItem.Id.equals(ACTION_PASSING_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.passing_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_off_passing_header, null);
					bNewView = true;
				}
			}
			else if( aItem.Id.equals(ACTION_RECEIVING_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.receiving_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_off_receiving_header, null);
					bNewView = true;
				}
			}
			else if( aItem.Id.equals(ACTION_RUSHING_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.rushing_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_off_rushing_header, null);
					bNewView = true;
				}
			}
			else if( aItem.Id.equals(ACTION_PUNTING_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.punting_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_spec_punting_header, null);
					bNewView = true;
				}
			}
			else if( aItem.Id.equals(ACTION_FIELDGOALS_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.fieldgoals_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_spec_field_goals_header, null);
					bNewView = true;
				}
			}
			else if( aItem.Id.equals(ACTION_KICKOFFRETURNS_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.kickoff_returns_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_spec_kickoff_returns_header, null);
					bNewView = true;
				}
			}
			else if( aItem.Id.equals(ACTION_PUNTRETURNS_HDR) ){
				if (convertView!=null && convertView.getId()==R.id.punt_returns_stats_layout){
					newView = convertView;
				}
				else{
					newView = LayoutInflater.from(context).inflate(R.layout.football_ps_spec_punt_returns_header, null);
					bNewView = true;
				}
			}
			// The translucent background is set only on newly inflated headers. A reused view
			// keeps the background set when it was first built.
			if (bNewView) {
				ColorDrawable bkDrawable = new ColorDrawable(context.getResources().getColor(R.color.color_football_section_background)); 
				bkDrawable.setAlpha(80);
				newView.setBackgroundDrawable(bkDrawable);
			}
		}
		
		if (newView==null){
			newView = super.getView(position, convertView, parent);
		}
		return newView;			
	}
	
	/**
	 * Maps a stat key to its item layout and root id, and reuses convertView when its id matches.
	 * For a key with no case both ids stay 0, and no view is inflated.
	 */
	View getStatGroupLayoutView(Player.StatGroup group, View convertView, ViewGroup parent){
		
		View newView=null;		
		int layoutid=0;
		int viewid=0;
		
			switch(group.key){
				case 1: layoutid=R.layout.football_ps_off_passing_item;viewid=R.id.player_stats_layout_passing; break;
    			case 2: layoutid=R.layout.football_ps_off_rushing_item;viewid=R.id.player_stats_layout_rushing; break;
    			case 3: layoutid=R.layout.football_ps_off_receiving_item;viewid=R.id.player_stats_layout_receiving; break;
    			case 5: layoutid=R.layout.football_ps_def_tackles_item;viewid=R.id.player_stats_layout_tackles; break;
    			case 6:  layoutid=R.layout.football_ps_spec_field_goals_item;viewid=R.id.player_stats_layout_field_goals; break;
    			case 7:  layoutid=R.layout.football_ps_spec_punting_item;viewid=R.id.player_stats_layout_punting; break;
    			case 8:  layoutid=R.layout.football_ps_spec_punt_returns_item;viewid=R.id.player_stats_layout_punt_returns; break;
    			case 9:  layoutid=R.layout.football_ps_spec_kickoff_returns_item;viewid=R.id.player_stats_layout_kickoff_returns; break;
				case 10: layoutid=R.layout.football_ps_def_interceptions_item;viewid=R.id.player_stats_layout_interceptions; break;
			}

			if (convertView!=null && convertView.getId()==viewid){
				newView = convertView;
			}
			else if(layoutid!=0){
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				newView = inflater.inflate(layoutid, null);
			}
		
		return newView;
	}
	
	/**
	 * Orders stat groups by key ascending, then by a per-key total descending, then by
	 * getAlphaSort. The casts expect only StatGroup objects, which is what each bucket holds when
	 * it is sorted, before any header rows are added.
	 */
	class StatsComparator implements  Comparator<Object> 
    { 
		public int compare(Object obj1, Object obj2) { 
					
			Player.StatGroup stat1 = (Player.StatGroup)obj1; 										
			Player.StatGroup stat2 = (Player.StatGroup)obj2; 										
 
			// by stat group
			if (stat1.key < stat2.key) 
				return -1;	
			if (stat1.key > stat2.key) 
				return 1;
			
			// by stats total descending
			String strtot1="";	String strtot2="";	
			// Keys match at this point. The total is the first stat for keys 2, 3, 5, 7, 8 and 9,
			// and the second stat for key 10. For keys 1 and 6 both sides parse the same empty
			// string, so the tie goes to the name order. Example: rushing totals "120" and "85"
			// put the 120 player first.
			if (stat1.key == 2){
				strtot1 = stat1.stats.get(0).value;
				strtot2 = stat2.stats.get(0).value;
			}
			else if (stat1.key == 3){
				strtot1 = stat1.stats.get(0).value;
				strtot2 = stat2.stats.get(0).value;
			}
			else if (stat1.key == 5){
				strtot1 = stat1.stats.get(0).value;
				strtot2 = stat2.stats.get(0).value;
			}
			else if (stat1.key == 10){
				strtot1 = stat1.stats.get(1).value;
				strtot2 = stat2.stats.get(1).value;
			}
			else if (stat1.key == 7){
				strtot1 = stat1.stats.get(0).value;
				strtot2 = stat2.stats.get(0).value;
			}
			else if (stat1.key == 8){
				strtot1 = stat1.stats.get(0).value;
				strtot2 = stat2.stats.get(0).value;
			}
			else if (stat1.key == 9){
				strtot1 = stat1.stats.get(0).value;
				strtot2 = stat2.stats.get(0).value;
			}
			int tot1 = Utils.ParseInteger(strtot1);
			int tot2 = Utils.ParseInteger(strtot2);
			if (tot1 < tot2)
				return 1;	
			if (tot1 > tot2)
				return -1;	
			
			// by player alphabetically
			String astrPlayerName1 = stat1.getAlphaSort();
			String astrPlayerName2 = stat2.getAlphaSort();
			
			return astrPlayerName1.compareTo(astrPlayerName2);
		}  
    } 

}
