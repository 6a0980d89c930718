/*
 * Models a non-scoring attempt, mapping its attempt type and result strings to codes. The type
 * decides whether the minute or the fixed penalty text is shown, and the result decides the
 * description. Both codes stay 0 when the attribute is absent or unmatched.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;

import org.xml.sax.Attributes;

public class SoccerScoreAttempt extends SoccerAction {

	/**
	 * These codes are numbered independently of SoccerScore's: PENALTY is 1 here but 2 there, so
	 * compare them only within one class.
	 */
	public final static int PENALTY = 1;
	public final static int PENALTY_SHOOTOUT = 2;

	public final static int MISSED = 1;
	public final static int SAVED = 2;

	
	private final static String minutes_elapsed = "minutes-elapsed";
	private final static String team_idref = "team-idref";
	private final static String player_idref = "player-idref";
	private final static String period_value = "period-value";
	private final static String period_minute_elapsed = "period-minute-elapsed";
	private final static String score_attempt_type = "score-attempt-type";
	private final static String score_attempt_result = "score-attempt-result";
	
	private final static String penalty = "penalty";
	private final static String penalty_shootout = "penalty-shootout";
	private final static String missed = "missed";
	private final static String saved = "saved";

	protected int mscore_attempt_type = 0;
	protected int mscore_attempt_result = 0;
	
	public SoccerScoreAttempt(){
		super();
	}
	
	public SoccerScoreAttempt(Attributes atts) {
		super();
		mminutes_elapsed = atts.getValue(minutes_elapsed);
		mplayer_idref = atts.getValue(player_idref);
		mteam_idref = atts.getValue(team_idref);
		mperiod_value = atts.getValue(period_value);
		mperiod_minutes_elapsed = atts.getValue(period_minute_elapsed);
		setScoreAttemptType(atts.getValue(score_attempt_type));	
		setScoreAttemptResult(atts.getValue(score_attempt_result));	
	}


	@Override
	public int getActionType() {
		return 5;
	}

	
	@Override
	public String getMinutesElapsed(){
		String s = "";
		// Only shoot-out attempts replace the clock with the fixed penalty text; plain penalties
		// show the inherited minute.
		if(mscore_attempt_type == PENALTY_SHOOTOUT){
			s = Configuration.getApplicationContext().getString(R.string.penalty_minutes);
		}else{
			s = super.getMinutesElapsed();
		}
		
		return s;
	}

	
	@Override
	public String getActionDesc(){
		String s;
		// Only a missed attempt has text; saved and unknown results give an empty string.
		switch(mscore_attempt_result){
			case MISSED:
				s = Configuration.getApplicationContext().getString(R.string.missed_penalty);
				break;
			default:
				s = "";
				break;
		}
		return s;
	}

	
	public int getScoreAttemptType(){
		return mscore_attempt_type;
	}
	
	/**
	 * Exact, case-sensitive match; an unknown value keeps the code at 0.
	 */
	private void setScoreAttemptType(String aCode){
		if(aCode != null){
			if(aCode.equals(penalty)){
				mscore_attempt_type = PENALTY;
			}else if(aCode.equals(penalty_shootout)){
				mscore_attempt_type = PENALTY_SHOOTOUT;
			}
		}
	}
	
	
	public int getScoreAttemptResult(){
		return mscore_attempt_result;
	}
	
	/**
	 * A result other than missed or saved keeps the result code at 0, which getActionDesc shows as
	 * empty.
	 */
	private void setScoreAttemptResult(String aCode){
		if(aCode != null){
			if(aCode.equals(missed)){
				mscore_attempt_result = MISSED;
			}else if(aCode.equals(saved)){
				mscore_attempt_result = SAVED;
			}
		}
	}
}
