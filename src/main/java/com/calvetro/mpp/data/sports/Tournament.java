/*
 * Top of the tournament tree. Name, key and site from parseMetadata are stored as properties, and
 * divisions are appended in order to a list that every constructor creates, so the list is never
 * null.
 */
package com.calvetro.mpp.data.sports;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Tournament
	extends SportsObject
{
	private ArrayList<TournamentDivision> divisions;

	private static final String tournament_name = "tournament-name";
	private static final String tournament_key  = "tournament-key";
	private static final String site_name = "site-name";
	
	public Tournament()
	{
		super();
		divisions = new ArrayList<TournamentDivision>();
	}
	
	public Tournament(Attributes atts)
	{
		super(atts);
		divisions = new ArrayList<TournamentDivision>();
	}

	public void parseMetadata(Attributes atts)
	{
		setProperty(tournament_name,atts.getValue(tournament_name));
		setProperty(tournament_key,atts.getValue(tournament_key));
		setProperty(site_name,atts.getValue(site_name));
	}
	
	/**
	 * A null division is skipped, so every stored entry is non-null.
	 */
	public void addDivision(TournamentDivision division)
	{
		if (division == null)
			return;
		
		divisions.add(division);
	}
	
	public int getDivisionCount() { return divisions.size(); }
	/**
	 * An out-of-range position returns null instead of throwing.
	 */
	public TournamentDivision getDivision(int pos)
	{
		if (pos < 0 || pos >= divisions.size())
			return null;
		return divisions.get(pos);
	}
}
