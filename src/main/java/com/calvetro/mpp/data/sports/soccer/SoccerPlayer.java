/*
 * Models a soccer participant, mapping the position-regular property to one of 19 position codes
 * and giving text for a few of them. The code is resolved lazily and cached, with 0 standing for
 * unknown, so an unknown position is looked up again on every call. isCoachingStaff and
 * getPositionDesc both depend on that code. Actions attached to a player are ordered latest minute
 * first with no extra-time tie-break, unlike SoccerEvent.
 */
package com.calvetro.mpp.data.sports.soccer;

import android.content.Context;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsAction;
import com.calvetro.mpp.ironman.R;

import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

public class SoccerPlayer extends Player {

	/**
	 * Position codes 1 to 19, in the order of the strings below; getPlayerPosition returns 0 when
	 * none matches.
	 */
	public static final int POSITION_DEFENSEMAN = 1;
	public static final int POSITION_MIDFIELDER = 2;
	public static final int POSITION_CMIDFIELDER = 3;
	public static final int POSITION_LMIDFIELDER = 4;
	public static final int POSITION_RMIDFIELDER = 5;
	public static final int POSITION_FORWARD = 6;
	public static final int POSITION_CFORWARD = 7;
	public static final int POSITION_LWING = 8;
	public static final int POSITION_RWING = 9;
	public static final int POSITION_LFULLBACK = 10;
	public static final int POSITION_RFULLBACK = 11;
	public static final int POSITION_HALFBACK = 12;
	public static final int POSITION_STOPPER = 13;
	public static final int POSITION_SWEEPER = 14;
	public static final int POSITION_GOALIE = 15;
	public static final int POSITION_COACH = 16;
	public static final int POSITION_ASSTCOACH = 17;
	public static final int POSITION_REFEREE = 18;
	public static final int POSITION_ASSTREFEREE = 19;

	/**
	 * Statistic codes numbered 1 to 14, a sequence separate from the position codes, so a number
	 * only has meaning together with its kind.
	 */
	public static final int STAT_assists = 1;
	public static final int STAT_shots = 2;
	public static final int STAT_shots_on_goal = 3;
	public static final int STAT_crosses = 4;
	public static final int STAT_fouls_committed = 5;
	public static final int STAT_fouls_suffered = 6;
	public static final int STAT_corner_kicks = 7;
	public static final int STAT_offsides = 8;
	public static final int STAT_goals_against = 9;
	public static final int STAT_saves = 10;
	public static final int STAT_shots_against = 11;
	public static final int STAT_shots_on_goal_against = 12;
	public static final int STAT_penalty_kicks_faced = 13;
	public static final int STAT_penalty_kick_goals_scored = 14;
	
	/**
	 * 0 marks an unresolved position, which getPlayerPosition fills from the properties.
	 */
	protected int mPlayerPosition = 0;
	
	/**
	 * Matched by exact, case-sensitive equality against the position-regular property value.
	 */
	private static final String defenseman = "defenseman";
	private static final String mid_fielder = "mid-fielder";
	private static final String center_mid_fielder = "center-mid-fielder";
	private static final String left_mid_fielder = "left-mid-fielder";
	private static final String right_mid_fielder = "right-mid-fielder";
	private static final String forward = "forward"; 
	private static final String center_forward = "center-forward";
	private static final String left_wing = "left-wing";
	private static final String right_wing = "right-wing";
	private static final String left_fullback = "left-fullback";
	private static final String right_fullback = "right-fullback";
	private static final String half_back = "half-back";
	private static final String stopper = "stopper"; 
	private static final String sweeper = "sweeper";
	private static final String goalie = "goalie";
	private static final String coach = "coach";
	private static final String assistant_coach = "assistant-coach";
	private static final String referee = "referee";
	private static final String assistant_referee = "assistant-referee";

	public SoccerPlayer() {
		super();
	}

	public SoccerPlayer(Attributes atts) {
		super(atts);
	}

	@Override
	public String getPositionDesc(Context context, int position) {
		// Only defenseman, midfielder, forward, goalie and coach have text. Any other code, such
		// as POSITION_CFORWARD or POSITION_REFEREE, keeps resID at 0 and yields an empty string.
		int resID = 0;
		switch (position) {
			case POSITION_DEFENSEMAN:
				resID = R.string.defenseman;
				break;
			case POSITION_MIDFIELDER:
				resID = R.string.midfielder;
				break;
			case POSITION_FORWARD:
				resID = R.string.forward;
				break;
			case POSITION_GOALIE:
				resID = R.string.goalie;
				break;
			case POSITION_COACH:
				resID = R.string.coach;
				break;
		}
		// 0 serves as the no-resource value, so no string lookup is made for unmatched codes.
		if (resID != 0) {
			return context.getResources().getString(resID);
		} else {
			return "";
		}
	}


	public boolean isCoachingStaff() {
		// Starts true and is cleared by the default branch, so only head and assistant coach
		// count. Referees and unknown positions (0) return false.
		boolean coachingStaff = true;
	    // Goes through getPlayerPosition so the code is resolved from the properties on first use.
	    switch(getPlayerPosition()) {
			case POSITION_COACH:		
			case POSITION_ASSTCOACH:
				break;
			default:
				coachingStaff = false;
		}
	    return coachingStaff;
	}


	@Override
	public int getParticipantType(){
		return 2;	
	}

	
	@Override
	public int getPlayerPosition(){
		if(mPlayerPosition == 0){		
			// An empty value skips matching and leaves the code at 0. A non-empty unknown value
			// does the same after testing every string.
			String str = getPropertyValue("position-regular");
			if(!str.equals("")){
			    if(str.equals(defenseman)){
					mPlayerPosition = POSITION_DEFENSEMAN ;
			    }else if(str.equals(mid_fielder)){
					mPlayerPosition = POSITION_MIDFIELDER ;
			    }else if(str.equals(center_mid_fielder)){
					mPlayerPosition = POSITION_CMIDFIELDER ;
			    }else if(str.equals(left_mid_fielder)){
					mPlayerPosition = POSITION_LMIDFIELDER ;
			    }else if(str.equals(right_mid_fielder)){
					mPlayerPosition = POSITION_RMIDFIELDER ;
			    }else if(str.equals(forward)){
					mPlayerPosition = POSITION_FORWARD ;
			    }else if(str.equals(center_forward)){
					mPlayerPosition = POSITION_CFORWARD ;
			    }else if(str.equals(left_wing)){
					mPlayerPosition = POSITION_LWING ;
			    }else if(str.equals(right_wing)){
					mPlayerPosition = POSITION_RWING ;
			    }else if(str.equals(left_fullback)){
					mPlayerPosition = POSITION_LFULLBACK ;
			    }else if(str.equals(right_fullback)){
					mPlayerPosition = POSITION_RFULLBACK ;
			    }else if(str.equals(half_back)){
					mPlayerPosition = POSITION_HALFBACK ;
			    }else if(str.equals(stopper)){
					mPlayerPosition = POSITION_STOPPER ;
			    }else if(str.equals(sweeper)){
					mPlayerPosition = POSITION_SWEEPER ;
				}else if(str.equals(goalie)){
					mPlayerPosition = POSITION_GOALIE ;
				}else if(str.equals(coach)){
					mPlayerPosition = POSITION_COACH ;
				}else if(str.equals(assistant_coach)){
					mPlayerPosition = POSITION_ASSTCOACH ;
				}else if(str.equals(referee)){
					mPlayerPosition = POSITION_REFEREE ;
				}else if(str.equals(assistant_referee)){
					mPlayerPosition = POSITION_ASSTREFEREE ;
			    }

			}
		}	  
		return mPlayerPosition;
	}


	@Override
    protected void SortActions(){
		
		// A list of zero or one is left as is, and the sorted flag is set either way.
		if(event_actions.size() > 1){
	    	ActionComparator mComparator = new ActionComparator();
	    	Collections.sort(event_actions, mComparator);
		}
		mEventsSorted=true;
		
	}

	
	class ActionComparator implements Comparator<SportsAction>{
	  @Override
	  public int compare(SportsAction object1, SportsAction object2){
          // Throws ClassCastException if an action is not a SoccerAction.
          SoccerAction a1=(SoccerAction)object1;
          SoccerAction a2=(SoccerAction)object2;
                  
          // convert all minutes_elapsed properties to integers for priority comparison 
	      int min1 = a1.getMinutesElapsedInt();
          int min2 = a2.getMinutesElapsedInt();
          
          // Sorts by minute only, descending. Actions in the same minute compare equal and keep
          // insertion order under the stable Collections.sort, so 90 +4 and 90 +1 stay in the
          // order they were added.
          if(min1 < min2){
            return 1;
          }else if(min1 > min2){
 	        return -1;
          }else{
           return 0;
          }    

	  }
	}

	
}
