/*
 * Baseball team that supplies BaseballPlayer instances through createPlayer and also records the
 * probable starting pitcher reference from team metadata.
 */
package com.calvetro.mpp.data.sports.baseball;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.Team;

import org.xml.sax.Attributes;

public class BaseballTeam extends Team
{
	
	/**
	 * Team stat ids, numbered independently of the player and pitcher ids.
	 */
	public final static int STAT_atbats = 1;
	public final static int STAT_atbatswithrunnersinscoringposition = 2;
	public final static int STAT_walks = 3;
	public final static int STAT_doubleplays = 4;
	public final static int STAT_errors = 5;
	public final static int STAT_hits = 6;
	public final static int STAT_hitswithrunnersinscoringposition = 7;
	public final static int STAT_leftinscoringposition = 8;
	public final static int STAT_leftonbase = 9;
	public final static int STAT_rbi = 10;
	public final static int STAT_runsscored = 11;
	public final static int STAT_strikeouts = 12;
	public final static int STAT_tripleplays = 13;

	private final static String probable_starting_pitcher_idref = "probable-starting-pitcher-idref";
	
	public BaseballTeam()
	{
		super();
	}
	
	public BaseballTeam(Attributes atts)
	{
		super(atts);
	}

	public int getParticipantType()
	{
		return 7;
	}
	
	protected Player createPlayer()
	{
		return new BaseballPlayer();
	}

	@Override
	public void parseMetadata(Attributes atts)
	{
		// Stored before delegating so the base metadata handling runs afterwards; when the
		// attribute is missing, getValue returns null and that null is what gets passed to
		// setProperty.
		setProperty(probable_starting_pitcher_idref, atts.getValue(probable_starting_pitcher_idref));
		
		super.parseMetadata(atts);
	}
}
