/*
 * Baseball player that turns its textual regular-position property into a cached numeric code and
 * a localized label, and maps parsed stat attributes onto inherited stat storage.
 * getPlayerPosition() caches in mPlayerPosition the code that getPlayerPosition(String) matches,
 * and getPositionDesc turns any code into an Android string resource. setStats and statFromName
 * feed attribute name/value pairs into setStat, while processStats copies stats by id into a keyed
 * stat group. Stat and position ids start at 1, so 0 can mean unknown or unset throughout.
 */
package com.calvetro.mpp.data.sports.baseball;

import android.content.Context;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsStat;
import com.calvetro.mpp.ironman.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class BaseballPlayer extends Player
{
	
	public final static int STAT_atbats = 1;
	public final static int STAT_atbatsadvance = 2;
	public final static int STAT_average = 3;
	public final static int STAT_walks = 4;
	public final static int STAT_doubles = 5;
	public final static int STAT_errors = 6;
	public final static int STAT_doubleplays = 7;
	public final static int STAT_hits = 8;
	public final static int STAT_homeruns = 9;
	public final static int STAT_leftinscoringposition = 10;
	public final static int STAT_lineuporder = 11;
	public final static int STAT_position = 12;
	public final static int STAT_rbi = 13;
	public final static int STAT_runsscored = 14;
	public final static int STAT_sacbunts = 15;
	public final static int STAT_sacflies = 16;
	public final static int STAT_stolenbases = 17;
	public final static int STAT_caughtstealing = 18;
	public final static int STAT_strikeouts = 19;
	public final static int STAT_triples = 20;

	public final static int POSITION_1 = 1;
	public final static int POSITION_2 = 2;
	public final static int POSITION_3 = 3;
	public final static int POSITION_4 = 4;
	public final static int POSITION_5 = 5;
	public final static int POSITION_6 = 6;
	public final static int POSITION_7 = 7;
	public final static int POSITION_8 = 8;
	public final static int POSITION_9 = 9;
	public final static int POSITION_10 = 10;
	public final static int POSITION_dh = 11;
	public final static int POSITION_ph = 12;
	public final static int POSITION_pr = 13;
	public final static int POSITION_manager = 14;
	public final static int POSITION_coach = 15;
	public final static int POSITION_coach_first_base = 16;
	public final static int POSITION_coach_third_base = 17;
	
	/**
	 * Exact, case-sensitive strings accepted for each POSITION_ code, e.g. "coach-first-base" maps
	 * to POSITION_coach_first_base (16).
	 */
	private final static String p_1 = "1";
	private final static String p_2 = "2";
	private final static String p_3 = "3";
	private final static String p_4 = "4";
	private final static String p_5 = "5";
	private final static String p_6 = "6";
	private final static String p_7 = "7";
	private final static String p_8 = "8";
	private final static String p_9 = "9";
	private final static String p_10 = "10";
	private final static String dh = "dh";
	private final static String ph = "ph";
	private final static String pr = "pr";
	private final static String manager = "manager";
	private final static String coach = "coach";
	private final static String coach_first_base = "coach-first-base";
	private final static String coach_third_base = "coach-third-base";
	
	/**
	 * Cached position code; 0 means not yet resolved, so an unrecognized position string is
	 * re-read and re-matched on every call.
	 */
	protected int mPlayerPosition = 0;

	public BaseballPlayer()
	{
		super();
	}
	
	public BaseballPlayer(Attributes atts)
	{
		super(atts);
	}
	
	public int getParticipantType()
	{
		return 8;
	}
	
	public int getPlayerPosition()
	{
		if (mPlayerPosition == 0)
		{
			// Resolved on demand from the position-regular property, so that property must be set
			// before the first call for the cache to fill.
			String posStr = getPropertyValue("position-regular");
			mPlayerPosition = getPlayerPosition(posStr);
		}
		
		return mPlayerPosition;
	}
	
	/**
	 * Works on any position code passed in, not only this player's; codes with no case, including
	 * 0, yield an empty string rather than a resource lookup with id 0.
	 */
	public String getPositionDesc(Context context, int position)
	{
		int resID = 0;
		
	switch(position)
	{
		case POSITION_1:
			resID = R.string.p1;
			break;
			
		case POSITION_2:
			resID = R.string.p2;
			break;
			
		case POSITION_3:
			resID = R.string.p3;
			break;
			
		case POSITION_4:
			resID = R.string.p4;
			break;
			
		case POSITION_5:
			resID = R.string.p5;
			break;
			
		case POSITION_6:
			resID = R.string.p6;
			break;
			
		case POSITION_7:
			resID = R.string.p7;
			break;
			
		case POSITION_8:
			resID = R.string.p8;
			break;
			
		case POSITION_9:
			resID = R.string.p9;
			break;
			
		case POSITION_10:
			resID = R.string.p10;
			break;
			
		case POSITION_dh:
			resID = R.string.designated_hitter;
			break;
			
		case POSITION_ph:
			resID = R.string.pinch_hitter;
			break;
			
		case POSITION_pr:
			resID = R.string.pinch_runner;
			break;

		case POSITION_manager:
			resID = R.string.manager;
			break;

		case POSITION_coach:
			resID = R.string.coach;
			break;

		case POSITION_coach_first_base:
			resID = R.string.coach_first_base;
			break;

		case POSITION_coach_third_base:
			resID = R.string.coach_third_base;
			break;
	}
	
		return resID != 0 ? context.getResources().getString(resID) : "";
	}
	
	/**
	 * Exact-match mapping, e.g. "dh" gives POSITION_dh (11) and "10" gives POSITION_10; null,
	 * empty and any other text such as "DH" give 0.
	 */
	private static int getPlayerPosition(String posStr)
	{
		if (posStr == null)
			return 0;
		
		if (posStr.equals(""))
			return 0;
		
		if (posStr.equals(p_1))
			return POSITION_1;
		
		if (posStr.equals(p_2))
			return POSITION_2;
		
		if (posStr.equals(p_3))
			return POSITION_3;
		
		if (posStr.equals(p_4))
			return POSITION_4;
		
		if (posStr.equals(p_5))
			return POSITION_5;
		
		if (posStr.equals(p_6))
			return POSITION_6;
		
		if (posStr.equals(p_7))
			return POSITION_7;
		
		if (posStr.equals(p_8))
			return POSITION_8;
		
		if (posStr.equals(p_9))
			return POSITION_9;
		
		if (posStr.equals(p_10))
			return POSITION_10;
		
		if (posStr.equals(dh))
			return POSITION_dh;
			
		if (posStr.equals(ph))
			return POSITION_ph;
		
		if (posStr.equals(pr))
			return POSITION_pr;

		if (posStr.equals(manager))
			return POSITION_manager;
		
		if (posStr.equals(coach))
			return POSITION_coach;
		
		if (posStr.equals(coach_first_base))
			return POSITION_coach_first_base;
		
		if (posStr.equals(coach_third_base))
			return POSITION_coach_third_base;
		
		return 0;
	}
	
	/**
	 * Creates the stat map and list together on first use, then walks every attribute, skipping
	 * null or empty values and names statFromName does not know, and stores the rest through
	 * setStat.
	 */
	private void setStats(Attributes atts)
	{
		if (mStatsMap == null)
		{
			mStatsMap = new HashMap<Integer, SportsStat>();
			mStatsList = new ArrayList<SportsStat>();
		}
		
		int numAtts = atts.getLength();
		for (int i = 0; i < numAtts; ++i)
		{
			String attValue = atts.getValue(i);
			if (attValue == null || attValue.length() <= 0)
				continue;
			
			String attName = atts.getLocalName(i);
			int key = statFromName(attName);
			
			if (key != 0)
				setStat(key, attValue);
		}
	}
	
	/**
	 * Looks the attribute name up in the inherited mStatsLUT, creating it empty when absent; null
	 * names and names not in the table give 0.
	 */
	private static int statFromName(String statName)
	{
		if (statName == null)
			return 0;
		
		if (mStatsLUT == null)
			mStatsLUT = new HashMap<String, Integer>();
		
		return mStatsLUT.containsKey(statName) ? mStatsLUT.get(statName).intValue(): 0; 
	}

	/**
	 * Rebuilds one stat group from the given stat ids, in their order; does nothing before any
	 * stats have been set.
	 */
	private void processStats(int statgroup, int[] stats)
	{
		if (mStatsMap == null)
			return;
		
		ArrayList<SportsStat> statslist = new ArrayList<SportsStat>();
		
		boolean bValid = false;
		
		for (int id: stats)
		{
			// Null entries for ids with no stat are kept, so the group's list stays
			// position-aligned with the stats array.
			SportsStat stat = getStatInternal(id);
			if (stat != null)
				bValid = true;
			
			statslist.add(stat);
		}
		
		// A group is created or overwritten only when at least one id had a stat, so an
		// all-missing id list leaves any existing group untouched. Example: ids {1, 8} where only
		// 8 is set yields a group list of [null, stat for 8].
		if (bValid)
		{
			StatGroup sgroup = getStatGroupInternal(statgroup);
			if (sgroup == null)
			{
				sgroup = new StatGroup();
				sgroup.key = statgroup;
				mStatGroups.add(sgroup);
			}
			
			// Clearing before addAll replaces the group's contents instead of appending to stats
			// from an earlier call.
			sgroup.stats.clear();
			sgroup.stats.addAll(statslist);
		}
		
	}

}
