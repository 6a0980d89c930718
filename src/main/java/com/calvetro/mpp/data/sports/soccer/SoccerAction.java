/*
 * Base for soccer match actions: subclasses fill the string fields from parsed attributes, and
 * this class turns them into a display minute and integer sort keys. The integer values are parsed
 * once and cached in fields that start at -1. The string fields must therefore be set before the
 * first getter call, and later changes to them are not seen.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.sports.SportsAction;
import com.calvetro.mpp.util.Utils;

public abstract class SoccerAction extends SportsAction {
	public String mminutes_elapsed = "";
	public String mperiod_minutes_elapsed = "";
	public String mperiod_value = "";
	  
	public String mteam_idref = "";

	// cached integer values used for sorting actions
	private int period_value=-1;
	private int period_minutes_elapsed=-1;
	private int minutes_elapsed=-1; 
	protected int period_xminutes=-1;

	private final int period_minutes = 45; // full length period is 45 minutes
	private final int overtime_minutes = 15; // overtime period is 15 minutes
	  
	public String mplayer_idref = "";  
	public String mplayer_name = "";   

	
	public SoccerAction(){		
		super();
	}

	
	/**
	 * Adds the extra-time suffix only when it is positive. For example, minutes "90" with 2 extra
	 * gives "90' +2", while zero or negative extra gives "90'".
	 */
	public String getMinutesElapsed(){
   	        int mExtraTime=getPeriodXtraMinutes();
		if(mExtraTime >0 ){
			return (mminutes_elapsed + "' +" + mExtraTime);
		}else{
			return (mminutes_elapsed + "'");		
		}
	}

	
	public int getMinutesElapsedInt(){
  	    if(minutes_elapsed==-1){
		minutes_elapsed=Utils.ParseInteger(mminutes_elapsed);		
	    }
	    return minutes_elapsed;
	}
	
     // minutes played beyond the regular length of the current period
     public int getPeriodXtraMinutes(){
		// Periods above 2 are measured against 15 minutes and all others against 45. Period 2 at
		// 47 minutes gives 2, period 3 at 16 gives 1, and early minutes give negative values.
		if(period_xminutes==-1){
   	  	    period_value=Utils.ParseInteger(mperiod_value);
	  	    period_minutes_elapsed=Utils.ParseInteger(mperiod_minutes_elapsed);
			if(period_value > 2  ){ // overtime
		  	    period_xminutes = (period_minutes_elapsed - overtime_minutes);	
			}else{
		       period_xminutes = (period_minutes_elapsed - period_minutes);
			}
		} 
		return period_xminutes;
    }
	
	  
	@Override
	public String getTeamId(){
			return mteam_idref;
	}


	@Override
	public String getPlayerId(){
		return mplayer_idref;
	}	  
	
	
	public String getPlayerName(){
		return mplayer_name;

	}

	
}
