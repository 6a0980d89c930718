/*
 * Baseball event; both constructors just delegate to SportsEvent, one passing parsed XML
 * attributes.
 */
package com.calvetro.mpp.data.sports.baseball;

import com.calvetro.mpp.data.sports.SportsEvent;

import org.xml.sax.Attributes;

public class BaseballEvent extends SportsEvent
{
	public BaseballEvent()
	{
		super();
	}
	
	public BaseballEvent(Attributes atts)
	{
		super(atts);
	}

}
