/*
 * Rebuilds and renders a football standings list for one bookmark. updateAvailableItems turns the
 * cached items into buckets: for a bookmark with exactly one feed, a conference bucket and an
 * overall bucket of outcome totals; otherwise one bucket per conference of teams, with division
 * separators and column headers. It then flattens the bucket chosen by mDatePosition into mItems,
 * keeping ad items across refreshes. getView maps each item type to a row, and team and outcome
 * rows share one view-holder layout. setTeamLogo shows a ready bitmap, or hides the logo and
 * registers this adapter as the image listener until the bitmap arrives.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.sports.SportsContentCode;
import com.calvetro.mpp.data.sports.SportsOutcomeTotal;
import com.calvetro.mpp.data.sports.SportsRank;
import com.calvetro.mpp.data.sports.football.FootballContentParser;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballStandingsAdapter extends SportsStandingsAdapter 
{
	private static final String TAG = "FootballStandingsAdapter";

	public FootballStandingsAdapter(String bookmarkId, BaseAdapter adapter, int noItemsStringId) 
	{
		super(bookmarkId, adapter, noItemsStringId);
		
		// Each construction registers a new FootballContentParser under this key with the shared
		// factory singleton.
		ContentParserFactory.getInstance().registerParser("sports-football-teams", new FootballContentParser());
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) 
	{
		// -1 means there is no bucket position to restore; only a refresh keeps the previous
		// selection.
		int saveDatePosition = -1;
		
		mAds.clear();
		
		if (bRefreshData)
		{
			saveDatePosition = mDatePosition;
			
			// Ads are collected from the old mItems before it is cleared below, so a refresh keeps
			// them; without a refresh, mAds stays empty.
			for (Object item: mItems)
			{
				if (item instanceof AdvertisingCache.AdvertisingItem) 
				{
					mAds.add((AdvertisingCache.AdvertisingItem)item);
				}
			}
		}
		
		if (mBuckets != null)
			mBuckets.clear();
		
		// Type 0 selects the all-teams path; 4 selects the conference-ranks path and is set only
		// when the bookmark has exactly one feed.
		mBucketType = 0;
		mBuckets = new ArrayList<SportsAdapter.DateBucket>();
		
		mDatePosition = -1;
		
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		
		mItems.clear();
		
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		Context context = Configuration.getApplicationContext();
		
		if (bookmark != null && bookmark.getFeedCount() == 1) //SportsConferenceStandings
			mBucketType = 4;

		Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
		
		// Copy cache items to list
		ArrayList<BaseItem> tempItems = new ArrayList<BaseItem>();
		
		// Null cache entries are skipped, so every later getParsedContent call has an item.
		if (mItemsCache != null)
		{
			ArrayList<BaseItem> items = mItemsCache.getItems();
			
			for (BaseItem i: items)
			{
				if (i != null)
					tempItems.add(i);
			}
		}		
		
		// Sort out all the items into buckets
		if (mBucketType == 4)	// Conference Ranks		
		{
			Object so;
			FootballTeam t;
			SportsOutcomeTotal leaguestanding;
			SportsOutcomeTotal overallstanding;
			
			boolean bLeagueItemsExist = false;
			boolean bEventsAllItemsExist = false;
			
			// Set up buckets
			mBuckets.add(new SportsAdapter.DateBucket(context.getResources().getString(R.string.sports_conference), "league"));
			// Index 0 is the league bucket and index 1 the overall bucket; the get(0) and get(1)
			// calls below rely on this order.
			mBuckets.add(new SportsAdapter.DateBucket(context.getResources().getString(R.string.sports_overall), "events-all"));
				
			for (BaseItem item: tempItems)
			{				
				so = item.getParsedContent();
				
				if (so instanceof FootballTeam)
				{
					t = (FootballTeam)so;
					
					// League Standings (Conference ranks)
					leaguestanding = t.getOutcomeTotal("league");
					
					if (leaguestanding != null)
					{
						// The team's name and logo are copied onto the outcome total, so getView
						// can render the total without the team.
						leaguestanding.setFullName(t.getFullName());
						leaguestanding.setLogoEnclosure(t.getParticipantLogoEnclosure());
						
						mBuckets.get(0).Items.add(leaguestanding);
						bLeagueItemsExist = true;
					}
						
					// Overall Standings ("events-all")
					overallstanding = t.getOutcomeTotal("events-all");
					
					if (overallstanding != null)
					{
						overallstanding.setFullName(t.getFullName());
						overallstanding.setLogoEnclosure(t.getParticipantLogoEnclosure());
						
						mBuckets.get(1).Items.add(overallstanding);
						bEventsAllItemsExist = true;
					}										
				}							
			}

			
			// Index 1 is removed before index 0; the other order would shift the overall bucket to
			// index 0 and make the second remove hit the wrong bucket or an invalid index.
			if (!bEventsAllItemsExist)
				mBuckets.remove(1);

			if (!bLeagueItemsExist)
				mBuckets.remove(0);

			for (SportsAdapter.DateBucket bucket: mBuckets)
			{
				// OutcomeComparator orders rows by descending winning percentage, then by
				// descending wins.
				Collections.sort(bucket.Items, new OutcomeComparator());
			
				// Add Header
				if (bucket.Items.size() > 0)
				{
					// These buckets hold only outcome totals, so the single header is inserted at
					// index 0, and the break stops after one insert.
					for (int i = 0; i < bucket.Items.size(); i++)
					{
						Object item = bucket.Items.get(i);
						
						if (!(item instanceof SportsOutcomeTotal))
							continue;
						
						bucket.Items.add(i, new ListActionItem(mBookmarkId, "ActionGroupColumnHeader", "", -1));
						break;
					}
				}
			}
		}
		else		// All football teams
		{
			for (BaseItem item: tempItems)
			{
				if (item instanceof BaseItem)
				{
					if (item.getParsedContent() instanceof FootballTeam)
					{
						mItems.add(item.getParsedContent());
					}
				}
			}

			//  Group items into conference buckets and add header items
			if (mItems.size() > 0)
			{
				// Create the data buckets and move the items into them
				FootballTeam t;
			
				// Buckets open whenever the conference code changes in cache order; for example,
				// the sequence AFC, AFC, NFC, AFC yields three buckets, two of them for AFC.
				String conference = "";
				SportsContentCode conf;
				int curBucket = -1;
				
				int i = 0;
				for (i = 0; i < mItems.size(); i++)
				{
					t = (FootballTeam)mItems.get(i);
					
					// Get conference and create new bucket header
					conf = t.getContentCode("conference");
					// Teams seen before any conference code leave curBucket at -1 and are not
					// placed in any bucket.
					if (conf != null && !conf.getValue().equals(conference))
					{
						conference = conf.getValue();
						int iconres = 0;
						String label = "";
						
						// AFC and NFC get an icon and an empty label; any other conference gets
						// its name as the label and icon 0.
						if (conference.equals("AFC")) {
							iconres = R.drawable.afc;
						}
						else if (conference.equals("NFC")) {
							iconres = R.drawable.nfc;
						}
						else
							label = conference;
						
						
						mBuckets.add(new SportsAdapter.DateBucket(label, "conference", iconres));
						curBucket++;
					}
					
					if (curBucket >= 0)
						mBuckets.get(curBucket).Items.add(t);
				}
				
				// For each bucket sort and sub-bucket
				for (SportsAdapter.DateBucket bucket: mBuckets)
				{
					{
						// Teams are sorted by division name, then division rank, then name,
						// ignoring case.
						Collections.sort(bucket.Items, new StandingsComparator());
						
						boolean bPlayoffLegend = false;
						
						String division = "";
						SportsContentCode div;
						
						// The i++ inside each add skips past the inserted separator and header.
						// For example, with a new division at i=0, the separator goes to 0, the
						// header to 1, and i becomes 2, where the team now sits; the loop then
						// moves on to the next team at 3.
						for (i = 0; i < bucket.Items.size(); i ++)
						{
							t = (FootballTeam)bucket.Items.get(i);
			
							div = t.getContentCode("division");
							
							// The team's playoff status is assumed non-null here, as length() is
							// called on it directly.
							if (t.getPlayoffStatus().length() > 0)
								bPlayoffLegend = true;
							
							if (div != null && !div.getValue().equals(division))
							{
								division = div.getValue();
								
								bucket.Items.add(i++, new GroupSeparator(division));
								bucket.Items.add(i++, new ListActionItem(mBookmarkId, "ActionGroupColumnHeader", "", -1));
							}
						}
						
						// The legend row is appended at the end of a bucket only if one of its
						// teams has a playoff status.
						if (bPlayoffLegend)
							bucket.Items.add(new ListActionItem(mBookmarkId, "ActionPlayoffStatus", "", -1));
					}
				}	
				
				// The teams now live in the buckets, and mItems is refilled below from the
				// selected bucket.
				mItems.clear();
			}
		}
			
		// Default date bucket
		if (mBuckets.size() > 0)
		{
			mDateSelector = 0;
			
			// A saved position is reused only if it is still valid for the new bucket count;
			// otherwise the -1 set earlier falls through to 0.
			if (saveDatePosition != -1 && saveDatePosition < mBuckets.size())
				mDatePosition = saveDatePosition;

			if (mDatePosition == -1)
				mDatePosition = 0;
			
			// Show the date spinner when there is more than one bucket
			if (mBuckets.size() > 1)
			{
				ListActionItem action = new ListActionItem(mBookmarkId, "ActionDateSelector", "", -1);
				mItems.add(action);
			}
				
			// Only the selected bucket's rows are shown.
			mItems.addAll(mBuckets.get(mDatePosition).Items);	
		}
		
		Diagnostics.d(TAG, "update Available items:" + mItems.size());
		
		// The count is taken before the no-data and ad items are added.
		mContentItemCount = mItems.size();	

		// Empty list
		if (mItems.size() == 0)
			onEmptyBookmarkItem();
		
		// No items
		if (mItems.size() == 0)
		{
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", context.getResources().getString(mNoItemsStringId), -1);
			mItems.add(actionNoData);	
		}
		
		// Insert ad item when available
		if (mAds.size() > 0 || bInsertAds)
			insertAds();	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		Context context = parent.getContext();
		View newView = null;
		StandingsViewHolder holder;
		
		// A null item matches no branch and falls through to super.getView.
		Object item = getItem(position);
		
		if (item == null)
			Diagnostics.e(TAG, "item at position [" + position + " ] is NULL");

		if (item instanceof FootballTeam) // Football Team
		{
			String playoffstatus;
			String displayname;
			SportsOutcomeTotal nItem;
			
			FootballTeam team = (FootballTeam) item;
			
			if (team != null)
			{
				newView = getView(convertView, parent);
				holder = (StandingsViewHolder) newView.getTag();
	
				// A team without a logo gets a hidden logo view rather than an empty one.
				if (team.hasParticipantLogo())
					setTeamLogo(team.getParticipantLogoEnclosure(), holder, team.getID());
				else
					setTeamLogo(null, holder, team.getID());
				
				playoffstatus = team.getPlayoffStatus();
				
				// A non-empty playoff status is shown before the name, separated by a space.
				if (playoffstatus.length() > 0)
					displayname = playoffstatus + " " + team.getFullName();
				else
					displayname = team.getFullName();
				
				holder.team_name.setText(displayname);
	
				// The team's events-all totals are preferred; the team's own fields are the
				// fallback.
				nItem = team.getOutcomeTotal("events-all"); 
				
				if (nItem != null)
				{
					// Use this data if available
					holder.team_w.setText(nItem.getWins());
					holder.team_t.setText(nItem.getTies());
					holder.team_l.setText(nItem.getLosses());
					holder.team_percent.setText(nItem.getWinningPercentage());			
				}
				else
				{
					// Use this data if the above is not available
					holder.team_w.setText(team.getWins());
					holder.team_t.setText(team.getTies());
					holder.team_l.setText(team.getLosses());
					holder.team_percent.setText(team.getWinningPercentage());
				}
			}
		}		
		else if (item instanceof SportsOutcomeTotal)
		{
			// Football Overall or Conference rank
			newView = getView(convertView, parent);
			holder = (StandingsViewHolder) newView.getTag();
			
			SportsOutcomeTotal nItem = (SportsOutcomeTotal)item;
			
			setTeamLogo(nItem.getLogoEnclosure(), holder, nItem.getID());		
			
			holder.team_name.setText(nItem.getFullName());
			
			holder.team_w.setText(nItem.getWins());
			holder.team_t.setText(nItem.getTies());
			holder.team_l.setText(nItem.getLosses());
			holder.team_percent.setText(nItem.getWinningPercentage());	
		}
		else if (item instanceof ListActionItem)
		{
			ListActionItem lItem = (ListActionItem) item;
			
			if (lItem.Id.equals("ActionGroupColumnHeader"))
			{
				// convertView is reused only when its id matches the header layout's id; otherwise
				// the layout is inflated.
				if (convertView != null && convertView.getId() == R.id.football_standings_header)
					newView = convertView;
				else
					newView = LayoutInflater.from(context).inflate(R.layout.football_standings_header, null);
				
				Drawable bkDrawable = newView.getBackground();
				// The background alpha is set to 80 out of 255.
				if (bkDrawable != null)
					bkDrawable.setAlpha(80);
			} 
			else if (lItem.Id.equals("ActionPlayoffStatus"))
			{
				if (convertView != null && convertView.getId() == R.id.football_standings_playoffstatus)
					newView = convertView;
				else
					newView = LayoutInflater.from(context).inflate(R.layout.football_standings_playoffstatus, null);
				
				Drawable bkDrawable = newView.getBackground();
				if (bkDrawable != null)
					bkDrawable.setAlpha(80);
			}
		}
		
		// Other action items, such as the date selector, the no-data row and ads, are rendered by
		// the superclass.
		if (newView == null)
			newView = super.getView(position, convertView, parent);
		
		return newView;
	}
	
	/**
	 * Reuses any recycled view whose tag is a StandingsViewHolder, since team and outcome rows
	 * share this layout; otherwise it inflates the layout and caches its child views in a new
	 * holder.
	 */
	private View getView(View convertView, ViewGroup parent) 
	{		
		Context context = parent.getContext();
		View newView;
		StandingsViewHolder holder;
		
		// Reuse last view if possible
		if (convertView != null && convertView.getTag() instanceof StandingsViewHolder)
		{
			newView = convertView;
		}
		else
		{
			newView = 
				LayoutInflater.from(context).inflate(R.layout.football_standings_item, null);
			
			holder = new StandingsViewHolder();

			holder.team_logo = (ImageView)newView.findViewById(R.id.team_logo);
			holder.team_name = (TextView)newView.findViewById(R.id.team_name);
			holder.team_w = (TextView)newView.findViewById(R.id.football_w);
			holder.team_l = (TextView)newView.findViewById(R.id.football_l);
			holder.team_t = (TextView)newView.findViewById(R.id.football_t);				
			holder.team_percent = (TextView)newView.findViewById(R.id.football_percent);	
			
			newView.setTag(holder);			
		}
		
		return newView;
	}	

	private void setTeamLogo(Enclosure imageEnclosure, StandingsViewHolder holder, String teamId)
	{
		Bitmap bitmap;
		
		if (imageEnclosure != null)
		{		
			// The logo size of 50 is converted by Utils.getPixels and applied to both width and
			// height.
			int pixels = Utils.getPixels(Configuration.getApplicationContext(), 50);
		
			imageEnclosure.setImageSize(pixels, pixels);				
			
			bitmap = imageEnclosure.getBitmap();
			
			if (bitmap != null)
			{
				holder.team_logo.setImageBitmap(bitmap);
				holder.team_logo.setVisibility(View.VISIBLE);
			}
			else
			{
				// When no bitmap is ready, this adapter and the ImageView are registered as the
				// image listener, the team id is recorded on the ImageView's tag, and the logo
				// stays invisible.
				initHandler();
				imageEnclosure.setImageReadyListener(this, holder.team_logo);	
				imageEnclosure.setItemId(teamId);
				
				holder.team_logo.setTag(imageEnclosure.getItemId());
				holder.team_logo.setVisibility(View.INVISIBLE);
			}
		}
		else
			holder.team_logo.setVisibility(View.INVISIBLE);			
	}
	
	static class StandingsViewHolder 
	{
		ImageView team_logo;
		TextView team_name;
		TextView team_w;
		TextView team_l;
		TextView team_t;
		TextView team_percent;
	}
	
	/**
	 * This class compares Football Teams division and rank.
	 */
	class StandingsComparator implements Comparator<Object>
	{
		/**
		 * If either team lacks a division code, the result is 0. Collections.sort is stable, so
		 * such teams keep their bucket order.
		 */
		public int compare(Object obj1, Object obj2)
		{
			int rslt;
			
			FootballTeam t1 = (FootballTeam)obj1;
			FootballTeam t2 = (FootballTeam)obj2;
									
			//// Compare base on Division
			
			SportsContentCode code1 = t1.getContentCode("division");
			SportsContentCode code2 = t2.getContentCode("division");
			
			if (code1 != null && code2 != null)
			{
				rslt = code1.getValue().compareTo(code2.getValue());
				
				if (rslt == 0)
				{
					//// Compare by Div Rank
					
					SportsRank ranka = t1.getRank("division");
					SportsRank rankb = t2.getRank("division");
					
					if (ranka != null && rankb != null)
					{
						// A lower division rank sorts first, and equal ranks fall back to the
						// name.
						int r1 = ranka.getValue();
						int r2 = rankb.getValue();
						
						if (r1 < r2)
							rslt = -1;
						else if (r1 > r2)
							rslt = 1;
						else
						{
							rslt = t1.getFullName().compareToIgnoreCase(t2.getFullName());
						}
					}
					else
					{
						rslt = t1.getFullName().compareToIgnoreCase(t2.getFullName());
					}
				}
			}
			else
			{
				rslt = 0;
			}
			
			return rslt;
		}
	}
	
	class OutcomeComparator implements Comparator<Object>
	{
		public int compare(Object obj1, Object obj2)
		{
			int rslt = 0;
		
			SportsOutcomeTotal item1 = (SportsOutcomeTotal)obj1;
			SportsOutcomeTotal item2 = (SportsOutcomeTotal)obj2;
			
			// A higher percentage sorts first; for example, ".750" sorts before ".600". Equal
			// percentages compare wins, and full ties return 0, keeping their existing order.
			float wp1 = Utils.ParseFloat(item1.getWinningPercentage());
			float wp2 = Utils.ParseFloat(item2.getWinningPercentage());
					
			if (wp1 > wp2)
				rslt = -1;
			else if (wp1 < wp2)
				rslt = 1;
			else
			{
				int wins1 = Utils.ParseInteger(item1.getWins());
				int wins2 = Utils.ParseInteger(item2.getWins());
				
				if (wins1 > wins2)
					rslt = -1;
				else if (wins1 < wins2)
					rslt = 1;
			}
			
			return rslt;			
		}
	}
}
