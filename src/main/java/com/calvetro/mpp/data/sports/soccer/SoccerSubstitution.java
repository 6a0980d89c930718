/*
 * Builds a soccer substitution event from the attributes of one XML element. It records the
 * outgoing and incoming person references, and stores minute, team and period values in fields
 * inherited from SoccerAction. Action type 1 separates it from SoccerSubstitutionIn (2) and
 * SoccerSubstitutionOut (3), and all three show the same localized label.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;

import org.xml.sax.Attributes;

public class SoccerSubstitution extends SoccerAction
{
	protected String				mperson_original_idref = "";
	protected String				mperson_replacing_idref = "";
	
	//attribute names from xml
	private static final String     minutes_elapsed = "minutes-elapsed";
	private static final String     person_original_idref = "person-original-idref";
	private static final String     person_replacing_idref = "person-replacing-idref";
	private static final String     team_idref = "team-idref";
	private static final String     period_value = "period-value";
	/**
	 * The XML attribute is singular "minute", but its value goes into the plural-named inherited
	 * field mperiod_minutes_elapsed.
	 */
	private static final String     period_minute_elapsed = "period-minute-elapsed";
	
	public SoccerSubstitution()
	{
	
	}
	
	/**
	 * SAX getValue returns null for an attribute that is absent, so any missing attribute replaces
	 * the "" defaults with null.
	 */
	public SoccerSubstitution(Attributes atts)
	{
		mminutes_elapsed = atts.getValue(minutes_elapsed);
		mperson_original_idref = atts.getValue(person_original_idref);
		mperson_replacing_idref = atts.getValue(person_replacing_idref);
		mteam_idref = atts.getValue(team_idref);
		mperiod_value = atts.getValue(period_value);
		mperiod_minutes_elapsed = atts.getValue(period_minute_elapsed);
	}
	
	public int getActionType()
	{
		return 1;
	}

	public String getActionDesc()
	{
		// The label is looked up in the string resources on each call, so it follows the current
		// locale.
		return Configuration.getApplicationContext().getString(R.string.substitution);
	}
	
	public String getPersonOriginalId()
	{
		return mperson_original_idref;
	}
	
	public String getPersonReplacingId()
	{
		return mperson_replacing_idref;
	}
}
