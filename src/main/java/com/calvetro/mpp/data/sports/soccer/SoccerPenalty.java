/*
 * Models a card shown in a soccer match, turning the recipient-type and penalty-level attribute
 * strings into integer codes and choosing the card text to show. The recipient id is stored in the
 * shared player field, so getRecipientId and getPlayerId return the same value. Unrecognised or
 * absent strings leave the codes at 0.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import org.xml.sax.Attributes;

public class SoccerPenalty extends SoccerAction {

	/**
	 * Recipient codes; 0 means the type was absent or unrecognised.
	 */
	public static final int TEAM = 1;
	public static final int PLAYER = 2;
	public static final int AUXILLARY = 3;
	public static final int OFFICIAL = 4;

	
	/**
	 * Penalty level codes, kept separate from the caution value parsed alongside them.
	 */
	public static final int YELLOWCARD = 1;
	public static final int REDCARD = 2;

	
	private static final String minutes_elapsed = "minutes-elapsed";
	private static final String period_value = "period-value";
	private static final String period_minute_elapsed = "period-minute-elapsed";
	private static final String recipient_type = "recipient-type";
	private static final String penalty_level = "penalty-level";
	private static final String caution_value = "caution-value";
	private static final String recipient_idref = "recipient-idref";
	
	private static final String team = "team";
	private static final String player = "player";
	private static final String auxillary = "auxillary";
	private static final String official = "official";
	public static final String yellow_card = "yellow-card";
	public static final String red_card = "red-card";
	
	protected int mrecipient_type = 0;
	protected int mpenalty_level = 0;
	protected int mcaution_value = 0;
	
	public SoccerPenalty(){
		super();
	}
	
	public SoccerPenalty(Attributes atts) {
		super();
		mminutes_elapsed = atts.getValue(minutes_elapsed);
		// Parsed with Utils.ParseInteger, while the minute fields stay strings until the inherited
		// sort getters read them.
		mcaution_value = Utils.ParseInteger(atts.getValue(caution_value));
		mplayer_idref = atts.getValue(recipient_idref);
		mperiod_value = atts.getValue(period_value);
		mperiod_minutes_elapsed = atts.getValue(period_minute_elapsed);
		setRecipientType(atts.getValue(recipient_type));	
		setPenaltyLevel(atts.getValue(penalty_level));	

	}
	
	
	@Override
	public int getActionType() {
		return 6;
	}

	
	@Override
	public String getActionDesc(){
		String s;
		// A yellow-card level with caution value 2 shows the red-card text, and any other caution
		// value shows yellow. A red-card level shows red, and level 0 gives an empty string.
		switch(mpenalty_level){
			case REDCARD:
				s = Configuration.getApplicationContext().getString(R.string.red_card);
				break;
			case YELLOWCARD:
				switch(mcaution_value){
					case 2: // red card
						s = Configuration.getApplicationContext().getString(R.string.red_card);
						break;
					default:
						s = Configuration.getApplicationContext().getString(R.string.yellow_card);
						break;
				}
				break;
			default:
				s = "";
		}
		return s;
	}

	
	public String getRecipientId() {
		return mplayer_idref;
	}

	
	public int getCautionValue(){
		return mcaution_value;
	}
	
	public int getPenaltyLevel(){
		// Level 0 triggers a lookup of the penalty-level property. If that also fails to match,
		// the level stays 0 and the lookup repeats on each call.
		if(mpenalty_level == 0){
			setPenaltyLevel(getPropertyValue(penalty_level));
		}
		return mpenalty_level;
 	}

	private void setPenaltyLevel(String pLevel){
		if(pLevel != null){
			// Exact, case-sensitive match; any other value leaves the current level unchanged.
			if(pLevel.equals(yellow_card)){
				mpenalty_level = YELLOWCARD;
			}else if(pLevel.equals(red_card)){
				mpenalty_level = REDCARD;
			}
		}
	}
	
	public int getRecipientType(){
		return mrecipient_type;
	}
	
	
	private void setRecipientType(String rType){
		if(rType != null){
			if(rType.equals(team)){
				mrecipient_type = TEAM;
			}else if(rType.equals(player)){
				mrecipient_type = PLAYER;
			}else if(rType.equals(auxillary)){
				mrecipient_type = AUXILLARY;
			}else if(rType.equals(official)){
				mrecipient_type = OFFICIAL;
			}
		}
	}

}
