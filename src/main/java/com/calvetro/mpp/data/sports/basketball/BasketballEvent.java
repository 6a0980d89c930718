/*
 * Basketball event that copies period and possession attributes from event metadata into its
 * property store, alongside the SportsEvent constructors.
 */
package com.calvetro.mpp.data.sports.basketball;

import com.calvetro.mpp.data.sports.SportsEvent;

import org.xml.sax.Attributes;

public class BasketballEvent extends SportsEvent
{
	
	public BasketballEvent()
	{
		super();
	}
	
	public BasketballEvent(Attributes atts)
	{
		super(atts);
	}
	
	public void parseBasketballMetadata(Attributes atts)
	{
		// Each attribute is copied as is; a missing one is passed to setProperty as null.
		setProperty("period-value", atts.getValue("period-value"));
		setProperty("period-time-remaining", atts.getValue("period-time-remaining"));
		setProperty("period-time-elapsed", atts.getValue("period-time-elapsed"));
		setProperty("team-in-possession-idref", atts.getValue("team-in-possession-idref"));
	}
}
