/*
 * Base for sport-specific players. The parse methods copy SAX attributes into string properties.
 * Status, stats, event actions and stat groups are built on demand. Stats are kept both in a map
 * by id and in a list in first-set order. Subclasses supply the position, and may override rating
 * and career parsing and action sorting.
 */
package com.calvetro.mpp.data.sports;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public abstract class Player extends Participant {
	
	// Player attributes
	public static final String player_icon_url = "player-icon-url"; 
	public static final String full_name = "full";
	public static final String first = "first";
	public static final String last = "last";
	public static final String position_regular = "position-regular";
	public static final String uniform_number = "uniform-number";
	public static final String nationality = "nationality";
	public static final String weight = "weight";
	public static final String height = "height";
	public static final String dob = "date-of-birth";
	public static final String status = "status";
	    
	// Player Status Types
	public static final String starter = "starter";
	public static final String bench = "bench";
	public static final String injured = "injured";
	public static final String reserve = "reserve";
	public static final String suspended = "suspended";
	public static final String unsigned = "unsigned";
	public static final String exempt = "exempt";
	    
	// Player status codes
	public static final int STATUS_STARTER = 1;
	public static final int STATUS_BENCH = 2;
	public static final int STATUS_INJURED = 3;
	public static final int STATUS_RESERVE = 4;
	public static final int STATUS_SUSPENDED = 5;
	public static final int STATUS_UNSIGNED = 6;
	public static final int STATUS_EXEMPT = 7;

	// can be lazy loaded
	protected static HashMap<String, Integer> mStatsLUT = null;
	
	// Rating data (can be lazy loaded for each Player)
	protected SportsRating mRating = null;
	
	// CareerPhase data (can be lazy loaded for each Player)
	protected SportsCareerPhase mCareerPhase = null;
	    
	// whether event_actions are sorted
	protected boolean mEventsSorted = false;

	/**
	 * 0 means unresolved. An empty or unrecognised status string leaves it at 0, so
	 * getPlayerStatus re-checks on every call.
	 */
	protected int mPlayerStatus = 0;
	
	// SportsActions (can be lazy loaded for each Player)
	protected ArrayList<SportsAction> event_actions = null;
	    
	// Player position from roster (can be lazy loaded for each Player)
	protected ArrayList<SportsPosition> positions = null;
	    
	// Player stats (can be lazy loaded for each Player)
	protected HashMap<Integer, SportsStat> mStatsMap = null;
	protected ArrayList<SportsStat> mStatsList = null;
	    
	// Player stats grouped by interval (can be lazy loaded for each Player)
	protected ArrayList<StatGroup> mStatGroups = null;
		    
	// alpha sort is based on last name
	public class StatGroup {
		public int key = 0;
		public ArrayList<SportsStat> stats = new ArrayList<SportsStat>();
			
		public String getPlayerName() {
			// If first and last are both empty, "first last" trims to empty and the full name is
			// used instead. When the full name splits into exactly two words, they are stored as
			// first and last for later calls. "Ana Silva" stores "Ana" and "Silva"; "Mary Ann Lee"
			// splits into three parts, so nothing is stored.
			String name = getFirstName() + " " + getLastName();
			if (name.trim().length() == 0) {
				// parse from full name
				name = getFullName();
				if (name.length() > 0) {
					// roughly accurate since we are already guessing
					String[] parts = name.split(" ");
					if (parts.length == 2) {
						setProperty(first, parts[0]);
						setProperty(last, parts[1]);
					}
				}
			}
			return name;
		}
		
		public String getAlphaSort() {
			return getLastName();
		}
	}

	public Player() {
		super();
		mRating = null;
		mCareerPhase = null;
		mEventsSorted = false;	
		mPlayerStatus = 0;	
		event_actions = null;
		positions = null;
		mStatsMap = null;
	    mStatsList = null;
	    mStatGroups = null;		
	}
	
	public Player(Attributes atts) {
		super(atts);
		mRating = null;
		mCareerPhase = null;
		mEventsSorted = false;	
		mPlayerStatus = 0;	
		event_actions = null;
		positions = null;
		mStatsMap = null;
	    mStatsList = null;
	    mStatGroups = null;
	}
	
	/**
	 * The base version keeps insertion order and only sets the flag. An override that reorders
	 * event_actions must also set mEventsSorted, or sorting reruns on every getEventAction.
	 */
	protected void SortActions() {
		mEventsSorted = true;
	}
	
	@Override
	public String getIconUrl() {
		return getPropertyValue(player_icon_url);
	}
	
	public abstract int getPlayerPosition();

	public String getFullName() {
		return getPropertyValue(full_name);
	}
	
	public String getFirstName() {
		return getPropertyValue(first);
	}
	
	public String getLastName() {
		return getPropertyValue(last);
	}
	
	public String getPositionDesc(Context context, int index) {		// Sport-specific, override if needed
		return "";
	}
	
	public String getPositionAbbr(Context context, int index) {  	// Sport-specific, override if needed
		return "";
	}
	
	/**
	 * The status property is mapped to a STATUS_ code on first success and cached; for example,
	 * "injured" becomes 3.
	 */
	public int getPlayerStatus() {
		if (mPlayerStatus == 0) {
			String str = getPropertyValue(status);
			if (!str.equals(""))
			{
				if (str.equals(starter))
					mPlayerStatus = STATUS_STARTER;
				else if (str.equals(bench))
					mPlayerStatus = STATUS_BENCH;
				else if (str.equals(injured))
					mPlayerStatus = STATUS_INJURED;
				else if (str.equals(reserve))
					mPlayerStatus = STATUS_RESERVE;
				else if (str.equals(suspended))
					mPlayerStatus = STATUS_SUSPENDED;
				else if (str.equals(unsigned))
					mPlayerStatus = STATUS_UNSIGNED;
				else if (str.equals(exempt))
					mPlayerStatus = STATUS_EXEMPT;
			}
		}
		return mPlayerStatus;
	}
	
	public void parseMetadata(Attributes atts) {
		// Missing attributes come back null from getValue and are passed to setProperty unchanged.
		setProperty(position_regular, atts.getValue(position_regular));
		setProperty(status, atts.getValue(status));
		setProperty(uniform_number, atts.getValue(uniform_number));
		setProperty(nationality, atts.getValue(nationality));
		setProperty(weight, atts.getValue(weight));
		setProperty(height, atts.getValue(height));
	    setProperty(dob, atts.getValue(dob));
	}
		
	public void parseName(Attributes atts) {
		setProperty(full_name, atts.getValue(full_name));
		setProperty(first, atts.getValue(first));
		setProperty(last, atts.getValue(last));
	}

	// Overrides will allow different rating categories to be parsed
	public void parseRating(Attributes atts) {
		// Default behavior uses only the 'Overall Rating'
		mRating = new SportsRating(atts);
	}
	
	// Overrides will allow different career phase categories to be parsed
	public void parseCareerPhase(Attributes atts) {
		// Default behavior does not parse career phase information
	}

	public SportsRating getRating() {
		return mRating;
	}

	public SportsCareerPhase getCareerPhase() {
		return mCareerPhase;
	}
	
	public void addEventAction(SportsAction action) {
		if (event_actions == null)
			event_actions = new ArrayList<SportsAction>();
		event_actions.add(action);
		// Clearing the flag makes the next getEventAction sort again, including the new action.
		mEventsSorted = false;
	}
	
	public int getEventActionsCount() {
		return event_actions != null ? event_actions.size() : 0;
	}
	
	/**
	 * Returns null when no actions exist. position is not range-checked, so an index outside the
	 * list throws IndexOutOfBoundsException.
	 */
	public SportsAction getEventAction(int position) {
		SportsAction action = null;
		if (event_actions != null) {
			if (mEventsSorted == false)
				SortActions();
			action = event_actions.get(position);
		}
		return action;
	}
	
	public String getStat(int stat) {
		SportsStat playerstat = null;
		if (mStatsMap != null && mStatsMap.containsKey(stat)) {
			playerstat = mStatsMap.get(stat);
		}
		
		// An unset stat id yields "".
		return playerstat != null ? playerstat.value : "";
	}
	
	public void setStat(int s, String value) {
		// The map and list are created together and receive each new id together, so they stay in
		// step. A repeated id updates the same object in place, keeping its list position.
		if (mStatsMap == null) {
			mStatsMap = new HashMap<Integer, SportsStat>();
			mStatsList = new ArrayList<SportsStat>();
		}
		
		SportsStat stat;
		if (!mStatsMap.containsKey(s)) {
			stat = new SportsStat();
			stat.key = s;
			mStatsMap.put(s, stat);
			mStatsList.add(stat);
		}
		else {
			stat = mStatsMap.get(s);
		}
		
		// value must be non-null. The literal "NaN" is stored as "0".
		if (value.equals("NaN"))
			value = "0";
		stat.value = value;
	}
	
	public int getStatGroupCount() {
		return mStatGroups != null ? mStatGroups.size() : 0;
	}
	
	public StatGroup getStatGroup(int index) {
		// Returns null for an out-of-range index or when no groups exist.
		if (mStatGroups != null && index >= 0 && index < mStatGroups.size())
			return mStatGroups.get(index);
		return null;
	}
	
	protected StatGroup getStatGroupInternal(int group) {
		StatGroup sgroup = null;	
		
		// initialize data structure if this is the first call
		if (mStatGroups == null)
			mStatGroups = new ArrayList<StatGroup>();
		
		// check for previously generated group
		for (int i = 0; i < mStatGroups.size(); i++) {
			sgroup = mStatGroups.get(i);
			if (sgroup.key == group)
				return sgroup;
		}
		
		// No match found
		return null;
	}

	protected SportsStat getStatInternal(int stat) {
		SportsStat playerstat = null;
		if (mStatsMap != null && mStatsMap.containsKey(stat))
			playerstat = mStatsMap.get(stat);
		return playerstat;
	}
	
	/**
	 * Returns a new, unstored stat with the same key. For stat "3", sep "/" and alt "7", the value
	 * is "3/7"; with no alt stat it is "3/". mStatsMap must already exist.
	 */
	protected SportsStat createCombinedStat(SportsStat stat, int altStatId, String sep) {
		SportsStat altstat = new SportsStat();
		altstat.key = stat.key;
		altstat.value = stat.value + sep;
		if (mStatsMap.containsKey(altStatId)) {
			SportsStat substat = mStatsMap.get(altStatId);
			altstat.value += substat.value;
		}
		return altstat;
	}
}
