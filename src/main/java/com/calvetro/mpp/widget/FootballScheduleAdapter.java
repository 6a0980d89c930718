/*
 * Lists a team's football schedule, with season headers and one row for each game. The constructor
 * registers a football content parser with the shared factory. updateAvailableItems lets the
 * superclass build the list, which onSortItems orders by time, and then walks it, inserting a
 * group header wherever the season type changes. The static getView renders each event row and
 * reuses recycled views through a view holder. It decides which participant is the schedule's own
 * team, loads the opponent's logo through the adapter when the image is not ready, and picks which
 * of the status, result and score lines show from the event status code.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.sports.football.FootballContentParser;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.Collections;
import java.util.List;

public class FootballScheduleAdapter extends SportsScoresAdapter {
	
	/**
	 * Placed between the two scores; it is also used to detect a score line where both scores are
	 * empty.
	 */
	private final static String SEPARATOR = " - ";
	private final static String AT_SPACE = "@ ";
	
	public FootballScheduleAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType) {
		// After the base adapter is set up, a FootballContentParser is registered with the factory
		// singleton under the matches-team key.
		super(bookmarkId, parent, noItemsStringId, nBucketType);	
		
		// Register event content parser
		ContentParserFactory.getInstance().registerParser("sports-football-matches-team", new FootballContentParser());  
		
	}
	
	@Override
	public boolean usesListItemDivider() {
		return true;
	}
	
	/**
	 * Sorts the list in place with the SportsAdapter.SortChron comparator.
	 */
	@Override
	protected void onSortItems(List<BaseItem> items) {
		// Sort chronologically
		Collections.sort(items, new SportsAdapter.SortChron()); 
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		
		// Start by default sorted chronologically
		super.updateAvailableItems(bRefreshData, bInsertAds);
		  
		// Insert group headers for season type
		String curSeasonType = "";
		Context context = Configuration.getApplicationContext();
		// getCount() is re-read on every pass, so headers inserted during the loop are counted. A
		// header goes in at the event's own index, which pushes the event down by one. The
		// post-increment plus the loop increment then step past that event. Example: with
		// pre-season events at 0 and 1 and a regular-season event at 2, headers land at 0 and 3.
		for (int i=0; i < getCount(); i++) {
			
			// Get season type of event
			Object item = getItem(i);
			if (item instanceof BaseItem) {
				BaseItem nItem = (BaseItem) item; 
				if (nItem.getParsedContent() instanceof FootballEvent) {
					FootballEvent event= (FootballEvent) nItem.getParsedContent();
					String seasontype = event.getSeasonType();
					// Null season types are skipped and do not reset the current type; an unknown
					// non-null type adds no header but still becomes the current type.
					if (seasontype != null && !seasontype.equals(curSeasonType)) {
						
						// Add season type to item being displayed
						if (seasontype.equals("pre-season") ) {
							// Header entries use the "ActionGroupHeader" type, the season's label
							// string and -1.
							mItems.add(i++, new ListActionItem(mBookmarkId, "ActionGroupHeader", 
									context.getString(R.string.sports_preseason), -1));
						} else if (seasontype.equals("season-regular") ) {
							mItems.add(i++, new ListActionItem(mBookmarkId, "ActionGroupHeader", 
									context.getString(R.string.sports_regularseason), -1));
						} else if (seasontype.equals("post-season") ) {
							mItems.add(i++, new ListActionItem(mBookmarkId, "ActionGroupHeader", 
									context.getString(R.string.sports_postseason), -1));							
						} else if (seasontype.equals("exhibition")) {
							mItems.add(i++, new ListActionItem(mBookmarkId, "ActionGroupHeader", 
									context.getString(R.string.sports_exhibition), -1));
						} else if (seasontype.equals("all-star-game")) {
							mItems.add(i++, new ListActionItem(mBookmarkId, "ActionGroupHeader", 
									context.getString(R.string.sports_allstargame), -1));
						}
						
						curSeasonType = seasontype;
					}
				}
			}				
		}
	
	}
	 	
	// View holder design pattern
	static class FootballViewHolder {
		/**
		 * Caches a row's child views so that findViewById runs only when a row is inflated, not on
		 * each reuse.
		 */
		ImageView opponent_logo;
		TextView week;
		TextView date;
		TextView opponent_team;
		TextView result;
		TextView status;
		TextView score;
 	}
	
	/**
	 *  Return a view for the specified item index.
	 *  
	 * @param context
	 * @param item
	 * @param adapter
	 * @param convertView view we can use (null if a new view needs to be created)
	 * @param position
	 * @return View
	 */
	public static View getView(final Context context, Object item, BaseItemsAdapter adapter, View convertView, int position) {
 		 
		// The item is cast to BaseItem without a check; when its parsed content is not a
		// FootballEvent, no view is built and null is returned.
		View newView = null;
		BaseItem nItem = (BaseItem)item; 
		Context ctx = Configuration.getApplicationContext();
 
		// Schedule view
		if (nItem.getParsedContent() instanceof FootballEvent) {
			FootballEvent event = (FootballEvent) nItem.getParsedContent();
			FootballViewHolder holder = null;
			
		    // When convert view is not null we can reuse it directly
	        if (convertView != null ) {
	        	// A recycled view is reused only when its tag is a football view holder; views
	        	// from other row types lead to a fresh inflation.
	        	if (convertView.getTag() instanceof FootballViewHolder) {
	        		holder = (FootballViewHolder) convertView.getTag();
	        		newView = convertView;
 	        	} 
	        } 
		  
	        // Create new view
 	        if (newView == null) {
	            newView = LayoutInflater.from(context).inflate(R.layout.football_schedule_item, null);
 
	            // Create and cache view holder
	            holder = new FootballViewHolder();
	            holder.opponent_logo = (ImageView) newView.findViewById(R.id.opponent_logo);
	            holder.week = (TextView) newView.findViewById(R.id.week);
	            holder.date = (TextView) newView.findViewById(R.id.date);
	            holder.opponent_team = (TextView) newView.findViewById(R.id.opponent_team);
	            holder.result = (TextView) newView.findViewById(R.id.result);
	            holder.status = (TextView) newView.findViewById(R.id.status);
	            holder.score = (TextView) newView.findViewById(R.id.score);
 
	            newView.setTag(holder);
 
	        }
		
			 // Get home/away teams for event
			FootballTeam ourTeam = null;
			FootballTeam theirTeam = null;
			String scheduleTeam = event.getScheduleOfTeamId();
			boolean bGameAtHome = false;
			
			// Teams are only known when the event has exactly 2 participants
			if (event.getParticipantCount() == 2) {
				// Compare to the team this schedule is for and set out team and their team appropriately
				FootballTeam hTeam = (FootballTeam) event.getParticipantByPosition(0);
				FootballTeam aTeam = (FootballTeam) event.getParticipantByPosition(1);
				String homeTeamId = hTeam.getID();
 				bGameAtHome =scheduleTeam.equals(homeTeamId);
				
				if (bGameAtHome) {
					ourTeam = hTeam;
					theirTeam = aTeam;
				} else {
					ourTeam = aTeam;
					theirTeam = hTeam;
				}
			}
			
			// Week number
			String week = event.getWeek();
			// An empty week hides the line with GONE, so the row collapses instead of leaving a
			// blank gap.
			if (week.length() > 0) {
				holder.week.setText(ctx.getString(R.string.sports_week) + " " + event.getWeek());
				holder.week.setVisibility(View.VISIBLE);
			} else { 
				holder.week.setVisibility(View.GONE);
			}
			
			// Day and date
			holder.date.setText(event.getFormatedEventDateShort());
			
			// Logo
			if (theirTeam != null && theirTeam.hasParticipantLogo()) {
				Enclosure imageEnclosure = theirTeam.getParticipantLogoEnclosure();
				if (imageEnclosure != null) {
					// 50 is converted by Utils.getPixels and used for both sides, so the opponent
					// logo is requested square.
					int pixels = Utils.getPixels(ctx, 50);
					imageEnclosure.setImageSize(pixels, pixels);
					Bitmap bitmap = imageEnclosure.getBitmap();
					if (bitmap != null) {
						holder.opponent_logo.setImageBitmap(bitmap);
						holder.opponent_logo.setVisibility(View.VISIBLE);
					}  else {
						if (adapter != null) {
							// The adapter's handler is set up before the adapter is registered as
							// the listener for this logo view. The enclosure's item id is set to
							// the opponent's id and copied into the view's tag, so the tag names
							// the team whose logo the row last requested.
							adapter.initHandler();
						}
						imageEnclosure.setImageReadyListener(adapter, holder.opponent_logo);
						imageEnclosure.setItemId(theirTeam.getID());
						holder.opponent_logo.setTag(imageEnclosure.getItemId());
						holder.opponent_logo.setVisibility(View.INVISIBLE);	
					}					
				}
			} else {
				// No logo - hide view
				holder.opponent_logo.setVisibility(View.INVISIBLE);
			}
				
			// If we have an opponent name then display "@" as prefix for away games
			if (theirTeam != null) {
				
				String displayName = theirTeam.getDisplayName();
				// Away games get the "@ " prefix, so an away opponent shows as "@ Name".
				if (!bGameAtHome) {
					displayName = AT_SPACE + displayName;
				} 
				holder.opponent_team.setText(displayName);				
			} else {
				holder.opponent_team.setText("");
			}
			
			// Show status by default
			holder.status.setVisibility(View.VISIBLE);
			holder.result.setVisibility(View.GONE);
			holder.score.setVisibility(View.GONE);					
			 
			// Game specific information
			switch(event.getEventStatus()) {			
			// Status 1 shows the start time, and the score line is reused to show the TV channel
			// when one is given.
			case 1:
				holder.status.setText(event.getStartTime());
				
				// Show television channel if available
				String chnl = event.getTVChannel();
				if (chnl.length() > 0) {
					holder.score.setText(chnl);
					holder.score.setVisibility(View.VISIBLE);
				} else {
					holder.score.setVisibility(View.GONE);
				}
				
				break;
			case 2:	
				// Status 2 shows the short period label followed by the time remaining. The score
				// reads our team first, for example "14 - 7", and is shown only when both teams
				// are known.
				holder.status.setText(Utils.formatPeriodShort(ctx, event.getPeriod(), event.getEventStyle()) + " " + event.getTimeRemaining());
 			    if (ourTeam != null && theirTeam != null) {
			    	// Display score
			    	holder.score.setText(ourTeam.getScore() + SEPARATOR + theirTeam.getScore());	
					holder.score.setVisibility(View.VISIBLE);
			    } 
			    break;
 			case 8:	    	
  			    // Status 8 shows the halftime label and the same our-team-first score as status 2.
  			    holder.status.setText(R.string.halftime);
 			    if (ourTeam != null && theirTeam != null) {
			    	// Display score
			    	holder.score.setText(ourTeam.getScore() + SEPARATOR + theirTeam.getScore());	
					holder.score.setVisibility(View.VISIBLE);
			    } 
			    break;
			case 3:	  	
				 				
				// For status 3, our team's outcome code 1 shows won, 2 shows lost and 3 shows a
				// tie; anything else, or an unknown team, blanks the result.
				if (ourTeam != null && ourTeam.getEventOutcome() ==  1)  {
					holder.result.setText(R.string.sports_won);
					holder.result.setTextColor(ctx.getResources().getColor(R.color.color_football_winner));
				} else if  (ourTeam != null && ourTeam.getEventOutcome() ==  2) {
					holder.result.setText(R.string.sports_loss);
					holder.result.setTextColor(ctx.getResources().getColor(R.color.color_football_loser));	
				} else if  (ourTeam != null && ourTeam.getEventOutcome() ==  3)  {
					holder.result.setText(R.string.sports_tie);
				} else {
					holder.result.setText("");
				}
			      
				// Display score (OUR TEAM - THEIR TEAM)
 				if (ourTeam != null && theirTeam != null) {
					String score = ourTeam.getScore() + SEPARATOR + theirTeam.getScore();
					// When both scores are empty the concatenation is exactly " - " (empty,
					// separator, empty), so the line is blanked instead.
					if (!score.equals(SEPARATOR)) {
						holder.score.setText(score);
					} else {
						holder.score.setText("");
					}
			    } else {
			    	holder.score.setText("");
			    }
									 
				// A finished game shows the result and the score and hides the status line.
				holder.score.setVisibility(View.VISIBLE);
				holder.result.setVisibility(View.VISIBLE);
				holder.status.setVisibility(View.GONE);
				break; 

			case 4:			 
				// Statuses 4 to 7 and 10 show on the status line, which the defaults above leave
				// visible.
				holder.status.setText(R.string.sports_posponed);
  				break;
			case 5:			 
				holder.status.setText(R.string.sports_rescheduled);
  				break;
				
			case 6:			 
				holder.status.setText(R.string.sports_canceled);
 				break;
			case 7:			 
				holder.status.setText(R.string.sports_delayed);
 				 break;
			case 10:			 
				holder.status.setText(R.string.sports_suspended);
 				break;
				 
			// Unlisted codes blank the status and result text and hide the score.
			default:
				holder.status.setText("");
				holder.result.setText("");
				holder.score.setVisibility(View.GONE);
				break;
			}
		 }
		 
	    // Null when the item was not a football event.
	    return newView;
	}
}
