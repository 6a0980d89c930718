/*
 * Builds a soccer match detail screen from the story's parsed SoccerEvent: a score header,
 * per-team goal lists, a timeline of match actions and a two-column roster. The constructor
 * inflates the layout and caches the child views, and refreshMatchDetails then rebuilds everything
 * from the event each time it runs. Two radio tabs switch between the timeline and the roster, and
 * the lineup choice is kept across save and restore. If the event has no actions and no home
 * players, requestItemDetails starts an MppContent fetch on a new thread, and onFinishedProgress
 * posts a task that saves the bookmark and refreshes the view. While mViewInitialized is false,
 * tab changes made by code do not report a full story view.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsAction;
import com.calvetro.mpp.data.sports.soccer.SoccerAction;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerPenalty;
import com.calvetro.mpp.data.sports.soccer.SoccerScore;
import com.calvetro.mpp.data.sports.soccer.SoccerScoreAttempt;
import com.calvetro.mpp.data.sports.soccer.SoccerTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppContent;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;

/**
 *         This is the main Soccer Match layout/controller.
 */
public class SoccerMatchView extends ItemView {

	/**
	 * Tag for the Diagnostics log lines written by this view.
	 */
	protected static final String TAG = "SoccerMatchView";
	
	/**
	 * Hidden when the view is built; its retry button is wired to mOnClickRetry.
	 */
	protected LinearLayout connErrLayout = null;
	/**
	 * Holds the match timeline rows and is shown by the live tab.
	 */
	protected LinearLayout actionsLayout = null;
	/**
	 * Holds the paired home/away roster rows built by addPlayers and is shown by the lineup tab.
	 */
	protected LinearLayout rosterLayout = null;
	/**
	 * Scrolled back to the top on every initialize so a reused view does not keep the previous
	 * match's position.
	 */
	protected ScrollView storyScroll = null;

	/**
	 * Shown in place of a score for statuses that have none, such as prematch, postponed,
	 * canceled, delayed and suspended.
	 */
	private static final String VS = "vs";
	/**
	 * Joins the home and away scores, so scores 2 and 1 display as "2 - 1".
	 */
	private static final String SEPARATOR = " - ";
	
	/**
	 * Bundle key that is written, as true, only when the lineup tab is checked; a missing key
	 * reads back as false, which means the live tab.
	 */
	private static final String SAVED_TAB_STATE="saved_tab_state";


	/**
	 * Code-created instances delegate with null attributes, so both constructors share one setup
	 * path.
	 */
	public SoccerMatchView(Context context){
		this(context, null);
	}
	
	/**
	 * Inflates soccermatch_content directly into this view and caches the child views that
	 * refreshMatchDetails and the tab listener use later, so this lookup must finish before any
	 * refresh.
	 */
	public SoccerMatchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.soccermatch_content, this, true);

		connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
		actionsLayout = (LinearLayout) findViewById(R.id.event_actions_layout);
		rosterLayout = (LinearLayout) findViewById(R.id.roster_layout);
		adLayout = (AdView) findViewById(R.id.ad_layout);
		storyScroll = (ScrollView) findViewById(R.id.story_scroll);

		RadioGroup group = (RadioGroup)findViewById(R.id.live_lineup_bar);
		group.setOnCheckedChangeListener(onCheckedChangeListener);		
				
		if (connErrLayout != null){
			connErrLayout.setVisibility(View.GONE);

			Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
			btnRetry.setOnClickListener(mOnClickRetry);
		}
	}
	
	@Override
	public int getButtonBarContentId(){
		return R.layout.soccermatch_buttons;
	}

	/**
	 * Only the lineup tab needs saving because the live tab is the default that the refresh logic
	 * chooses on its own.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		final RadioButton rButton = (RadioButton) findViewById( R.id.lineup_tab);
		if( rButton != null && rButton.isChecked())
			outState.putBoolean(SAVED_TAB_STATE, true);
	}
	
	@Override
	public void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
		// mViewInitialized is cleared while the tab is checked so that the listener fired by
		// setChecked does not count the restore as a user viewing the full story.
		if( inState.getBoolean(SAVED_TAB_STATE, false)){
			mViewInitialized = false;
			final RadioButton rButton = (RadioButton) findViewById( R.id.lineup_tab);
			rButton.setChecked(true);
			mViewInitialized = true;
		}
	}
	
	/**
	 * Wires the save and share buttons of the supplied action bar; either button may be absent
	 * from the bar, so each one is handled only if it is found.
	 */
	@Override
	public void updateButtonBarButtons(View actionBar){
		//favorites
		Button saveBtn = (Button) actionBar.findViewById(R.id.story_save);
		if (saveBtn != null){
			saveBtn.setOnClickListener(mOnClickSave);
			
			// The save button works as a toggle, and its label follows the story's current saved
			// state.
			if (mStory.isSaved()){
				saveBtn.setText(R.string.remove_from_favs);
			}else {
				saveBtn.setText(R.string.favorites);
			}
		}
		
		Button shareBtn = (Button) actionBar.findViewById(R.id.story_share);
		if (shareBtn != null){
			shareBtn.setOnClickListener(mOnClickShare);

			if (!isSharable()){
				shareBtn.setVisibility(View.GONE);
			}
			else{
				shareBtn.setVisibility(View.VISIBLE);
			}

			//if we are not displaying share button then take out weight from that layout params
			// and scale from both saveBtn and shareBtn
			if (shareBtn.getVisibility() == View.GONE && saveBtn != null){
				// With share hidden, the save button loses its layout weight and wraps its text,
				// padded by 50 converted through Utils.getPixels on each side, so it no longer
				// stretches across the bar.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params.weight=0; //clear weight
				
				final int pixels = Utils.getPixels( getContext(), 50);
				saveBtn.setPadding(pixels, 0, pixels, 0);

				saveBtn.setLayoutParams(params);					
			}
		}
	}

	/**
	 * Re-targets the view at a new story, then rebuilds it with bResetTab true so the live tab is
	 * chosen whenever actions exist.
	 */
	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount){
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
				
		//make sure the scroll position is at the top!
		if( storyScroll != null ) {
			storyScroll.fullScroll( ScrollView.FOCUS_UP );
		}

		if (mStory != null) {
			refreshMatchDetails(true);
			// Set only after the first refresh, so tab changes made during that refresh do not
			// report a full story view.
			mViewInitialized = true;	
		}
	}
	
	/**
	 * Rebuilds every part of the match view from the story's parsed content and does nothing
	 * unless that content is a SoccerEvent. Participant position 0 is treated as home and position
	 * 1 as away. When bResetTab is true and the timeline is shown, the live tab is forced; when it
	 * is false, the current tab is kept.
	 */
	protected void refreshMatchDetails(boolean bResetTab){
		Object object = mStory.getParsedContent();
		if (object instanceof SoccerEvent)
		{
			SoccerEvent soccerEvent = (SoccerEvent) object;
			SoccerTeam hTeam = ((SoccerTeam)soccerEvent.getParticipantByPosition(0));
			SoccerTeam aTeam = ((SoccerTeam)soccerEvent.getParticipantByPosition(1));
			int actionsCount = soccerEvent.getEventActionsCount();
			// Uses the larger roster, so home 18 and away 0 gives 18 and a lineup published for
			// only one side still counts as player data.
			int playerCount = Math.max(hTeam.getPlayersCount(), aTeam.getPlayersCount());

			Context context = getContext();
			
			final int hShootoutScored = hTeam.getShotsShootoutScoredInt();
			final int aShootoutScored = aTeam.getShotsShootoutScoredInt();
			
			TextView tvShootout = (TextView)findViewById(R.id.shootout_score);
			// The shootout score appears only if either side scored in the shootout, for example
			// "(4 - 3)", and is hidden otherwise.
			if (hShootoutScored > 0 || aShootoutScored > 0){
				String shootoutScore = "(" + hShootoutScored + " - " + aShootoutScored + ")";
				tvShootout.setVisibility(View.VISIBLE);
				tvShootout.setText(shootoutScore);
			}else{
				tvShootout.setVisibility(View.GONE);
			}
			
			// Both goal columns are emptied on every refresh so that repeated live refreshes do
			// not add the same goals twice; the scores variable is then reused as the target
			// column for each goal.
			LinearLayout scores = (LinearLayout)findViewById(R.id.hscores);
			scores.removeAllViews();
			scores = (LinearLayout)findViewById(R.id.ascores);
			scores.removeAllViews();
			
			Diagnostics.d(TAG, "actions count=" + actionsCount);
			Diagnostics.d(TAG, "player  count=" + playerCount);
				
			// The timeline is rebuilt only when there are both actions and players. Otherwise its
			// old rows stay, but the visibility logic below hides the pane.
			if (actionsCount > 0 && playerCount > 0)
			{							
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				actionsLayout.removeAllViews();
				
				for (int i = 0; i < actionsCount; i++) {
					final SportsAction action = soccerEvent.getEventAction(i);

					// Matches the action to a player by team id. If the id fits neither team, the
					// home roster is searched first and then the away roster, and teamID is
					// rewritten so the row lands in the column of the roster that was used.
					String teamID = action.getTeamId();
					Player player;
					String pID = action.getPlayerId();
					if (hTeam.getID().equals(teamID)){
						player = hTeam.getPlayerById(pID);
					}else if (aTeam.getID().equals(teamID)){
						player = aTeam.getPlayerById(pID);
					}else{ //test the players if we can find the player in that players roster
						player = hTeam.getPlayerById(pID);
						if (player != null){
							teamID = hTeam.getID();
						}else{
							player = aTeam.getPlayerById(pID);
							teamID = aTeam.getID();
						}
					}

					// Uses the large icon set. A result of 0 means the action type is not
					// displayed, so the action gets no timeline row and no score entry.
					final int resID = get_action_resource(action, 0);
					if (resID != 0)
					{
						final SoccerAction sAction = (SoccerAction)action;
						
						//actions layout
						View aView = inflater.inflate(R.layout.soccer_event_action, null);						
						actionsLayout.addView(aView);
						// A separator follows every timeline row.
						View sep = inflater.inflate(R.layout.line_separater, null);
						actionsLayout.addView(sep);

						View sView = null;

						ImageView iv = (ImageView)aView.findViewById(R.id.icon);
						iv.setImageResource(resID);
						
						//we'll use the scores layout for goals and penalties
						if (resID == R.drawable.goal || resID == R.drawable.penalty)
						{
							// Goals and scored penalties are listed under the scoring team's
							// column, using the soccer_hscore or soccer_ascore layout to match.
							if (hTeam.getID().equals(teamID)){
								scores = (LinearLayout)findViewById(R.id.hscores);
								sView = inflater.inflate(R.layout.soccer_hscore, null);
							}else
							{
								scores = (LinearLayout)findViewById(R.id.ascores);
								sView = inflater.inflate(R.layout.soccer_ascore, null);
							}
						}
						// Own goals are credited to the other column, so an own goal by a home
						// player appears under the away scores.
						if (resID == R.drawable.own_goal){
							if (hTeam.getID().equals(teamID)){ //for own goals - reverse the order
								scores = (LinearLayout)findViewById(R.id.ascores);
								sView = inflater.inflate(R.layout.soccer_ascore, null);
							}else{
								scores = (LinearLayout)findViewById(R.id.hscores);
								sView = inflater.inflate(R.layout.soccer_hscore, null);
							}
						}
						// A score line is added only when a column was chosen and the player was
						// found. Own goals get the og_abbr string appended after the player's
						// name.
						if (sView != null && player != null){
							scores.addView(sView);
							String str = player.getFullName();
							if (resID == R.drawable.own_goal){
								str += " " + context.getString(R.string.og_abbr);
							}
							TextView tv = (TextView)sView.findViewById(R.id.name);
							tv.setText(str);
							tv = (TextView)sView.findViewById(R.id.minutes);
							tv.setText(sAction.getMinutesElapsed());
						}

						//actions use player names
						if (hTeam.getID().equals(teamID))
						{
							// Timeline rows fill the home or away half according to teamID. The
							// minute is shown even when no player was found, but the name is left
							// blank.
							if (player != null){
								TextView tv = (TextView)aView.findViewById(R.id.h_name);
								tv.setText(player.getFullName());
							}
						
							TextView tv = (TextView)aView.findViewById(R.id.h_minutes);
							tv.setText(sAction.getMinutesElapsed());
						}
						if (aTeam.getID().equals(teamID))
						{
							if (player != null){
								TextView tv = (TextView)aView.findViewById(R.id.a_name);
								tv.setText(player.getFullName());
							}
						
							TextView tv = (TextView)aView.findViewById(R.id.a_minutes);
							tv.setText(sAction.getMinutesElapsed());
						}
					}
				}
			}

			// The roster is built as up to three sections: starters, substitutes and coaches. Each
			// section gets a header only if at least one team has entries in it.
			if (playerCount > 0) 
			{
				//build the roster table
				
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				rosterLayout.removeAllViews();

				ArrayList<Player> hplayers;
				ArrayList<Player> aplayers;
				//starters
				boolean bStartersExist = false;
				// The starters result decides the next header, which reads "substitutes" after a
				// starting eleven and "players" when no starters were listed.
				hplayers = hTeam.getStarters();
				aplayers = aTeam.getStarters();
				if (hplayers.size() > 0 || aplayers.size() > 0)
				{
					bStartersExist = true;
					View header = inflater.inflate(R.layout.soccer_roster_header, null);
					//change title
					TextView tv = (TextView)header.findViewById(R.id.label);
					tv.setText(R.string.starting_11);
					rosterLayout.addView(header);

					addPlayers(hplayers, aplayers);
				}
				//substitutes
				hplayers = hTeam.getSubstitutes();
				aplayers = aTeam.getSubstitutes();
				if (hplayers.size() > 0 || aplayers.size() > 0)
				{
					View header = inflater.inflate(R.layout.soccer_roster_header, null);
					//change title
					TextView tv = (TextView)header.findViewById(R.id.label);
					tv.setText( bStartersExist ? R.string.substitutes : R.string.players);
					rosterLayout.addView(header);

					addPlayers(hplayers, aplayers);
				}
				//coaches
				hplayers = hTeam.getCoaches();
				aplayers = aTeam.getCoaches();
				if (hplayers.size() > 0 || aplayers.size() > 0)
				{
					View header = inflater.inflate(R.layout.soccer_roster_header, null);
					//change title
					TextView tv = (TextView)header.findViewById(R.id.label);
					tv.setText(R.string.coach_manager);
					rosterLayout.addView(header);

					addPlayers(hplayers, aplayers);
				}
			}

			// if there are player actions or the roster (lineup and stats tabs) 
			//   otherwise if we have just a lineup just show that (match has yet to start)
			// otherwise if we are just prematch there is no information to display...keep all hidden. 
			if (actionsCount > 0 && playerCount > 0){
				// With actions and players present, the live/lineup tabs are shown and the
				// lineup_stats bar is hidden.
				findViewById(R.id.live_lineup_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.lineup_stats_bar).setVisibility(View.GONE);
				// Both panes are hidden, as after an earlier empty state, so a reset is forced to
				// make sure one pane becomes visible.
				if (actionsLayout.getVisibility() == View.GONE && rosterLayout.getVisibility() == View.GONE){
					bResetTab = true;
				}
				// The panes are set directly as well as through setChecked, because the listener
				// only fires if the checked button actually changes.
				if (bResetTab){
					//switch between liver and lineup
					RadioButton btn = (RadioButton)findViewById(R.id.live_tab);
					actionsLayout.setVisibility(View.VISIBLE);
					rosterLayout.setVisibility(View.GONE);
					btn.setChecked(true);
				}else{
					final RadioButton btnL = (RadioButton)findViewById(R.id.live_tab);
					final RadioButton btnR = (RadioButton)findViewById(R.id.lineup_tab);					

					//if there is nothing checked (perhaps triggered by onRestoreInstanceState), default the lineup tab.
					if( btnL.isChecked() == false && btnR.isChecked() == false ){
						btnR.setChecked( true );
					}
				}
			}else if (playerCount > 0){
				// Only a lineup exists, as before kickoff: the tabs are hidden and the roster is
				// shown with the lineup_stats bar.
				actionsLayout.setVisibility(View.GONE);
				findViewById(R.id.live_lineup_bar).setVisibility(View.GONE);
				rosterLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.lineup_stats_bar).setVisibility(View.VISIBLE);
			}else{
				// No actions and no players, so there is nothing to show and every pane and bar is
				// hidden.
				actionsLayout.setVisibility(View.GONE);
				findViewById(R.id.live_lineup_bar).setVisibility(View.GONE);
				rosterLayout.setVisibility(View.GONE);
				findViewById(R.id.lineup_stats_bar).setVisibility(View.GONE);
			}
			
			// The logo is requested at 30 converted through Utils.getPixels on each side. A ready
			// bitmap is shown at once; otherwise the view is tagged with the enclosure's item id
			// and shows the onebyone image.
			ImageView homeLogo = (ImageView)findViewById(R.id.home_logo);
			if( hTeam.hasParticipantLogo()==true){
				Enclosure imageEnclosure = hTeam.getParticipantLogoEnclosure();
				if( imageEnclosure != null ){
					final int pixels = Utils.getPixels( context, 30);
					imageEnclosure.setImageSize(pixels, pixels);

					Bitmap bitmap = imageEnclosure.getBitmap();
					if( bitmap != null ){
						homeLogo.setImageBitmap( bitmap );
					}else{
						homeLogo.setTag(imageEnclosure.getItemId());
						homeLogo.setImageResource(R.drawable.onebyone);
					}
				}
			}else{ //common code to set to invisible image of 1x1
				// With no logo the onebyone image is shown, which also clears a logo left by an
				// earlier match.
				homeLogo.setImageResource(R.drawable.onebyone);
			}

			// Away logo, handled the same way as the home logo.
			ImageView awayLogo = (ImageView)findViewById(R.id.away_logo);
			if( aTeam.hasParticipantLogo()==true){
				Enclosure imageEnclosure = aTeam.getParticipantLogoEnclosure();
				if( imageEnclosure != null ){
					final int pixels = Utils.getPixels( context, 30);
					imageEnclosure.setImageSize(pixels, pixels);

					Bitmap bitmap = imageEnclosure.getBitmap();
					if( bitmap != null ){
						awayLogo.setImageBitmap( bitmap );
					}else{
						awayLogo.setTag(imageEnclosure.getItemId());
						awayLogo.setImageResource(R.drawable.onebyone);
					}
				}
			}else{ //common code to set to invisible image of 1x1
				awayLogo.setImageResource(R.drawable.onebyone);
			}

			TextView tv = (TextView)findViewById(R.id.home_team);
			String str = hTeam.getFullName();
			tv.setText(str);

			tv = (TextView)findViewById(R.id.away_team);
			str = aTeam.getFullName();
			tv.setText(str);

			// Falls back to the round when the event has an empty group.
			tv = (TextView)findViewById(R.id.group);
			str = soccerEvent.getGroup();
			if (str.length() == 0){
				str = soccerEvent.getRound();
			}
			tv.setText(str);

			tv = (TextView)findViewById(R.id.date);
			str = soccerEvent.getFormatedEventDateShort();
			tv.setText(str);

			tv = (TextView)findViewById(R.id.site);
			str = soccerEvent.getSiteName();
			tv.setText(str);

			TextView tvTime = (TextView)findViewById(R.id.time);
			TextView tvScore = (TextView)findViewById(R.id.score);
			TextView tvInfo = (TextView)findViewById(R.id.match_info);
			// Statuses that have a score (live, played, halftime, shootout) show "home - away"
			// with the start time. Statuses without one show VS and repeat the status text in the
			// time slot. A status with no case, such as 5, leaves these three views as the
			// previous refresh left them.
			switch(soccerEvent.getEventStatus())
			{
			case 1: //prematch
			{
				tvInfo.setText(R.string.soccer_prematch);
				tvTime.setText(soccerEvent.getStartTime());
				tvScore.setText(VS);
			}
			break;
			case 2: //live
			{
				tvInfo.setText(soccerEvent.getMinutesElapsed());
				tvTime.setText(soccerEvent.getStartTime());
				tvScore.setText(hTeam.getScore() + SEPARATOR + aTeam.getScore());
			}
			break;
			case 3: //played
			{
				tvInfo.setText(R.string.soccer_played);
				tvTime.setText(soccerEvent.getStartTime());
				tvScore.setText(hTeam.getScore() + SEPARATOR + aTeam.getScore());
			}
			break;
			case 4: //postponed
			{
				tvInfo.setText(R.string.soccer_posponed);
				tvTime.setText(R.string.soccer_posponed);
				tvScore.setText(VS);
			}
			break;
			case 6: //canceled
			{
				tvInfo.setText(R.string.soccer_canceled);
				tvTime.setText(R.string.soccer_canceled);
				tvScore.setText(VS);
			}
			break;
			case 7: //delayed
			{
				tvInfo.setText(R.string.soccer_delayed);
				tvTime.setText(R.string.soccer_delayed);
				tvScore.setText(VS);
			}break;
			case 8: //halftime
			{
				tvInfo.setText(R.string.halftime);
				tvTime.setText(soccerEvent.getStartTime());
				tvScore.setText(hTeam.getScore() + SEPARATOR + aTeam.getScore());
			}break;
			
			case 9: //penalty shootout
			{
				tvInfo.setText(R.string.penalty_shootout);
				tvTime.setText(soccerEvent.getStartTime());
				tvScore.setText(hTeam.getScore() + SEPARATOR + aTeam.getScore());
			}break;
			case 10: //suspended
			{
				tvInfo.setText(R.string.sports_suspended);
				tvTime.setText(R.string.sports_suspended);
				tvScore.setText(VS);
			}break;
			}
		}
	}
		
	/**
	 * Builds one roster row per index that pairs the i-th home player with the i-th away player,
	 * over the longer of the two lists. With 11 home and 9 away players there are 11 rows, and the
	 * last two have an empty away cell. A separator comes before the first row and after every
	 * row.
	 */
	private void addPlayers(ArrayList<Player> hplayers, ArrayList<Player> aplayers)
	{		
		int hcount = hplayers.size();
		int acount = aplayers.size();
		Context context = getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View sep;		
		sep = inflater.inflate(R.layout.line_separater, null);
		rosterLayout.addView(sep);

		final int count = Math.max(hcount, acount);
		for (int i = 0; i < count; i++)
		{	
			Player hplayer = null;
			if (i < hcount) hplayer = hplayers.get(i);
			
			Player aplayer = null;
			if (i < acount) aplayer = aplayers.get(i);
			
			View newView = inflater.inflate(R.layout.soccer_roster_item, null);
			rosterLayout.addView(newView);			

			sep = inflater.inflate(R.layout.line_separater, null);
			rosterLayout.addView(sep);
						
			// A filled cell stores its Player in the view tag, which mOnClickPlayer reads to open
			// that player's stats.
			View pview = newView.findViewById(R.id.h_player);
			if (hplayer != null)
			{
				pview.setOnClickListener(mOnClickPlayer);
				pview.setTag(hplayer);
				
				TextView name = (TextView)newView.findViewById(R.id.h_name);
				name.setText(hplayer.getFullName());
				
				TextView position = (TextView)newView.findViewById(R.id.h_position);
				position.setText(hplayer.getPositionDesc(context, hplayer.getPlayerPosition()));

				//player actions
				int a_count = hplayer.getEventActionsCount();
				// At most the first six actions are examined. local_count moves forward only when
				// an icon is placed, so the shown icons fill slots 1 to n without gaps. For
				// example, the actions sub-out, unknown type, goal use slots 1 and 2.
				a_count = Math.min(6, a_count);
				if (a_count > 0)
				{
					int local_count = 1;
					for (int a = 0; a < a_count; a++)
					{
						final SportsAction action = hplayer.getEventAction(a);
						
						final int resID = get_action_resource(action, 1);
						if (resID != 0)
						{
							ImageView iView = null;
							
							int imageview_id = 0;
							switch(local_count)
							{
							case 1: imageview_id = R.id.h_action1; break;
							case 2: imageview_id = R.id.h_action2; break;
							case 3: imageview_id = R.id.h_action3; break;
							case 4: imageview_id = R.id.h_action4; break;
							case 5: imageview_id = R.id.h_action5; break;
							case 6: imageview_id = R.id.h_action6; break;
							}
							if (imageview_id != 0)
							{
								iView = (ImageView)newView.findViewById(imageview_id);
							}
							if (iView != null)
							{
								iView.setImageResource(resID);								
								iView.setVisibility(View.VISIBLE);
								local_count++;
							}
						}
					}
				}
			}
			else
			{
				// An empty cell loses its background and click handling so that it does not look
				// or act like a player entry.
				pview.setBackgroundDrawable(null);
				pview.setClickable(false);
			}

			// The away cell mirrors the home cell, using the a_ view ids.
			pview = newView.findViewById(R.id.a_player);
			if (aplayer != null)
			{
				pview.setOnClickListener(mOnClickPlayer);
				pview.setTag(aplayer);
				
				TextView name = (TextView)newView.findViewById(R.id.a_name);
				name.setText(aplayer.getFullName());
				
				TextView position = (TextView)newView.findViewById(R.id.a_position);
				position.setText(aplayer.getPositionDesc(context, aplayer.getPlayerPosition()));
				
				//player actions
				int a_count = aplayer.getEventActionsCount();
				a_count = Math.min(6, a_count);
				if (a_count > 0)
				{
					int local_count = 1;
					for (int a = 0; a < a_count; a++)
					{						
						final SportsAction action = aplayer.getEventAction(a);
						
						final int resID = get_action_resource(action, 1);
						if (resID != 0)
						{
							ImageView iView = null;							
							
							int imageview_id = 0;
							switch(local_count)
							{
							case 1: imageview_id = R.id.a_action1; break;
							case 2: imageview_id = R.id.a_action2; break;
							case 3: imageview_id = R.id.a_action3; break;
							case 4: imageview_id = R.id.a_action4; break;
							case 5: imageview_id = R.id.a_action5; break;
							case 6: imageview_id = R.id.a_action6; break;
							}
							if (imageview_id != 0)
							{
								iView = (ImageView)newView.findViewById(imageview_id);
							}
							if (iView != null)
							{
								iView.setImageResource(resID);
								iView.setVisibility(View.VISIBLE);
								local_count++;
							}
						}
					}
				}				
			}
			else
			{
				pview.setBackgroundDrawable(null);
				pview.setClickable(false);
			}
		}
	}

	//returns the resource id for the icon - size="0" for large image
	//							 size="1" for small image
	private int get_action_resource(SportsAction action, int size)
	{
		// Maps an action to an icon, where size 0 gives the large icon and any other size gives
		// the small one. Substitutions use sub in and sub out; scores pick the icon by attempt
		// type; score attempts show an icon only for result 1; penalties pick by level and caution
		// value. All other cases return 0, and callers skip those actions.
		int resID = 0;
			
		switch(action.getActionType())
		{
		case 2: //substitution in
		{
			if (size == 0)
				resID = R.drawable.sub_in;
			else
				resID = R.drawable.sub_in_sm;
		}
		break;
		case 3: //substitution out
		{
			if (size == 0)
				resID = R.drawable.sub_out;
			else
				resID = R.drawable.sub_out_sm;
		}			
		break;
		case 4: //score
		{
			SoccerScore score = (SoccerScore)action;
			final int scoreAttemptType = score.getScoreAttemptType();
			// Attempt types 2 and 4 share the penalty icon. Any other attempt type leaves resID at
			// 0.
			if (scoreAttemptType == 1)
			{
				if (size == 0)
					resID = R.drawable.goal;
				else
					resID = R.drawable.goal_sm;
			}
			else if (scoreAttemptType == 3)
			{
				if (size == 0)
					resID = R.drawable.own_goal;
				else
					resID = R.drawable.own_goal_sm;
			}
			else if (scoreAttemptType == 2)
			{
				if (size == 0)
					resID = R.drawable.penalty;
				else
					resID = R.drawable.penalty_sm;
			}
			else if (scoreAttemptType == 4)
			{
				if (size == 0)
					resID = R.drawable.penalty;
				else
					resID = R.drawable.penalty_sm;
			}			
		}
		break;
		case 5: //score attempt
		{
			SoccerScoreAttempt attempt = (SoccerScoreAttempt)action;
			final int attemptResult = attempt.getScoreAttemptResult();
			if (attemptResult == 1)
			{
				if (size == 0)
					resID = R.drawable.penalty_missed;
				else
					resID = R.drawable.penalty_missed_sm;
			}
		}
		break;
		case 6:{ //penalty
			 SoccerPenalty penalty = (SoccerPenalty)action;
			 
			 // A level 1 penalty with caution value 2 shows the yellow-red icon and any other
			 // level 1 shows yellow; level 2 shows red; every other level falls back to the
			 // penalty icon.
			 if (penalty.getPenaltyLevel() == 1)
			 {
				 if( penalty.getCautionValue() == 2){
					if (size == 0) resID = R.drawable.yellow_red;
					else resID = R.drawable.yellow_red_sm;					
				 }else{
					if (size == 0) resID = R.drawable.yellow_card;
					else resID = R.drawable.yellow_card_sm;
				 }
			 }else if (penalty.getPenaltyLevel() == 2)
			 {
				 if (size == 0) resID = R.drawable.red_card;
				 else resID = R.drawable.red_card_sm;
			 }else
			 {
				if (size == 0) resID = R.drawable.penalty;
				else resID = R.drawable.penalty_sm;
			 }
		}
		break;
		}

		return resID;
	}
	
	/**
	 * Refetches only a live SoccerEvent whose story is stale under mTTL. The last-updated time is
	 * stamped before the thread starts, so checks made while the fetch is still running do not
	 * start a second one.
	 */
	@Override
	public void onCheckRealtimeData(){
		if( mStory.getParsedContent() instanceof SoccerEvent ){
			SoccerEvent soccerEvent = (SoccerEvent) mStory.getParsedContent();

			if (soccerEvent.isLive() ){
				Diagnostics.d(TAG, "onCheckRealtimeData() = SoccerEvent.STATUS_MID_EVENT");
				if( mStory.isStale(mTTL) == true ){
					mStory.setLastUpdatedNow();
					
					MppContent ps = new MppContent( this, mStory );
					if( ps != null) new Thread( ps ).start();
	    		}
			}else{
				Diagnostics.d(TAG, "onCheckRealtimeData() event not LIVE");
			}
		}
	}

	/**
	 * Starts a fetch only when the story has a full story link and the match has neither actions
	 * nor home players. It shows the activity's progress indicator and returns true when a fetch
	 * was started, and false otherwise.
	 */
	@Override
	public boolean requestItemDetails(){
		super.requestItemDetails();

		if( mStory != null && mStory.getFullStoryLink() != null ){
			Object object = mStory.getParsedContent();
			if (object instanceof SoccerEvent){
				SoccerEvent soccerEvent = (SoccerEvent)object;
				SoccerTeam hTeam = ((SoccerTeam)soccerEvent.getParticipantByPosition(0));
				int actionsCount = soccerEvent.getEventActionsCount();
				int playerCount = hTeam.getPlayersCount();

				if (actionsCount <= 0 && playerCount <= 0){
					MppContent ps = new MppContent( this, mStory );
					if( ps != null ){
						BaseActivity activity = (BaseActivity) getContext();
						if( activity != null ) activity.showProgress();
						new Thread( ps ).start();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only call id 316, the match detail request, is handled here. post queues the refresh onto
	 * the view's UI thread so that all view changes happen there.
	 */
	@Override
	public void onFinishedProgress(final MppServerBase ps, final int completionCode) {
		super.onFinishedProgress(ps, completionCode);

		final int id = ps.getCallId();
		switch( id ){
		case 316:{ //soccer match detail request
			post(mFinishedProgressTask);
		}break;
		}
	}
		
	/**
	 * Hides the progress indicator, marks the cached bookmark dirty and saves it, then refreshes
	 * with bResetTab false so the user's tab is kept. mViewInitialized stays false during the
	 * refresh so tab changes made by code are not reported.
	 */
	final Runnable mFinishedProgressTask = new Runnable(){
		public void run() {
			Diagnostics.d(TAG, "Finished Progress:"+ mStory.getId());
			
			BaseActivity activity = (BaseActivity) getContext();
			
			mViewInitialized = false;
			
			if( activity != null ) activity.hideProgress();

			//sync bookmark and refresh 
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
			if( bItem != null ){
				bItem.SetDirty();
				bItem.SaveBookmarkItem();
			}

			refreshMatchDetails(false);
			
			mViewInitialized = true;
		}
	};

	/**
	 * Shows exactly one of the two panes. A full story view is reported only when mViewInitialized
	 * is true, that is, when the user changed the tab.
	 */
	protected RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener(){
		public void onCheckedChanged(RadioGroup group, int checkedId){
			switch(checkedId){
				case R.id.live_tab:{
					if( mViewInitialized == true ) mStory.reportFullStoryView();
					actionsLayout.setVisibility(View.VISIBLE);
					rosterLayout.setVisibility(View.GONE);
				}break;
				case R.id.lineup_tab:{
					if( mViewInitialized == true ) mStory.reportFullStoryView();
					actionsLayout.setVisibility(View.GONE);
					rosterLayout.setVisibility(View.VISIBLE);
				}break;
			}
		}
	};

	/**
	 * Opens GenericDialog with the PlayerStats controller and the playerstats layout, passing the
	 * player, story and bookmark ids. A cell with no Player tag does nothing.
	 */
	protected OnClickListener mOnClickPlayer = new OnClickListener(){
		public void onClick(View v){
			Player player = (Player)v.getTag();
			if( player != null ){
				Intent intent = new Intent( getContext(), GenericDialog.class );
				intent.putExtra( "ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.PlayerStats" );
				intent.putExtra( "LAYOUT_ID", R.layout.playerstats );
				intent.putExtra( "PLAYER_ID", player.getID() );
				intent.putExtra( "STORY_ID", mStory.getId() );
				intent.putExtra( "BOOKMARKID", mBookmark);
				getContext().startActivity(intent);
			}
		}
	};
}
