/*
 * Adapter for a soccer standings table. Construction registers a SoccerContentParser for the
 * "sports-soccer-teams" feed type, and onSortItems orders rows by feed id and then by position.
 * getView draws a team row through a cached StandingsViewHolder for items parsed as SoccerTeam. It
 * draws a column header for the "ActionGroupColumnHeader" action, and leaves every other row to
 * SportsStandingsAdapter. Team logos are requested at a fixed size; if one is not ready, a
 * placeholder is shown and this adapter is registered as the enclosure's image listener.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.sports.soccer.SoccerContentParser;
import com.calvetro.mpp.data.sports.soccer.SoccerTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SoccerStandingsAdapter extends SportsStandingsAdapter  {
	private static final String TAG = "SoccerStandingsAdapter";

	public SoccerStandingsAdapter(String bookmarkId, BaseAdapter adapter, int noItemsStringId ) {
    	super( bookmarkId, adapter, noItemsStringId );
    	// Register the parser for the soccer teams feed type
    	ContentParserFactory.getInstance().registerParser("sports-soccer-teams", new SoccerContentParser());
	}
    /**
     * Sorts in place with SortPosition.
     */
    protected void onSortItems(List<BaseItem> items) {
			Collections.sort(items, new SortPosition());
	}	
    
    @Override
  	public View getView(int position, View convertView, ViewGroup parent) {
      Object item = getItem(position);
      
      View newView = null;
      Context context = parent.getContext();
      // A null item is only logged; newView stays null and the superclass builds the row.
      if( item == null )
      {
   		  Diagnostics.e(TAG, "item at position [" +position+" ] is NULL");
      }
      if (item instanceof BaseItem ) {
    	  BaseItem nItem = (BaseItem)item;
	      // A BaseItem whose parsed content is not a SoccerTeam also leaves newView null and falls
	      // back to the superclass.
	      if (nItem.getParsedContent() instanceof SoccerTeam) {      
	    	  SoccerTeam team = (SoccerTeam)nItem.getParsedContent();
		      
		      StandingsViewHolder holder;
		      // A view is reused only when its tag is a StandingsViewHolder, so header or
		      // superclass rows are never rebound as team rows.
		      if (convertView != null && convertView.getTag() instanceof StandingsViewHolder) {
		    	  holder = (StandingsViewHolder)convertView.getTag();
		    	  newView = convertView; 
		      } else {
				  newView = LayoutInflater.from(context).inflate(R.layout.soccer_standings_item,null);  

				  holder = new StandingsViewHolder();
		        	
				  holder.team_logo = (ImageView)newView.findViewById(R.id.team_logo);
				  holder.team_name = (TextView)newView.findViewById(R.id.team_name);
				  holder.team_pts = (TextView)newView.findViewById(R.id.soccer_pts);
				  holder.team_p = (TextView)newView.findViewById(R.id.soccer_p);
				  holder.team_w = (TextView)newView.findViewById(R.id.soccer_w);
				  holder.team_d = (TextView)newView.findViewById(R.id.soccer_d);
				  holder.team_l = (TextView)newView.findViewById(R.id.soccer_l);
				  
		          newView.setTag(holder);
		      }

		      if (team.hasParticipantLogo()) {
		  		  Enclosure imageEnclosure = team.getParticipantLogoEnclosure();
		  		  if(imageEnclosure != null) {
		  			  // Width and height are set to the same value before getBitmap, so the logo
		  			  // is requested square.
		  			  int pixels = Utils.getPixels(context, 30);
		  			  imageEnclosure.setImageSize(pixels, pixels);
		  			  Bitmap bitmap = imageEnclosure.getBitmap();
		  			  // check the enclosure for a cached bitmap of the resized image; if not 
		  			  // available, inform the team enclosure that we need notification when
		  			  // downloaded enclosure has been resized (listener)
		  			  if(bitmap != null) {
		    				holder.team_logo.setImageBitmap(bitmap);		    				
		  			  } else {
		  				  // The handler is prepared and the ImageView is tagged with the
		  				  // enclosure's item id before this adapter is registered for the
		  				  // callback.
		  				  initHandler();
		  				  holder.team_logo.setTag(imageEnclosure.getItemId());
		  				  holder.team_logo.setImageResource(R.drawable.onebyone);
		  				  imageEnclosure.setImageReadyListener(this, holder.team_logo);
		  			  }
		  		  }
		      }
		      else {
		    	  	// Resets the logo of a recycled row that showed another team's image.
		    	  	holder.team_logo.setImageResource(R.drawable.onebyone);
		      }

		      holder.team_name.setText(team.getFullName());
		      holder.team_pts.setText(team.getStandingPoints());
		      holder.team_p.setText(team.getEventsPlayed());
		      holder.team_w.setText(team.getWins());
		      holder.team_d.setText(team.getTies());
		      holder.team_l.setText(team.getLosses());		      
	      }
      } else if( item instanceof ListActionItem ) {
    	  ListActionItem lItem = (ListActionItem)item;
    	  if( lItem.Id.equals("ActionGroupColumnHeader")) {
				// The header is reused only when the recycled view is already a header; otherwise
				// it is inflated again.
				if ((convertView == null) || (convertView.getId() != R.id.soccer_standings_header)) {
					newView = LayoutInflater.from(context).inflate(R.layout.soccer_standings_header,null);
				} else {
					newView = convertView;
				}
    	  }
      }
      // Any case not handled above is left to the superclass.
      if (newView == null) {
    	  newView = super.getView(position, convertView, parent);
      }
      
      return newView;
    }
    
    /**
     * Rows from the same feed are ordered by ascending position; rows from different feeds by feed
     * id string. Example: (f1,3), (f2,0), (f1,1) sort to (f1,1), (f1,3), (f2,0).
     */
    class SortPosition implements Comparator<BaseItem>{
		public int compare(BaseItem object1, BaseItem object2) {
			int value = 0;
			if (object1.getFeedId().equals(object2.getFeedId())) {
				if (object1.getPosition() > object2.getPosition()) {
					value = 1;
				} else if (object1.getPosition() < object2.getPosition()) {
					value = -1;
				}
			} else {
				value = object1.getFeedId().compareTo(object2.getFeedId());
			}				
			return value;
		}
	}    
    
    /**
     * Holds the row's child views, stored in the row tag so a recycled row skips the findViewById
     * calls.
     */
    static class StandingsViewHolder {
	 	ImageView	team_logo;
	 	TextView	team_name;
	 	TextView	team_pts;
	 	TextView	team_p;
	 	TextView	team_w;
	 	TextView	team_d;
	 	TextView	team_l;
    }
}
