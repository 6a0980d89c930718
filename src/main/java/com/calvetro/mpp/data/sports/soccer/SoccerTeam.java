/*
 * Soccer-specific team built on Team. createPlayer makes the roster hold SoccerPlayer objects, and
 * parseSoccerStats stores the shootout score as a named property. The three roster methods each
 * walk positions 0 to getPlayersCount()-1 through getPlayerByPosition, skip nulls and return a new
 * list. Starters are players with status 1. Substitutes have any other status and are not coaching
 * staff. Coaches are coaching staff whatever their status, so a coach with status 1 appears in
 * both getStarters and getCoaches.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.Team;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class SoccerTeam extends Team
{
	/**
	 * Numeric stat codes 1 to 9 pair by name with the string keys below. Nothing in this class
	 * maps one onto the other.
	 */
	public static final int			STAT_shots = 1;
	public static final int			STAT_shots_on_goal = 2;
	public static final int			STAT_fouls_committed = 3;
	public static final int			STAT_offsides = 4;
	public static final int			STAT_corner_kicks = 5;			
	public static final int			STAT_yellow_cards = 6;			
	public static final int			STAT_red_cards = 7;				
	public static final int			STAT_penalty_kicks = 8;			
	public static final int			STAT_penalty_kick_goals = 9;
	/**
	 * One name serves as both the XML attribute read in parseSoccerStats and the property key read
	 * back in getShotsShootoutScored.
	 */
	private static final String		shots_shootout_scored = "shots-shootout-scored";
	public static final String		shots = "shots";
	public static final String		shots_on_goal = "shots_on_goal";
	public static final String		fouls_committed = "fouls_committed";
	public static final String		offsides = "offsides";
	public static final String		corner_kicks = "corner_kicks";
	public static final String		yellow_cards = "yellow_cards";
	public static final String		red_cards = "red_cards";
	public static final String		penalty_kicks = "penalty_kicks";
	public static final String		penalty_kick_goals = "penalty_kick_goals";
	
	public SoccerTeam()
	{
	}
	public SoccerTeam(Attributes atts)
	{
		super(atts);
	}
	public String getShotsShootoutScored()
	{
		return getPropertyValue(shots_shootout_scored);
	}
	public int getShotsShootoutScoredInt()
	{
		// Within this method the local variable hides the static key constant shots.
		String shots = getShotsShootoutScored();
		
		// Utils.ParseInteger decides the result when the property is missing or not numeric.
		return Utils.ParseInteger(shots);
	}
	public int getParticipantType()
	{
		return 1;
	}
	protected Player createPlayer()
	{
		return new SoccerPlayer();
	}
	public void parseSoccerStats(Attributes atts)
	{
		// If the attribute is absent, null is stored under the key.
		setProperty(shots_shootout_scored, atts.getValue(shots_shootout_scored));
	}
	public ArrayList<Player> getStarters()
	{
		ArrayList<Player> players = new ArrayList<Player>();
		int count = getPlayersCount();
		for (int i = 0; i < count; i++)
		{
			Player p = getPlayerByPosition(i);
			if (p != null && p.getPlayerStatus() == 1)
				players.add(p);
		}		
		return players;
	}
	public ArrayList<Player> getSubstitutes()
	{
		ArrayList<Player> players = new ArrayList<Player>();
		int count = getPlayersCount();
		for (int i = 0; i < count; i++)
		{
			// The cast assumes every stored player is a SoccerPlayer, the type createPlayer
			// returns.
			SoccerPlayer p = (SoccerPlayer)getPlayerByPosition(i);
			// This excludes both starters (status 1) and coaching staff, so each remaining
			// non-null player counts as a substitute.
			if (p != null && p.getPlayerStatus() != 1 && !p.isCoachingStaff())
				players.add(p);
		}
		return players;
	}
	public ArrayList<Player> getCoaches()
	{
		ArrayList<Player> players = new ArrayList<Player>();
		int count = getPlayersCount();
		for (int i = 0; i < count; i++)
		{
			SoccerPlayer p = (SoccerPlayer)getPlayerByPosition(i);
			if (p != null && p.isCoachingStaff())
				players.add(p);
		}
		return players;
	}
}
