/*
 * Builds a football depth chart from a single cached story whose parsed content is a FootballTeam.
 * Each player's depth positions are tagged with the player's name and routed into offense, defense
 * and special-teams buckets, reusing SportsAdapter's DateBucket and date-selector mechanism so the
 * selector switches between units. Every bucket is sorted by position and depth, and a header row
 * is inserted wherever the position changes. The visible list is a selector row followed by the
 * chosen bucket's items, with ads inserted afterwards; getView draws positions and headers itself
 * and leaves every other row to the superclass.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.sports.SportsPosition;
import com.calvetro.mpp.data.sports.football.FootballContentParser;
import com.calvetro.mpp.data.sports.football.FootballPlayer;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballDepthChartAdapter extends SportsAdapter 
{
	private static final String TAG = "FootballDepthChartAdapter";
	
	private static final String PLAYERNAME = "player-name";
	protected static final String ACTION_POSITION_HDR = "ActionPositionHeader";
	
	public FootballDepthChartAdapter(String bookmarkid, BaseAdapter parent, int noitemsstringid) 
	{
		// A zero string id means the no_scores string is used as the empty-list message.
		super(bookmarkid, parent, (noitemsstringid==0)?R.string.no_scores:noitemsstringid, 0);
		
		// Ties the "sports-football-depth" content type to FootballContentParser so cached stories
		// of that type arrive parsed as a FootballTeam; each construction registers it again.
		ContentParserFactory.getInstance().registerParser("sports-football-depth", new FootballContentParser());
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return 26;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		boolean enabled = false;
		Object item = getItem(position);
		if (item instanceof AdvertisingCache.AdvertisingItem)
		{
			// Only ads with a non-empty click URL are enabled; positions, headers and the selector
			// row are never clickable.
			enabled = (((AdvertisingCache.AdvertisingItem)item).AdImageClickUrl.length() > 0);
		}
		return enabled;
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean insertads)
	{
		int saveDatePosition = -1;
		
		mAds.clear();
		if (bRefreshData) 
		{
			// On refresh the selected bucket is remembered and ads already in the list are
			// collected before the list is cleared, so both can be restored below.
			saveDatePosition = mDatePosition;
			for (Object obj : mItems)
			{
				if (obj instanceof AdvertisingCache.AdvertisingItem)
					mAds.add((AdvertisingCache.AdvertisingItem)obj);
			}
		}
		if(mBuckets != null)
			mBuckets.clear();
	
		// The three buckets are always created in the same order, and the routing below depends on
		// offense at index 0, defense at 1 and special teams at 2.
		mBuckets = new ArrayList<DateBucket>();
		
		mDatePosition = -1;
		mFirstContentItemIndex	= 0;
		mContentItemCount		= 0;
		mDateSelector = 0;
		
		mItems.clear();
		
		Context ctx = Configuration.getApplicationContext();
        Resources res = ctx.getResources();
        
		mBuckets.add(new DateBucket(res.getString(R.string.sports_offense), "offense"));
		mBuckets.add(new DateBucket(res.getString(R.string.sports_defense), "defense"));
		mBuckets.add(new DateBucket(res.getString(R.string.sports_special_teams), "special-teams"));
		
		Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
		if (mItemsCache != null)
		{
			ArrayList<BaseItem> items = mItemsCache.getItems();
			// Only a cache holding exactly one item is used; otherwise all buckets stay empty.
			BaseItem mStory = items.size()==1 ? items.get(0) : null;
			if (mStory != null && mStory.getParsedContent() instanceof FootballTeam)
			{
				FootballTeam team = (FootballTeam)mStory.getParsedContent();
				int count = team.getPlayersCount();
				for(int i=0; i<count; i++)
				{
					FootballPlayer player = (FootballPlayer)team.getPlayerByPosition(i);
					if (player != null)
					{
						int pcount = player.getDepthPositionCount();
						for(int pidx=0; pidx<pcount; pidx++)
						{
							SportsPosition position = player.getDepthPosition(pidx);
							if (position != null)
							{
								// The name is stored on the position itself so getView can show it
								// without a reference back to the player; it is the first and last
								// name joined by one space.
								position.setProperty(PLAYERNAME, player.getFirstName()+" "+player.getLastName());
								
								// A position whose source matches none of the three bucket keys is
								// left out of the chart.
								if (position.getSource().equals("offense")) 
								{
									mBuckets.get(0).Items.add(position);
								}
								else if (position.getSource().equals("defense")) 
								{
									mBuckets.get(1).Items.add(position);
								}
								else if (position.getSource().equals("special-teams")) 
								{
									mBuckets.get(2).Items.add(position);
								}
							}
						}
					}
				}
			}
		}
		
		// sort buckets
		for (DateBucket bucket : mBuckets)
		{
			// Sorting has to happen before headers are added, because the comparator casts every
			// element to SportsPosition.
			Collections.sort(bucket.Items, new PostionComparator());
			
			// add position headers
			int curPlayerPosition = -1;
			// A throwaway player instance, used only to obtain localized position names.
			FootballPlayer tempplayer = new FootballPlayer(); // used to get the localized position string
			// The index is advanced by hand: when a header is inserted at i, the post-increment
			// moves i onto the position just shifted right, and the i++ below steps past it.
			// Example: [QB1, QB2, RB1] becomes [H, QB1, QB2, H, RB1]; after the first insert i
			// goes 0 to 2, QB2 adds nothing and i becomes 3, then the RB1 insert makes i 5 and the
			// loop ends.
			for(int i=0; i<bucket.Items.size(); )
			{
				Object item = bucket.Items.get(i);
				if (item instanceof SportsPosition)
				{
					SportsPosition pos = (SportsPosition)item;
										
					int playerPosition = FootballPlayer.getPlayerPosition(pos);
					if (playerPosition != curPlayerPosition)
					{
						bucket.Items.add(i++, new ListActionItem("", ACTION_POSITION_HDR, tempplayer.getPositionDesc(ctx, playerPosition), -1));
						curPlayerPosition = playerPosition;
					}
				}
				i++;
			}
		}
		// The previous selection survives only if it is still a valid bucket index; otherwise the
		// first bucket, offense, is shown.
		if (saveDatePosition != -1 && saveDatePosition < mBuckets.size())
		{
			mDatePosition = saveDatePosition;
		}
		if (mDatePosition == -1)
		{
			mDatePosition = 0;
		}
		
		// The selector row always comes first and carries the bookmark id.
		mItems.add(new ListActionItem(mBookmarkId, "ActionDateSelector", "", -1));
		mItems.addAll(mBuckets.get(mDatePosition).Items);
			
		Diagnostics.d(TAG, "update Available items:" + mItems.size());
		
		// The count includes the selector row.
		mContentItemCount = mItems.size();
	
		if (mItems.size() == 0)
		{
			onEmptyBookmarkItem();
		}
		
		// if after refresh items are empty add no data.
		if (mItems.size() == 0)
		{
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", 
					ctx.getResources().getString(mNoItemsStringId), -1);
			mItems.add(actionNoData);
		}

		// Ads are inserted again when some were collected from the old list or when the caller
		// asks for them.
		if (mAds.size() > 0 || insertads) 
		{
			insertAds();
		}
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	Context context = parent.getContext();
    	View newView = null;

    	Object item = getItem(position);
    	if (item == null)
		{
			Diagnostics.e(TAG, "item at position ["+position+" ] is NULL");
		}
    	
    	if (item instanceof SportsPosition)
    	{
   	       	// A recycled view is reused only when its root is the depth item layout.
   	       	if (convertView != null && convertView.getId() == R.id.depth_item_layout)
        	{
        		newView = convertView;
        	}
        	else
        	{
        		newView = LayoutInflater.from(context).inflate(R.layout.football_depth_item, null);
        	}
   	       	
   	       	TextView tView = (TextView)newView.findViewById(R.id.depth);
      		SportsPosition dPosition = (SportsPosition)item;
      		if (dPosition != null)
      		{
      			int depth = dPosition.getDepth();
      			
      			// Depth 1 shows the starter string; 2 and 3 show the number followed by the nd or
      			// rd suffix string; any other depth shows the number followed by the th suffix, so
      			// 4 becomes "4" plus th.
      			switch(depth)
      			{
      				case 1:
      					tView.setText(context.getString(R.string.sports_starter));
      					break;
      					
      				case 2:
      					tView.setText(depth+context.getString(R.string.nd));
      					break;
      					
      				case 3:
      					tView.setText(depth+context.getString(R.string.rd));
      					break;
      					
      				default:
      					tView.setText(depth+context.getString(R.string.th));
      			}
      					
   	       	}
   	       	
   	       	tView = (TextView)newView.findViewById(R.id.name);
   	    	tView.setText(dPosition.getPropertyValue(PLAYERNAME));
    	}
    	else if (item instanceof ListActionItem)
    	{
    		ListActionItem aItem = (ListActionItem)item;
    		// Only position headers are drawn here; other action rows such as the selector leave
    		// newView null and fall through to super.getView.
    		if (aItem.Id.equals(ACTION_POSITION_HDR))
    		{
    			if (convertView != null && convertView.getId() == R.id.action_item)
            	{
            		newView = convertView;
            	}
            	else
            	{
            		// The styling below is applied only when a view is inflated here; a recycled
            		// action_item view is used as it is.
            		newView = LayoutInflater.from(context).inflate(R.layout.action_item, null);
            		
            		// Five units are converted to pixels by Utils.getPixels and reused for the
            		// vertical padding and the label's left margin.
            		int padding = Utils.getPixels(context, 5);
            	    newView.setPadding(0, padding, 0, padding);
            	
            		// adjust text view layout margins
            		TextView tView = (TextView)newView.findViewById(R.id.label);
                	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tView.getLayoutParams();
                	params.leftMargin = padding;
                	tView.setLayoutParams(params);
                	tView.setTextColor(context.getResources().getColor(R.color.color_window_text_byline));
                	tView.setTextSize(14);

                	ColorDrawable bkDrawable = new ColorDrawable(context.getResources().getColor(R.color.color_football_section_background));
            		// Alpha 80 out of 255 lets the section colour show only faintly behind the
            		// header.
            		bkDrawable.setAlpha(80);
            		newView.setBackgroundDrawable(bkDrawable);
            	}
            
	    		TextView tView = (TextView)newView.findViewById(R.id.label);
	    		tView.setText(aItem.Label);
    		}
    	}
        
        // Any row not drawn above, including ads, is left to the superclass.
        if (newView == null)
        {
        	newView = super.getView(position, convertView, parent);
        }
    	
        return newView;
    }
	
	/**
	 * Orders positions by their player-position code, then by ascending depth, so the depth-1
	 * starter comes first within each position; two positions with equal code and depth compare as
	 * 0.
	 */
	class PostionComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object obj1, Object obj2)
		{
			int result = -1;
			SportsPosition spos1 = (SportsPosition)obj1;
			SportsPosition spos2 = (SportsPosition)obj2;
			int pos1 = FootballPlayer.getPlayerPosition(spos1);
			int pos2 = FootballPlayer.getPlayerPosition(spos2);
			
			if (pos1 < pos2)
			{
				result = -1;
			}
			else if (pos1 > pos2)
			{
				result = 1;
			}
			else 
			{
				int depth1 = spos1.getDepth();
				int depth2 = spos2.getDepth();
				
				if (depth1 < depth2)
				{
					result = -1;
				}
				else if (depth1 > depth2)
				{
					result = 1;
				}
				else
				{
					result = 0;
				}
			}
			
			return result;
		}
	}
	
}
