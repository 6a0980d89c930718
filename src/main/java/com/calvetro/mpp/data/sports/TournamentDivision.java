/*
 * One division of a tournament. parseMetadata stores its name, key and start/end date-time text as
 * properties, and its stages are kept in insertion order in a list that each constructor creates.
 */
package com.calvetro.mpp.data.sports;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TournamentDivision
	extends SportsObject
{
	private ArrayList<TournamentStage> stages;

	private static final String division_name = "division-name";
	private static final String division_key  = "division-key";
	private static final String start_date_time  = "start-date-time";
	private static final String end_date_time  = "end-date-time";
	
	public TournamentDivision()
	{
		super();
		stages = new ArrayList<TournamentStage>();
	}
	
	public TournamentDivision(Attributes atts)
	{
		super(atts);
		stages = new ArrayList<TournamentStage>();
	}

	public void parseMetadata(Attributes atts)
	{
		setProperty(division_name,atts.getValue(division_name));
		setProperty(division_key,atts.getValue(division_key));
		setProperty(start_date_time,atts.getValue(start_date_time));
		setProperty(end_date_time,atts.getValue(end_date_time));
	}
	
	/**
	 * A null stage is skipped, so every stored stage is non-null.
	 */
	public void addStage(TournamentStage stage)
	{
		if (stage == null)
			return;
		
		stages.add(stage);
	}
	
	public int getStageCount() { return stages.size(); }
	/**
	 * A negative or too-large position yields null rather than an IndexOutOfBoundsException.
	 */
	public TournamentStage getStage(int pos)
	{
		if (pos < 0 || pos >= stages.size())
			return null;
		return stages.get(pos);
	}
}
