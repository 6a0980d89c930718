/*
 * One scored period of a team. It holds a score and an optional period value as properties, built
 * either from a SUB-SCORE element's attributes or from plain strings.
 */
package com.calvetro.mpp.data.sports;

import org.xml.sax.Attributes;

public class SportsSubScore
	extends SportsObject
{
	private static final String score = "score";
	private static final String period_value = "period-value";
	
	/**
	 * Attributes.getValue returns null for an absent attribute, so a missing score or period-value
	 * is stored as null.
	 */
	public SportsSubScore(Attributes atts)
	{
		super();
		setProperty(score,atts.getValue(score));
		setProperty(period_value,atts.getValue(period_value));
	}
	public SportsSubScore(String subscore)
	{
		super();
		setProperty(score,subscore);
	}
	public SportsSubScore(String subscore, String period)
	{
		super();
		setProperty(score,subscore);
		setProperty(period_value,period);
	}
	public String getPeriodValue()
	{
		return getPropertyValue(period_value);
	}
	public String getScore()
	{
		return getPropertyValue(score);
	}

}
