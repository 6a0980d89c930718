/*
 * Basketball team statistics parsed from SAX attributes, stored per stat id as a SportsTeamStat
 * holding both this team's value and the opponent's. parseTeamStats and parseBasketballStats set
 * mCompetitionScope and then call setStats, which uses that scope to decide which half of each
 * stat an attribute fills; the scope persists on the instance between calls. statFromName and
 * getStatDesc translate attribute names to ids and ids to labels through lazily built static
 * tables. Stats live both in a map keyed by id and in a list in first-seen order.
 */
package com.calvetro.mpp.data.sports.basketball;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsTeamStat;
import com.calvetro.mpp.data.sports.Team;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class BasketballTeam extends Team
{
	
	
	
	/**
	 * Team stat ids from 1 to 25; 0 is reserved for attribute names statFromName does not know.
	 */
	public final static int STAT_assists = 1;
	public final static int STAT_blocks = 2;
	public final static int STAT_fga = 3;
	public final static int STAT_fgm = 4;
	public final static int STAT_fgpercent = 5;
	public final static int STAT_fta = 6;
	public final static int STAT_ftm = 7;
	public final static int STAT_ftpercent = 8;
	public final static int STAT_illegaldefenses = 9;
	public final static int STAT_personalfouls = 10;
	public final static int STAT_pointsinpaint = 11;
	public final static int STAT_pointsoffturnovers = 12;
	public final static int STAT_pointsonfastbreak = 13;
	public final static int STAT_pointssecondchance = 14;
	public final static int STAT_defrebounds = 15;
	public final static int STAT_offrebounds = 16;
	public final static int STAT_totrebounds = 17;
	public final static int STAT_steals = 18;
	public final static int STAT_teamrebounds = 19;
	public final static int STAT_teamturnovers = 20;
	public final static int STAT_threeptattempts = 21;
	public final static int STAT_threeptmade = 22;
	public final static int STAT_threeptpercent = 23;

	public final static int STAT_minutesplayed = 24;
	public final static int STAT_turnovers = 25;

	private final static String competition_scope = "competition-scope";
	private final static String league = "league";
	private final static String team_opposing = "team-opposing";
	
	/**
	 * Which SportsTeamStat field setStats writes: SCOPE_LEAGUE fills value, SCOPE_OPPOSING fills
	 * opponentvalue.
	 */
	private final static int SCOPE_LEAGUE = 1;
	private final static int SCOPE_OPPOSING = 2;
	
	// Own tables: Team's are shared with the other sports, whose stat names and ids differ.
	private static HashMap<String, Integer> mStatsLUT = null;
	private static HashMap<Integer, String> mStatsDescLUT = null;
	
	/**
	 * 0 until a scope is chosen; while 0, setStats still creates stat entries but writes neither
	 * field.
	 */
	private int mCompetitionScope = 0;
	
	public BasketballTeam()
	{
		super();
	}
	
	public BasketballTeam(Attributes atts)
	{
		super(atts);
	}
	
	public int getParticipantType()
	{
		return 5;
	}
	
	protected Player createPlayer()
	{
		return new BasketballPlayer();
	}
	
	public void parseTeamStats(Attributes atts)
	{
		// Forces league scope regardless of any competition-scope attribute, so these values
		// always land in value.
		mCompetitionScope = SCOPE_LEAGUE;
		setStats(atts);
	}
	
	public void parseBasketballStats(Attributes atts)
	{
		String scopeStr = atts.getValue(competition_scope);
		// A missing or unrecognized competition-scope keeps whatever scope the previous call left,
		// so element order matters; e.g. a team-opposing element followed by one without the
		// attribute writes both to opponentvalue.
		if (scopeStr != null)
		{
			if (scopeStr.equals(league))
				mCompetitionScope = SCOPE_LEAGUE;
			else if (scopeStr.equals(team_opposing))
				mCompetitionScope = SCOPE_OPPOSING;
		}
		
		setStats(atts);
	}
	
	/**
	 * position indexes the first-seen order of stats, not a stat id; the result is null before any
	 * stats were parsed, and ArrayList throws IndexOutOfBoundsException for an index outside the
	 * list.
	 */
	public SportsTeamStat getTeamStat(int position)
	{
		SportsTeamStat stat = null;
		
		if (mStatsList != null)
			stat = mStatsList.get(position);
		
		return stat;
	}
	
	/**
	 * Builds a new stat joining this stat's value and opponent value with another stat's, e.g. fgm
	 * "31" with sep "-" and altStatId STAT_fga holding "70" gives value "31-70". If altStatId has
	 * no entry the result ends with sep, as in "31-". Requires mStatsMap to exist, so setStats
	 * must have run first.
	 */
	private SportsTeamStat createCombinedStat(SportsTeamStat stat, int altStatId, String sep)
	{
		SportsTeamStat altstat = new SportsTeamStat();
		altstat.key = stat.key;
		altstat.value = stat.value + sep;
		altstat.opponentvalue = stat.opponentvalue + sep;
		if (mStatsMap.containsKey(altStatId))
		{
			SportsTeamStat substat = mStatsMap.get(altStatId);
			altstat.value += substat.value;
			altstat.opponentvalue += substat.opponentvalue;
		}

		return altstat;
	}
	
	/**
	 * Labels are built once on first call; ids without a label, including 0, return an empty
	 * string.
	 */
	public static String getStatDesc(int stat)
	{
		if (mStatsDescLUT == null)
		{
			mStatsDescLUT = new HashMap<Integer, String>();
			mStatsDescLUT.put(STAT_assists, "Assists");
			mStatsDescLUT.put(STAT_blocks, "Blocks");
			mStatsDescLUT.put(STAT_fga, "Field Goals Attempted");
			mStatsDescLUT.put(STAT_fgm, "Field Goals Made");
			mStatsDescLUT.put(STAT_fgpercent, "Field Goal %");
			mStatsDescLUT.put(STAT_fta, "Free Throws Attempted");
			mStatsDescLUT.put(STAT_ftm, "Free Throws Made");
			mStatsDescLUT.put(STAT_ftpercent, "Free Throw %");
			mStatsDescLUT.put(STAT_illegaldefenses, "Illegal Defenses");
			mStatsDescLUT.put(STAT_personalfouls, "Personal Fouls");
			mStatsDescLUT.put(STAT_pointsinpaint, "Points in the Paint");
			mStatsDescLUT.put(STAT_pointsoffturnovers, "Points off Turnovers");
			mStatsDescLUT.put(STAT_pointsonfastbreak, "Fast Break Points");
			mStatsDescLUT.put(STAT_pointssecondchance, "Second Chance Points");
			mStatsDescLUT.put(STAT_defrebounds, "Defensive Rebounds");
			mStatsDescLUT.put(STAT_offrebounds, "Offensive Rebounds");
			mStatsDescLUT.put(STAT_totrebounds, "Total Rebounds");
			mStatsDescLUT.put(STAT_steals, "Steals");
			mStatsDescLUT.put(STAT_teamrebounds, "Team Rebounds");
			mStatsDescLUT.put(STAT_teamturnovers, "Team Turnovers");
			mStatsDescLUT.put(STAT_threeptattempts, "3-Pointers Attempted");
			mStatsDescLUT.put(STAT_threeptmade, "3-Pointers Made");
			mStatsDescLUT.put(STAT_threeptpercent, "3-Point %");
			mStatsDescLUT.put(STAT_minutesplayed, "Minutes Played");
			mStatsDescLUT.put(STAT_turnovers, "Turnovers");
		}
		
		return mStatsDescLUT.containsKey(stat) ? mStatsDescLUT.get(stat) : ""; 
	}
	
	/**
	 * Example: "rebounds-offensive" gives STAT_offrebounds (16); null or unlisted names give 0,
	 * and setStats then ignores the attribute.
	 */
	private static int statFromName(String statName)
	{
		if (statName == null)
			return 0;
		
		if (mStatsLUT == null)
		{
			mStatsLUT = new HashMap<String, Integer>();
			mStatsLUT.put("assists-total", STAT_assists);
			mStatsLUT.put("blocks-total", STAT_blocks);
			mStatsLUT.put("field-goals-attempted", STAT_fga);
			mStatsLUT.put("field-goals-made", STAT_fgm);
			mStatsLUT.put("field-goals-percentage", STAT_fgpercent);
			mStatsLUT.put("free-throws-attempted", STAT_fta);
			mStatsLUT.put("free-throws-made", STAT_ftm);
			mStatsLUT.put("free-throws-percentage", STAT_ftpercent);
			mStatsLUT.put("illegal-defenses", STAT_illegaldefenses);
			mStatsLUT.put("fouls-personal", STAT_personalfouls);
			mStatsLUT.put("points-scored-in-paint", STAT_pointsinpaint);
			mStatsLUT.put("points-scored-off-turnovers", STAT_pointsoffturnovers);
			mStatsLUT.put("points-scored-on-fast-break", STAT_pointsonfastbreak);
			mStatsLUT.put("points-scored-on-second-chance", STAT_pointssecondchance);
			mStatsLUT.put("rebounds-defensive", STAT_defrebounds);
			mStatsLUT.put("rebounds-offensive", STAT_offrebounds);
			mStatsLUT.put("rebounds-total", STAT_totrebounds);
			mStatsLUT.put("steals-total", STAT_steals);
			mStatsLUT.put("team-rebounds-total", STAT_teamrebounds);
			mStatsLUT.put("team-turnovers-total", STAT_teamturnovers);
			mStatsLUT.put("three-pointers-attempted", STAT_threeptattempts);
			mStatsLUT.put("three-pointers-made", STAT_threeptmade);
			mStatsLUT.put("three-pointers-percentage", STAT_threeptpercent);
			mStatsLUT.put("minutes-played", STAT_minutesplayed);
			mStatsLUT.put("turnovers-total", STAT_turnovers);
		}
		
		return mStatsLUT.containsKey(statName) ? mStatsLUT.get(statName).intValue(): 0; 
	}

	/**
	 * Map and list are created together so they always hold the same SportsTeamStat objects.
	 */
	private void setStats(Attributes atts)
	{
		if (mStatsMap == null)
		{
			mStatsMap = new HashMap<Integer, SportsTeamStat>();
			mStatsList = new ArrayList<SportsTeamStat>();
		}
		
		int numAtts = atts.getLength();
		for (int i = 0; i < numAtts; ++i)
		{
			String attValue = atts.getValue(i);
			// Only null is skipped here, so an empty attribute value is stored, overwriting an
			// earlier one for the same scope.
			if (attValue == null)
				continue;
			
			String attName = atts.getLocalName(i);
			int key = statFromName(attName);
			
			if (key != 0)
			{
				SportsTeamStat stat = null;
				// Reusing the existing entry lets a league element and a later opposing element
				// fill the two halves of the same stat, e.g. field-goals-made "31" for this team
				// and "28" for the opponent end up in one object.
				if (!mStatsMap.containsKey(key))
				{
					stat = new SportsTeamStat();
					stat.key = key;
					mStatsMap.put(key, stat);
					mStatsList.add(stat);
				}
				else
					stat = mStatsMap.get(key);
				
				switch (mCompetitionScope)
				{
				case SCOPE_LEAGUE:
					stat.value = attValue;
					break;
					
				case SCOPE_OPPOSING:
					stat.opponentvalue = attValue;
					break;
				}
			}
		}
	}
}
