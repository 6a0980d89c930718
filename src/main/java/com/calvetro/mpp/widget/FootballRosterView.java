/*
 * Shows one football player's details in a scrollable panel built from an inflated layout. A
 * caller passes the player in through setItem, and initialize then scrolls to the top and runs
 * refreshGameDetails. That method fills the player fields from the player object and takes the
 * team name and logo from the inherited story's parsed content. When the logo bitmap is not loaded
 * yet, the view registers itself as the enclosure's image-ready listener, and onImageReady posts a
 * runnable that redraws the logo on the UI thread. Because the fields are filled only from
 * initialize, setItem has to come first for anything to show.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.sports.SportsCareerPhase;
import com.calvetro.mpp.data.sports.SportsProperty;
import com.calvetro.mpp.data.sports.football.FootballPlayer;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class FootballRosterView extends ItemView implements Enclosure.ImageReadyListener {
	protected final static String TAG = "FootballRosterView";
	/**
	 * Looked up once in the constructor and hidden at once; its retry button is wired to the
	 * inherited mOnClickRetry listener.
	 */
	protected LinearLayout connErrLayout = null;
	protected ScrollView storyScroll = null;
	/**
	 * The player being shown; it stays null until setItem receives a FootballPlayer, and
	 * refreshGameDetails does nothing while it is null.
	 */
	protected FootballPlayer mPlayer = null;
	
    public FootballRosterView(Context context) {
       this(context,null);
    }
    
    public FootballRosterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Setup view in layout inflator
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children part of this view, which every later
        // findViewById call depends on.
        inflater.inflate(R.layout.football_roster_content, this, true);

        // Get views we'll need to access later
         connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
         adLayout = (AdView) findViewById(R.id.ad_layout);
         storyScroll = (ScrollView) findViewById(R.id.story_scroll);
         // The null check lets the layout leave out the no-connection panel, in which case no
         // retry button is wired.
         if (connErrLayout != null) {
        	 connErrLayout.setVisibility(View.GONE);
        	 Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
        	 btnRetry.setOnClickListener(mOnClickRetry);
          }          
    }
    
    @Override
	public int getButtonBarContentId() {
	     // Returns -1, so no button bar content id is given for this view.
	     return -1;
	 }
	@Override
	public void updateButtonBarButtons(View actionBar) {

	 }
	
    @Override
	public void initialize(String bookmarkId, String storyID,  int selNdx, int totalcount) {
    	
        super.initialize(bookmarkId, storyID, selNdx, totalcount);
        
		// Resets the scroll position so that a reused view does not open partway down for a new
		// player.
		if (storyScroll != null) { 
			storyScroll.fullScroll(ScrollView.FOCUS_UP);		
		}
        
		// Fill game details
		refreshGameDetails(true);	
		
 		// View is initialized
		mViewInitialized = true;
		 		
    }
    
    @Override
    public boolean requestItemDetails() {
    	// Always returns false; this view builds its content from the player handed to setItem.
    	return false;
    }
	    
	/**
	 * Sets the data item being displayed (ie. data from database or online source) 
	 *   
	 * @param item
	 */
	public void setItem(Object item) {
		// Any other type is ignored, and the previously set player, if any, stays in place.
		if (item instanceof FootballPlayer) {
			mPlayer = (FootballPlayer) item;
		}
	}
	
	/**
	 * Updates the player details 
	 * 
	 * @param bResetTab
	 */
	protected void refreshGameDetails(boolean bResetTab) {

		// Update with player details if we have one
		if (mPlayer != null) {
			
			FootballPlayer player = mPlayer;

			// First name
			TextView firstNameView = (TextView) findViewById(R.id.fname);
			firstNameView.setText(player.getFirstName());
			
			// Last name
			TextView lastNameView = (TextView) findViewById(R.id.lname);
			lastNameView.setText(player.getLastName());

 			// Jersey number
			TextView jerseyNumView = (TextView) findViewById(R.id.jersey_num);
			// Properties are looked up by key; a missing jersey number blanks the field, and a
			// value of 12 shows as "#12".
			SportsProperty prop = player.getProperty("uniform-number");
			if (prop != null) {
				jerseyNumView.setText("#" + prop.mvalue);
			} else {
				jerseyNumView.setText("");
			}

			// Position
			TextView positionView = (TextView) findViewById(R.id.position);
			positionView.setText(player.getPositionDesc(getContext(), player.getPlayerPosition()));
			
			// Team logo and name
			ImageView iView = (ImageView) findViewById(R.id.team_logo);
			TextView teamNameView = (TextView) findViewById(R.id.team_name);
			 // The team name and logo are set only when the story's parsed content is a
			 // FootballTeam; a story with other content leaves both views as they were.
			 if (mStory != null) {  
				   if (mStory.getParsedContent() instanceof FootballTeam) {
						FootballTeam team = (FootballTeam) mStory.getParsedContent();						
						teamNameView.setText(team.getFullName());						
						setTeamLogo(team, iView);
				   }
			 } else  {
				 // Can't set teams name otherwise
				 teamNameView.setText("");
				 iView.setVisibility(View.INVISIBLE);
			 }
			
 			// Status
			TextView statusView = (TextView) findViewById(R.id.status);
			String status = "";
			// Status codes 1 to 7 map to string resources; any other code leaves the field empty.
			switch (player.getPlayerStatus()) {
			case 1:
				status = getResources().getString(R.string.sports_starter);
				 break;
			case 2:
				status = getResources().getString(R.string.sports_bench);
				break;
			case 3:
				status = getResources().getString(R.string.sports_injured);
				break;
			case 4:
				status =  getResources().getString(R.string.sports_reserve);
				break;
 			case 5:
				status =  getResources().getString(R.string.sports_suspended );
			    break;
			case 6:
				status =  getResources().getString(R.string.sports_unsigned );
			    break;
			case 7:
				status =  getResources().getString(R.string.sports_exempt );
				break;
						 
			}
			statusView.setText(status);
			
 			 // Training 
			SportsCareerPhase career = player.getCareerPhase();
			String experience = "";
			String college = "";
			
			if (career != null) {
 				experience = career.getDuration();   
 				// A career duration of "0" is shown as the rookie label, while any other value,
 				// such as "3", is shown as it is.
 				if (experience.equals("0")) {
 					experience = getResources().getString(R.string.sports_rookie);
 				}
 				college = career.getCollegeName();
				 			 
			}
			TextView experienceView = (TextView) findViewById(R.id.experience);
			experienceView.setText(experience);
			
			TextView collegeView = (TextView) findViewById(R.id.college);
			collegeView.setText(college);
	
			// Height
			TextView heightView = (TextView) findViewById(R.id.height);
			prop = player.getProperty("height");
			if (prop != null) {
				heightView.setText(prop.mvalue);
			} else {
				heightView.setText("");
			}
			
			// Weight
			TextView weightView = (TextView) findViewById(R.id.weight);
			prop = player.getProperty("weight");
			if (prop != null) {
				weightView.setText(prop.mvalue);
			} else {
				weightView.setText("");
			}
			
 			 // Age
			TextView ageView = (TextView) findViewById(R.id.age);
			String age = "";
			prop = player.getProperty("date-of-birth");
			if (prop != null) {
				// The raw date-of-birth string is turned into an age by Utils.getAgeFromDOB.
				age = Utils.getAgeFromDOB(prop.mvalue);			
			}
			ageView.setText(age);
			
 			// Dividers
			ColorDrawable bkDrawable = new ColorDrawable(getContext().getResources().getColor(R.color.color_football_section_background));
			// One translucent drawable is shared by all three dividers; an alpha of 80 out of 255
			// gives about 31% opacity.
			bkDrawable.setAlpha(80);
			findViewById(R.id.divider1).setBackgroundDrawable(bkDrawable);
			findViewById(R.id.divider2).setBackgroundDrawable(bkDrawable);
			findViewById(R.id.divider3).setBackgroundDrawable(bkDrawable);			 
		}
		
	 }

	/**
	 * Sets the team logo based on the specified team
	 * @param team
	 * @param logo
	 */
	protected void setTeamLogo(FootballTeam team, ImageView logo) {
		if (team.hasParticipantLogo()) {
			Enclosure imageEnclosure = team.getParticipantLogoEnclosure();
			if (imageEnclosure != null) {
				// 50 is converted by Utils.getPixels, and the same value is used for both sides so
				// the logo is requested square.
				int pixels = Utils.getPixels(getContext(), 50);
				imageEnclosure.setImageSize(pixels, pixels);
				Bitmap bitmap = imageEnclosure.getBitmap();
				if (bitmap != null) {
					logo.setImageBitmap(bitmap);
					logo.setVisibility(View.VISIBLE);
				}  else {
					// With no bitmap yet, the logo is tagged with the enclosure's item id and kept
					// hidden, and this view is registered as the listener together with the logo
					// view.
					logo.setTag(imageEnclosure.getItemId());
					logo.setVisibility(View.INVISIBLE);	
					imageEnclosure.setImageReadyListener(this, logo);
				}					
			}
		} else {
			// No logo - hide view
			logo.setVisibility(View.INVISIBLE);
		}
	}
	
	 
	// Story Image handler
	final Runnable mUpdateStoryImage = new Runnable() {
	@Override
	public void run() {
		
		// Reads the logo again from the story content instead of from the enclosure passed to the
		// callback; if the bitmap is still null, nothing changes.
		Diagnostics.d(TAG, "mUpdateStoryImage:" + mStory.getTitle());

		// Get team logo from story content
		Enclosure imgEnc = null;
		if (mStory.getParsedContent() instanceof FootballTeam) {
			imgEnc = ((FootballTeam) mStory.getParsedContent()).getParticipantLogoEnclosure();
		}
		if (imgEnc != null) {
		
			// If image is good update display
			Bitmap bitmap = imgEnc.getBitmap(); 
			if (bitmap != null) {
				// The team logo is drawn into the team logo view and the view is shown again.
				ImageView iView = (ImageView) findViewById(R.id.team_logo);
				iView.setImageBitmap(bitmap);
				iView.setVisibility(View.VISIBLE);
			}
		}
	}
	};
	
 
	/**
	 * Update item content image
	 */
	@Override
	public void onImageReady(Enclosure item) {
		// post queues the runnable on this view's message queue, so the ImageView is updated on
		// the UI thread whichever thread reports the image.
		post(mUpdateStoryImage);		
	}
	
	@Override
	public void onImageError(Enclosure item, int errorcode) {
		// Errors are ignored
	}
	
}
