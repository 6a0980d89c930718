/*
 * Models a goal parsed from an action-soccer-score element, recording scorer, team, period clock
 * and the kind of goal as an integer code. The kind chooses both the description and whether the
 * minute is shown, with shoot-out goals showing a fixed string instead. An assisting player is
 * added afterwards by the parser through setAssistingPlayerId.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;

import org.xml.sax.Attributes;

public class SoccerScore extends SoccerAction {

	/**
	 * Goal kind codes; 0 means the score-attempt-type was absent or unmatched.
	 */
	public final static int REGULAR = 1;
	public final static int PENALTY = 2;
	public final static int OWNGOAL = 3;
	public final static int SHOOTOUT = 4;
	
	private final static String minutes_elapsed = "minutes-elapsed";
	private final static String team_idref = "team-idref";
	private final static String player_idref = "player-idref";
	private final static String period_value = "period-value";
	private final static String period_minute_elapsed = "period-minute-elapsed";
	private final static String score_attempt_type = "score-attempt-type";

	private final static String tagREGULAR = "regular";
	private final static String tagPENALTY = "penalty";
	private final static String tagOWNGOAL = "own-goal";
	private final static String tagSHOOTOUT = "penalty-shootout";

	/**
	 * Empty until an assisting-player element follows this score.
	 */
	protected String massisting_player_idref = "";
	protected int mscore_attempt_type = 0;
	
	public SoccerScore(){
		super();
	}
	
	public SoccerScore(Attributes atts) {
		super();
		mminutes_elapsed = atts.getValue(minutes_elapsed);
		mplayer_idref = atts.getValue(player_idref);
		mteam_idref = atts.getValue(team_idref);
		mperiod_value = atts.getValue(period_value);
		mperiod_minutes_elapsed = atts.getValue(period_minute_elapsed);
		setScoreAttemptType(atts.getValue(score_attempt_type));	

	}

	@Override
	public int getActionType() {
		return 4;
	}
	
	@Override
	public String getMinutesElapsed(){
		String s = "";
		// A shoot-out goal has no match minute, so the fixed penalty text replaces the clock.
		// Every other kind, including 0, uses the inherited minute format.
		if(mscore_attempt_type == SHOOTOUT){
			s = Configuration.getApplicationContext().getString(R.string.penalty_minutes);
		}else{
			s = super.getMinutesElapsed();
		}
		
		return s;
	}

	
	@Override
	public String getActionDesc(){
		String s;
		// Regular, penalty and shoot-out goals share the score text and own goals get their own;
		// an unmatched kind gives an empty string.
		switch(mscore_attempt_type){
			case REGULAR:
				s = Configuration.getApplicationContext().getString(R.string.score);
				break;
			case PENALTY:
				s = Configuration.getApplicationContext().getString(R.string.score);
				break;
			case OWNGOAL:
				s = Configuration.getApplicationContext().getString(R.string.own_goal);
				break;
			case SHOOTOUT:
				s = Configuration.getApplicationContext().getString(R.string.score);
				break;
			default:
				s = "";
				break;
		}
		return s;
	}


	public String getAssistingPlayerId(){
		return massisting_player_idref;
	}

	public void setAssistingPlayerId(Attributes atts){
		// Reads player-idref from the assisting element, the same attribute name used for the
		// scorer.
		massisting_player_idref = atts.getValue(player_idref);
	}
	
	public int getScoreAttemptType(){
		return mscore_attempt_type;
	}
	
	private void setScoreAttemptType(String aCode){
		if(aCode != null){
			if(aCode.equals(tagREGULAR)){
				mscore_attempt_type = REGULAR;
			}else if(aCode.equals(tagPENALTY)){
				mscore_attempt_type = PENALTY;
			}else if(aCode.equals(tagOWNGOAL)){
				mscore_attempt_type = OWNGOAL;
			}else if(aCode.equals(tagSHOOTOUT)){
				mscore_attempt_type = SHOOTOUT;
			}
		}
	}
	
}
