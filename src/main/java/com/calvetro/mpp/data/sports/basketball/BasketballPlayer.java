/*
 * Basketball player that resolves its position-regular property into a cached numeric position
 * code, turns position codes into localized labels from string resources, and maps stat attributes
 * onto inherited stat storage via setStat. getPlayerPosition() calls the string-to-code matcher
 * only while the cached value is still 0. Codes start at 1 so 0 stays free to mean unknown.
 */
package com.calvetro.mpp.data.sports.basketball;

import android.content.Context;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsStat;
import com.calvetro.mpp.ironman.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class BasketballPlayer extends Player
{
	
	public final static int STAT_assists = 1;
	public final static int STAT_blocks = 2;
	public final static int STAT_fga = 3;
	public final static int STAT_fgm = 4;
	public final static int STAT_fta = 5;
	public final static int STAT_ftm = 6;
	public final static int STAT_pf = 7;
	public final static int STAT_pointsscored = 8;
	public final static int STAT_defrebounds = 9;
	public final static int STAT_offrebounds = 10;
	public final static int STAT_totalrebounds = 11;
	public final static int STAT_steals = 12;
	public final static int STAT_threeptattempts = 13;
	public final static int STAT_threeptmade = 14;
	public final static int STAT_turnovers = 15;

	public final static int POSITION_guard = 1;
	public final static int POSITION_point_guard = 2;
	public final static int POSITION_shooting_guard = 3;
	public final static int POSITION_forward = 4;
	public final static int POSITION_power_forward = 5;
	public final static int POSITION_small_forward = 6;
	public final static int POSITION_center = 7;
	public final static int POSITION_coach = 8;
	public final static int POSITION_assistant_coach = 9;
	
	/**
	 * Accepted position strings are lowercase and hyphenated; matching is exact, so "Point-Guard"
	 * is not recognized.
	 */
	private final static String guard = "guard";
	private final static String point_guard = "point-guard";
	private final static String shooting_guard = "shooting-guard";
	private final static String forward = "forward";
	private final static String power_forward = "power-forward";
	private final static String small_forward = "small-forward";
	private final static String center = "center";
	private final static String coach = "coach";
	private final static String assistant_coach = "assistant-coach";

	/**
	 * 0 means unresolved; an unrecognized string is therefore re-matched on every
	 * getPlayerPosition() call.
	 */
	protected int mPlayerPosition = 0;
	
	public BasketballPlayer()
	{
		super();
	}
	
	public BasketballPlayer(Attributes atts)
	{
		super(atts);
	}
	
	public int getParticipantType()
	{
		return 6;
	}
	
	public int getPlayerPosition()
	{
		if (mPlayerPosition == 0)
		{
			// Example: position-regular "small-forward" caches POSITION_small_forward (6), and
			// later calls return it without reading the property.
			String posStr = getPropertyValue("position-regular");
			mPlayerPosition = getPlayerPosition(posStr);
		}
		
		return mPlayerPosition;
	}
	
	/**
	 * Accepts any position code; 0 and codes outside 1 to 9 return an empty string instead of
	 * looking up a resource.
	 */
	public String getPositionDesc(Context context, int position)
	{
		int resID = 0;
		
		switch(position)
		{
			case POSITION_guard:
				resID = R.string.guard;
				break;
				
			case POSITION_point_guard:
				resID = R.string.point_guard;
				break;
				
			case POSITION_shooting_guard:
				resID = R.string.shooting_guard;
				break;
				
			case POSITION_forward:
				resID = R.string.forward;
				break;
				
			case POSITION_power_forward:
				resID = R.string.power_forward;
				break;
				
			case POSITION_small_forward:
				resID = R.string.small_forward;
				break;
				
			case POSITION_center:
				resID = R.string.center;
				break;
				
			case POSITION_coach:
				resID = R.string.coach;
				break;
				
			case POSITION_assistant_coach:
				resID = R.string.assistant_coach;
				break;
		}
	
		return resID != 0 ? context.getResources().getString(resID) : "";
	}
	
	/**
	 * Null, empty or unlisted strings give 0.
	 */
	private static int getPlayerPosition(String posStr)
	{
		if (posStr == null)
			return 0;
		
		if (posStr.equals(""))
			return 0;
		
		if (posStr.equals(guard))
			return POSITION_guard;
		
		if (posStr.equals(point_guard))
			return POSITION_point_guard;
		
		if (posStr.equals(shooting_guard))
			return POSITION_shooting_guard;
		
		if (posStr.equals(forward))
			return POSITION_forward;
		
		if (posStr.equals(power_forward))
			return POSITION_power_forward;
		
		if (posStr.equals(small_forward))
			return POSITION_small_forward;
		
		if (posStr.equals(center))
			return POSITION_center;
		
		if (posStr.equals(coach))
			return POSITION_coach;
		
		if (posStr.equals(assistant_coach))
			return POSITION_assistant_coach;
		
		return 0;
	}
	
	/**
	 * Lazily creates both the map and list, then stores each attribute whose value is non-empty
	 * and whose name statFromName maps to a nonzero id.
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
			// Empty values are skipped as well as null, so an attribute such as assists-total=""
			// is never passed to setStat.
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
	 * Reads the inherited mStatsLUT, creating an empty one if none exists; null or unlisted names
	 * give 0, which setStats skips.
	 */
	private static int statFromName(String statName)
	{
		if (statName == null)
			return 0;
		
		if (mStatsLUT == null)
			mStatsLUT = new HashMap<String, Integer>();
		
		return mStatsLUT.containsKey(statName) ? mStatsLUT.get(statName).intValue(): 0; 
	}

}
