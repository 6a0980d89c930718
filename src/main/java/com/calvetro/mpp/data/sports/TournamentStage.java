/*
 * One stage of a tournament division, with name and key properties from parseMetadata and an
 * ordered list of rounds that each constructor creates.
 */
package com.calvetro.mpp.data.sports;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TournamentStage
	extends SportsObject
{
	private ArrayList<TournamentRound> rounds;

	private static final String stage_name = "stage-name";
	private static final String stage_key  = "stage-key";
		
	public TournamentStage()
	{
		super();
		rounds = new ArrayList<TournamentRound>();
	}
	
	public TournamentStage(Attributes atts)
	{
		super(atts);
		rounds = new ArrayList<TournamentRound>();
	}

	public void parseMetadata(Attributes atts)
	{
		setProperty(stage_name,atts.getValue(stage_name));
		setProperty(stage_key,atts.getValue(stage_key));
	}
	
	/**
	 * A null round is skipped, so the list holds only real rounds.
	 */
	public void addRound(TournamentRound round)
	{
		if (round == null)
			return;
		
		rounds.add(round);
	}
	public int getRoundCount() { return rounds.size(); }
	/**
	 * An out-of-range position returns null instead of throwing.
	 */
	public TournamentRound getRound(int pos)
	{
		if (pos < 0 || pos >= rounds.size())
			return null;
		return rounds.get(pos);
	}
}
