/*
 * Holds a soccer match's clock metadata as named properties and keeps its actions ordered for
 * display. Substitutions are stored as two separate actions, one for each player. Sorting puts the
 * latest minute first, with extra time breaking ties, and casts every stored action to
 * SoccerAction.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.sports.SportsAction;
import com.calvetro.mpp.data.sports.SportsEvent;

import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

public class SoccerEvent extends SportsEvent {

	public SoccerEvent() {
		super();

	}

	public SoccerEvent(Attributes atts) {
		super(atts);

	}
	
	
	private static final String period_value = "period-value"; 
	private static final String minutes_elapsed = "minutes-elapsed";
	private static final String period_extra_time_elapsed = "period-extra-time-elapsed";
	private static final String group = "group";                   
	private static final String round = "round";                  

	
	/**
	 * Called for both event metadata and time-adjustment elements, and each call sets all three
	 * properties from whatever the element carries.
	 */
	public void parseSoccerMetadata (Attributes atts) {
		setProperty(period_value, atts.getValue(period_value));
		setProperty(minutes_elapsed, atts.getValue(minutes_elapsed));
		setProperty(period_extra_time_elapsed, atts.getValue(period_extra_time_elapsed));
		}

	@Override
	public String getPeriod(){
		return getPropertyValue(period_value);
	}	
	
	
	public String getMinutesElapsed(){
		
		// Appends extra time whenever the property is non-empty, so minutes 45 with extra 2 give
		// "45' +2".
		String xtra =getExtraTimeElapsed();

		if(xtra.length() > 0 ){
		  return (getPropertyValue(minutes_elapsed) + "' +" + xtra);
		}else{
		  return (getPropertyValue(minutes_elapsed) + "'");
		}
	}


	public String getExtraTimeElapsed(){
			return getPropertyValue(period_extra_time_elapsed);
	}	
	
	/**
	 * A substitution is split into two actions: the incoming player and the outgoing player.
	 */
	@Override
	public void addEventAction(SportsAction action) {

		// The substitution itself is never stored. Each half copies its minute, its team and the
		// extra minutes computed from the substitution's period fields, and null actions are
		// dropped.
		SoccerSubstitution tmp=null;
		if (action != null) {
			if(action instanceof SoccerSubstitution) {
				tmp= (SoccerSubstitution)action;
				
				SoccerSubstitutionIn tmpIncomingPlayer = new SoccerSubstitutionIn(tmp.mminutes_elapsed,tmp.getPeriodXtraMinutes(),tmp.mperson_replacing_idref,tmp.mteam_idref); 
				super.addEventAction(tmpIncomingPlayer);

				SoccerSubstitutionOut tmpOutgoingPlayer = new SoccerSubstitutionOut(tmp.mminutes_elapsed,tmp.getPeriodXtraMinutes(),tmp.mperson_original_idref,tmp.mteam_idref); 
				super.addEventAction(tmpOutgoingPlayer);

			}else{
			    super.addEventAction(action);
			}
		}

	}
	
	  
	public String getGroup(){
		return getPropertyValue(group);
	}	  


	public String getRound(){
		return getPropertyValue(round);
	}	  

	
	@Override
	protected void SortActions(){
		
		// Lists of zero or one need no sort, but the sorted flag is set either way.
		if(event_actions.size() > 1){
	    	ActionComparator mComparator = new ActionComparator();
	    	Collections.sort(event_actions, mComparator);
		}
		mEventsSorted=true;	
	}
	
	// sorts actions latest first
	class ActionComparator implements Comparator<SportsAction>{
	  @Override
	  public int compare(SportsAction object1, SportsAction object2){
          int returnVal=-1;
          // Throws ClassCastException if any action is not a SoccerAction.
          SoccerAction a1=(SoccerAction)object1;
          SoccerAction a2=(SoccerAction)object2;
                  
          // convert all minutes_elapsed properties to integers for priority comparison 
	      int min1 = a1.getMinutesElapsedInt();
          int min2 = a2.getMinutesElapsedInt();
          
          if(min1 < min2){
	        return 1;
          }else if(min1 > min2){
 	        return -1;
          }else{          
  	        // compare extra time, if available
 	        min1=a1.getPeriodXtraMinutes();
 	        min2=a2.getPeriodXtraMinutes();
 	        
	        if(min1 < min2){
		        return 1;
	        }else if(min1 > min2){
	 	        return -1;
	        }else{            
                returnVal=0;
	        }          
          }          
	  	  return returnVal;
	  }
	}

		
}
