/*
 * Turns SAX attribute sets for one football player into stats, stat groups, depth-chart positions,
 * a career phase and a rating, and maps position names to ids and localized labels. The passing,
 * rushing, defensive, fumbles, sacks and special-teams parse methods first merge every recognised,
 * non-empty attribute into the inherited mStatsMap through setStats and statFromName. They then
 * call processStats, which rebuilds one or more display groups in mStatGroups from fixed, ordered
 * lists of stat ids. Field-goal attributes take a separate path that builds one "made/attempts"
 * stat per distance band and appends it to its group. Reads go through getStat and
 * getStatInternal, which fold passing attempts into the completions entry, while the player's own
 * position id is resolved lazily and cached in mPlayerPosition.
 */
package com.calvetro.mpp.data.sports.football;

import android.content.Context;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsCareerPhase;
import com.calvetro.mpp.data.sports.SportsPosition;
import com.calvetro.mpp.data.sports.SportsStat;
import com.calvetro.mpp.ironman.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * The POSITION_ and STAT_ int constants are the ids used by this class and its callers; the
 * matching private strings are the names found in the feed, linked to the ids by
 * getPlayerPosition(String) and statFromName.
 */
public class FootballPlayer extends Player {

	/**
	 * A passer-rating value exactly equal to this string makes processStats abandon the passing
	 * group; the comparison is exact, so "0" or "0.00" do not match it.
	 */
	private static final String EMPTY_RATING = "0.0";
	
	// Positions
	public static final int POSITION_wide_receiver = 1;
	public static final int POSITION_wide_receiver_flanker = 2;
	public static final int POSITION_left_tackle_offensive = 3;
	public static final int POSITION_guard_left = 4;
	public static final int POSITION_guard = 5;
	public static final int POSITION_center = 6;
	public static final int POSITION_guard_right = 7;
	public static final int POSITION_right_tackle_offensive = 8;
	public static final int POSITION_tackle_offensive = 9;
	public static final int POSITION_tight_end = 10;
	public static final int POSITION_wide_receiver_splitend = 11;
	public static final int POSITION_quarterback = 12;
	public static final int POSITION_fullback = 13;
	public static final int POSITION_running_back = 14;
	public static final int POSITION_defensive_end = 15;
	public static final int POSITION_left_defensive_end = 16;
	public static final int POSITION_nose_tackle = 17;
	public static final int POSITION_left_tackle_defensive = 18;
	public static final int POSITION_right_tackle_defensive = 19;
	public static final int POSITION_right_defensive_end = 20;
	public static final int POSITION_tackle_defensive = 21;
	public static final int POSITION_defensive_back = 22;
	public static final int POSITION_linebacker = 23;
	public static final int POSITION_linebacker_outside = 24;
	public static final int POSITION_left_linebacker_outside = 25;
	public static final int POSITION_left_linebacker_inside = 26;
	public static final int POSITION_linebacker_middle = 27;
	/**
	 * No position constant takes the value 28, so neither getPlayerPosition nor getPositionDesc
	 * ever deals with it.
	 */
	public static final int POSITION_linebacker_inside = 29;
	public static final int POSITION_right_linebacker_inside = 30;
	public static final int POSITION_right_linebacker_outside = 31;
	public static final int POSITION_left_cornerback = 32;
	public static final int POSITION_safety_strong = 33;
	public static final int POSITION_safety_free = 34;
	public static final int POSITION_safety = 35;
	public static final int POSITION_right_cornerback = 36;
	public static final int POSITION_cornerback = 37;
	public static final int POSITION_kicker = 38;
	public static final int POSITION_punter = 39;
	public static final int POSITION_kick_returner = 40;
	public static final int POSITION_punt_returner = 41;
	public static final int POSITION_holder = 42;
	public static final int POSITION_long_snapper = 43;

	/**
	 * Position names as they appear in the feed; getPlayerPosition(String) compares against them
	 * with exact, case-sensitive equals, so "Center" or a value with spaces resolves to 0.
	 */
	private static final String wide_receiver = "wide-receiver";
	private static final String wide_receiver_flanker = "wide-receiver-flanker";
	private static final String left_tackle_offensive = "left-tackle-offensive";
	private static final String guard_left = "guard-left";
	private static final String guard = "guard";
	private static final String center = "center";
	private static final String guard_right = "guard-right";
	private static final String right_tackle_offensive = "right-tackle-offensive";
	private static final String tackle_offensive = "tackle-offensive";
	private static final String tight_end = "tight-end";
	private static final String wide_receiver_splitend = "wide-receiver-splitend";
	private static final String quarterback = "quarterback";
	private static final String fullback = "fullback";
	private static final String running_back = "running-back";
	private static final String defensive_end = "defensive-end";
	private static final String left_defensive_end = "left-defensive-end";
	private static final String nose_tackle = "nose-tackle";
	private static final String left_tackle_defensive = "left-tackle-defensive";
	private static final String right_tackle_defensive = "right-tackle-defensive";
	private static final String right_defensive_end = "right-defensive-end";
	private static final String tackle_defensive = "tackle-defensive";
	private static final String defensive_back = "defensive-back";
	private static final String linebacker = "linebacker";
	private static final String linebacker_outside = "linebacker-outside";
	/**
	 * offense, defense and special_teams are public and are not position names: getPositionSource
	 * compares a depth-chart entry's source against them.
	 */
	public static final String offense = "offense";
	private static final String left_linebacker_outside = "left-linebacker-outside";
	private static final String left_linebacker_inside = "left-linebacker-inside";
	private static final String right_linebacker_outside = "right-linebacker-outside";
	private static final String right_linebacker_inside = "right-linebacker-inside";
	private static final String left_cornerback = "left-cornerback";
	private static final String safety_strong = "safety-strong";
	private static final String safety_free = "safety-free";
	private static final String safety = "safety";
	private static final String right_cornerback = "right-cornerback";
	private static final String cornerback = "cornerback";
	private static final String kicker = "kicker";
	private static final String punter = "punter";
	private static final String kick_returner = "kick-returner";
	private static final String punt_returner = "punt-returner";
	private static final String holder = "holder";
	private static final String long_snapper = "long-snapper";
	public static final String defense = "defense";
	public static final String special_teams = "special-teams";
	private static final String linebacker_middle = "linebacker-middle";
	private static final String linebacker_inside = "linebacker-inside";
		
	
	/**
	 * Cached result of getPlayerPosition(); 0 doubles as "not yet resolved", so a player whose
	 * position is missing or unrecognised is looked up again on every call.
	 */
	protected int mPlayerPosition = 0;
	
	/**
	 * Stat ids are the keys of mStatsMap and the values returned by statFromName; no constant here
	 * takes the ids 28, 29 or 47 to 49.
	 */
	public static final int STAT_passes_completions = 1;
	public static final int STAT_passes_attempts = 2;
	public static final int STAT_passes_yards_gross = 3;
	public static final int STAT_passes_interceptions = 4;
	public static final int STAT_passes_touchdowns = 5;
	public static final int STAT_passer_rating = 6;
	
	public static final int STAT_receptions_total = 7;
	public static final int STAT_receptions_yards = 8;
	public static final int STAT_receptions_average_yards = 9;
	public static final int STAT_receptions_touchdowns = 10;
	public static final int STAT_receptions_longest = 11;
	
	public static final int STAT_rushes_attempts = 12;
	public static final int STAT_rushes_yards = 13;
	public static final int STAT_rushes_average_yards_per = 14;
	public static final int STAT_rushes_touchdowns = 15;
	public static final int STAT_rushes_longest = 16;
	
	public static final int STAT_tackles_total = 17;
	public static final int STAT_tackles_assists = 18;
	public static final int STAT_tackles_solo = 19;
	
	public static final int STAT_interceptions_total = 20;
	public static final int STAT_interceptions_average = 21;
	public static final int STAT_interceptions_longest = 22;
	public static final int STAT_interceptions_touchdown = 23;
	public static final int STAT_sacks_total = 24;
	public static final int STAT_fumbles_forced_defense = 25;
	
	/**
	 * These two ids are filled only when minimum-distance or maximum-distance attributes pass
	 * through setStats; parseFieldgoalStats reads minimum-distance straight from the attributes
	 * instead.
	 */
	public static final int STAT_fg_minimum_distance = 26;
	public static final int STAT_fg_maximum_distance = 27;
	
	public static final int STAT_punts_total = 30;
	public static final int STAT_punts_average = 31;
	public static final int STAT_touchbacks_total = 32;
	public static final int STAT_punts_inside_20 = 33;
	public static final int STAT_punts_longest = 34;
	public static final int STAT_punts_blocked = 35;
	
	public static final int STAT_returns_punt_total = 36;
	public static final int STAT_returns_punt_average = 37;
	public static final int STAT_returns_punt_longest = 38;
	public static final int STAT_returns_punt_touchdown = 39;
	public static final int STAT_fair_catches = 40;
	
	public static final int STAT_returns_kickoff_total = 41;
	public static final int STAT_returns_kickoff_yards = 42;
	public static final int STAT_returns_kickoff_average = 43;
	public static final int STAT_returns_kickoff_longest = 44;
	public static final int STAT_returns_kickoff_touchdown = 45;
	
	public static final int STAT_sacks_against_total = 46;
	
	/**
	 * The distance-band ids have no entry in the name lookup; they are created only by
	 * parseFieldgoalStats, chosen from the minimum-distance attribute.
	 */
	public static final int STAT_fg_1_19 = 50;
	public static final int STAT_fg_20_29 = 51;
	public static final int STAT_fg_30_39 = 52;
	public static final int STAT_fg_40_49 = 53;
	public static final int STAT_fg_50_plus = 54;
	
	public static final int STAT_interceptions_yards = 55;
	
	public static final int STAT_place_holder_stat = 9999;
	
	/**
	 * Group ids stored as StatGroup.key in mStatGroups; each parse method below fills one or more
	 * of them, and no constant takes the value 4.
	 */
	public static final int STATGROUP_PASSING = 1;
	public static final int STATGROUP_RUSHING = 2;
	public static final int STATGROUP_RECEIVING = 3;
	public static final int STATGROUP_DEFENSIVE = 5;
	public static final int STATGROUP_FIELDGOAL = 6;
	public static final int STATGROUP_PUNTING = 7;
	public static final int STATGROUP_PUNTRETURN = 8;
	public static final int STATGROUP_KICKRETURN = 9;
	public static final int STATGROUP_INTERCEPTIONS = 10;
	
	
	private static final String passes_completions = "passes-completions";
	private static final String passes_attempts = "passes-attempts";
	private static final String passes_yards_gross = "passes-yards-gross";
	private static final String passes_interceptions = "passes-interceptions";
	private static final String passes_touchdowns = "passes-touchdowns";
	private static final String passer_rating = "passer-rating";
	private static final String receptions_total = "receptions-total";
	private static final String receptions_yards = "receptions-yards";
	private static final String receptions_average_yards = "receptions-average-yards";
	private static final String receptions_touchdowns = "receptions-touchdowns";
	private static final String receptions_longest = "receptions-longest";
	private static final String rushes_attempts = "rushes-attempts";
	private static final String rushes_yards = "rushes-yards";
	/**
	 * The feed name starts with "rushing-" rather than "rushes-", so only that exact spelling is
	 * picked up as the rushing average.
	 */
	private static final String rushes_average_yards_per = "rushing-average-yards-per";
	private static final String rushes_touchdowns = "rushes-touchdowns";
	private static final String rushes_longest = "rushes-longest";
	private static final String tackles_total = "tackles-total";
	private static final String tackles_assists = "tackles-assists";
	private static final String tackles_solo = "tackles-solo";
	private static final String interceptions_total = "interceptions-total";
	private static final String interceptions_average = "interceptions-average";
	private static final String interceptions_longest = "interceptions-longest";
	private static final String interceptions_touchdown = "interceptions-touchdown";
	private static final String sacks_total = "sacks-total";
	private static final String fumbles_forced_defense = "fumbles-forced-defense";
	
	private static final String fg_minimum_distance = "minimum-distance";
	private static final String fg_maximum_distance = "maximum-distance";
	
	private static final String punts_total = "punts-total";
	private static final String punts_average = "punts-average";
	private static final String touchbacks_total = "touchbacks-total";
	private static final String punts_inside_20 = "punts-inside-20";
	private static final String punts_longest = "punts-longest";
	private static final String punts_blocked = "punts-blocked";
	
	private static final String returns_punt_total = "returns-punt-total";
	private static final String returns_punt_average = "returns-punt-average";
	private static final String returns_punt_longest = "returns-punt-longest";
	private static final String returns_punt_touchdown = "returns-punt-touchdown";
	private static final String fair_catches = "fair-catches";
	
	private static final String returns_kickoff_total = "returns-kickoff-total";
	private static final String returns_kickoff_yards = "returns-kickoff-yards";
	private static final String returns_kickoff_average = "returns-kickoff-average";
	private static final String returns_kickoff_longest = "returns-kickoff-longest";
	private static final String returns_kickoff_touchdown = "returns-kickoff-touchdown";
	
	private static final String sacks_against_total = "sacks-against-total";
	
	/**
	 * The made and attempts names are not in the name lookup, so setStats ignores them;
	 * parseFieldgoalStats reads them by name.
	 */
	private static final String fg_made = "made";
	private static final String fg_attempts = "attempts";

	private static final String interceptions_yards = "interceptions-yards";
	private static final String place_holder_stat = "place-holder-stat";
	
	public FootballPlayer()
	{}
	
	public FootballPlayer(Attributes atts)
	{
		super(atts);
	}

	/**
	 * Merges the attributes into the stat map, then rebuilds both the passing and the receiving
	 * groups from the whole map, so receiving values merged by an earlier call still count here.
	 * The id order in each array is the order the stats take in the group. Completions come back
	 * from getStatInternal already combined with attempts, which is why attempts has no slot of
	 * its own.
	 */
	public void parsePassingStats(Attributes atts)
	{
		// set all the stats to our stats map
		setStats(atts);
		
		// pull out the stats that we're interested in and set them in the
		// class stat group map.
		int[] stat_ids = new int[] { STAT_passes_completions, STAT_passes_yards_gross, STAT_passes_touchdowns, STAT_passes_interceptions, STAT_passer_rating };
		// If the passer rating is exactly "0.0", processStats returns before touching the passing
		// group, but the receiving call below still runs.
		processStats(STATGROUP_PASSING, stat_ids);
		
		stat_ids = new int[] { STAT_receptions_total, STAT_receptions_yards, STAT_receptions_average_yards, STAT_receptions_longest, STAT_receptions_touchdowns };
		// A receptions total of "0" likewise leaves the receiving group as it was before this
		// call.
		processStats(STATGROUP_RECEIVING, stat_ids);
	}
	
	/**
	 * Rushing needs an attempts stat: if STAT_rushes_attempts is absent from the map, processStats
	 * leaves the rushing group unchanged even when yards or touchdowns are present.
	 */
	public void parseRushingStats(Attributes atts)
	{
		// set all the stats to our stats map
		setStats(atts);
		
		// pull out the stats that we're interested in and set them in the
		// class stat group map.
		int[] stat_ids = new int[] { STAT_rushes_attempts, STAT_rushes_yards, STAT_rushes_average_yards_per, STAT_rushes_longest, STAT_rushes_touchdowns };
		processStats(STATGROUP_RUSHING, stat_ids);
	}
	
	/**
	 * Builds the defensive and the interceptions groups from the same merged map; a tackles total
	 * of "0" skips only the defensive group, because each group is a separate processStats call.
	 */
	public void parseDefensiveStats(Attributes atts)
	{
		// set all the stats to our stats map
		setStats(atts);
		
		// pull out the stats that we're interested in and set them in the
		// class stat group map.
		int[] stat_ids = new int[] { STAT_tackles_total, STAT_tackles_solo, STAT_tackles_assists, STAT_sacks_total, STAT_fumbles_forced_defense };
		processStats(STATGROUP_DEFENSIVE, stat_ids);
		
		stat_ids = new int[] { STAT_interceptions_total, STAT_interceptions_yards, STAT_interceptions_average, STAT_interceptions_longest, STAT_interceptions_touchdown };
		processStats(STATGROUP_INTERCEPTIONS, stat_ids);
	}
	
	/**
	 * Fumbles and sacks attributes feed the same five defensive ids, so whichever of
	 * parseDefensiveStats, parseFumblesStats or parseSacksStats runs last rebuilds the defensive
	 * group from everything merged so far.
	 */
	public void parseFumblesStats(Attributes atts)
	{
		// set all the stats to our stats map
		setStats(atts);
		
		// pull out the stats that we're interested in and set them in the
		// class stat group map.
		int[] stat_ids = new int[] { STAT_tackles_total, STAT_tackles_solo, STAT_tackles_assists, STAT_sacks_total, STAT_fumbles_forced_defense };
		processStats(STATGROUP_DEFENSIVE, stat_ids);
	}
	
	/**
	 * Same defensive rebuild as parseFumblesStats; only the attributes merged beforehand differ.
	 */
	public void parseSacksStats(Attributes atts)
	{
		// set all the stats to our stats map
		setStats(atts);
		
		// pull out the stats that we're interested in and set them in the
		// class stat group map.
		int[] stat_ids = new int[] { STAT_tackles_total, STAT_tackles_solo, STAT_tackles_assists, STAT_sacks_total, STAT_fumbles_forced_defense };
		processStats(STATGROUP_DEFENSIVE, stat_ids);
	}
	
	/**
	 * One merge produces three groups: punting, punt returns and kick returns. Each is replaced
	 * only if at least one of its five ids is in the map, and the ids that are missing become
	 * placeholder stats in that group. STAT_punts_blocked is merged into the map but has no slot
	 * in the punting group.
	 */
	public void parseSpecialTeamsStats(Attributes atts)
	{
		// set all the stats to our stats map
		setStats(atts);
		
		// pull out the stats that we're interested in and set them in the
		// class stat group map.
		int[] stat_ids = new int[] { STAT_punts_total, STAT_punts_average, STAT_touchbacks_total, STAT_punts_inside_20, STAT_punts_longest };
		processStats(STATGROUP_PUNTING, stat_ids);
		
		stat_ids = new int[] { STAT_returns_punt_total, STAT_fair_catches, STAT_returns_punt_average, STAT_returns_punt_longest, STAT_returns_punt_touchdown };
		processStats(STATGROUP_PUNTRETURN, stat_ids);
		
		stat_ids = new int[] { STAT_returns_kickoff_total, STAT_returns_kickoff_yards, STAT_returns_kickoff_average, STAT_returns_kickoff_longest, STAT_returns_kickoff_touchdown };
		processStats(STATGROUP_KICKRETURN, stat_ids);
	}
	
	/**
	 * Builds one combined stat per distance band instead of going through setStats. Both made and
	 * attempts must be non-empty, and minimum-distance must be exactly "1", "20", "30", "40" or
	 * "50"; anything else, including a missing distance, drops the element. For example made="3",
	 * attempts="4" and minimum-distance="20" give STAT_fg_20_29 with the value "3/4".
	 */
	public void parseFieldgoalStats(Attributes atts)
	{
		String value = atts.getValue(fg_made);
		String value_attempts = atts.getValue(fg_attempts);
		
		if (value != null && value.length() > 0 && value_attempts != null && value_attempts.length() > 0)
		{
			// determine what fg distance we're dealing with
			String distance = atts.getValue(fg_minimum_distance);
			
			
			SportsStat stat;
			// The band is chosen from the lower bound only; maximum-distance is not consulted
			// here.
			if (distance != null && distance.equals("1"))
			{
				stat = new SportsStat();
				stat.key = STAT_fg_1_19;
				stat.value = value +"/" + value_attempts;
			}
			else if (distance != null && distance.equals("20"))
			{
				stat = new SportsStat();
				stat.key = STAT_fg_20_29;
				stat.value = value +"/" + value_attempts;
			}
			else if (distance != null && distance.equals("30"))
			{
				stat = new SportsStat();
				stat.key = STAT_fg_30_39;
				stat.value = value +"/" + value_attempts;
			}
			else if (distance != null && distance.equals("40"))
			{
				stat = new SportsStat();
				stat.key = STAT_fg_40_49;
				stat.value = value +"/" + value_attempts;
			}
			else if (distance != null && distance.equals("50"))
			{
				stat = new SportsStat();
				stat.key = STAT_fg_50_plus;
				stat.value = value +"/" + value_attempts;
			}
			else
			{
				// Unrecognised distance: nothing is stored and no group is touched.
				return;
			}
			
			// have our stat, so add to map and to group
			if (stat != null)
			{
				// The map and the list are created together, as in setStats, so the list exists
				// whenever the map does.
				if (mStatsMap == null)
				{
					mStatsMap = new HashMap<Integer, SportsStat> ();
					mStatsList = new ArrayList<SportsStat> ();
				}
				// put replaces any earlier stat for the same band in the map, while the list keeps
				// every stat added to it.
				mStatsMap.put(stat.key, stat);
				mStatsList.add(stat);
				
				// now add to the fieldgoal stat group
				StatGroup sgroup = getStatGroupInternal(STATGROUP_FIELDGOAL);
				// Unlike processStats, which clears and refills a group, field-goal stats are
				// appended one band at a time, so the group order follows the order in which the
				// elements arrive.
				if (sgroup == null)
				{
					sgroup = new StatGroup();
					sgroup.key = STATGROUP_FIELDGOAL;
					mStatGroups.add(sgroup);
				}
				// the stat is added to the end
				sgroup.stats.add(stat);
			}
		}
	}
	
	/**
	 * Appends one depth-chart entry per call with no removal or deduplication; the append order is
	 * the index order used by getDepthPosition.
	 */
	public void parseDepthChartPosition(Attributes atts)
	{
		if (positions == null)
		{
			positions = new ArrayList<SportsPosition> ();
		}
				
		positions.add(new SportsPosition(atts));
	}
	
	@Override
	public void parseCareerPhase(Attributes atts)
	{
		// Replaces any career phase parsed earlier.
		mCareerPhase = new SportsCareerPhase(atts);
	}
	
	/**
	 * Returns 0 for every id; the switch has no football-specific cases.
	 */
	public int getStatClassification(int id)
	{
		switch (id)
		{
		default: 
			return 0;
		}
	}
	
	@Override
	public void parseRating(Attributes atts)
	{
		// Always stores a FootballRating, which the three leader checks below depend on.
		mRating = new FootballRating(atts);
	}
	
	public boolean isPassingLeader()
	{
		// instanceof is false when mRating is null, so a player whose rating was never parsed is
		// not reported as a leader; the same holds for the rushing and receiving checks.
		if (mRating instanceof FootballRating)
		{
			return ((FootballRating)mRating).isPassingLeader();
		}
		return false;
	}
	
	public boolean isRushingLeader()
	{
		if (mRating instanceof FootballRating)
		{
			return ((FootballRating)mRating).isRushingLeader();
		}
		return false;
	}
	
	public boolean isReceivingLeader()
	{
		if (mRating instanceof FootballRating)
		{
			return ((FootballRating)mRating).isReceivingLeader();
		}
		return false;
	}
	
	/**
	 * Looks up the localized name for a POSITION_ id in the context's string resources. Any id
	 * without a case, including 0 for an unresolved position, leaves id at 0 and yields the empty
	 * string without touching the resources.
	 */
	@Override
	public String getPositionDesc(Context context, int position_id)
	{
		String value = "";
		
		int id = 0;
		
		switch (position_id)
		{
		case POSITION_wide_receiver:
			id = R.string.wide_receiver;
			break;
		case POSITION_wide_receiver_flanker:
			id = R.string.wide_receiver_flanker;
			break;
		case POSITION_left_tackle_offensive:
			id = R.string.left_tackle_offensive;
			break;
		case POSITION_guard_left:
			id = R.string.guard_left;
			break;
		case POSITION_guard:
			id = R.string.guard;
			break;
		case POSITION_center:
			id = R.string.center;
			break;
		case POSITION_guard_right:
			id = R.string.guard_right;
			break;
		case POSITION_right_tackle_offensive:
			id = R.string.right_tackle_offensive;
			break;
		case POSITION_tackle_offensive:
			id = R.string.tackle_offensive;
			break;
		case POSITION_tight_end:
			id = R.string.tight_end;
			break;
		case POSITION_wide_receiver_splitend:
			id = R.string.wide_receiver_splitend;
			break;
		case POSITION_quarterback:
			id = R.string.quarterback;
			break;
		case POSITION_fullback:
			id = R.string.fullback;
			break;
		case POSITION_running_back:
			id = R.string.running_back;
			break;
		case POSITION_defensive_end:
			id = R.string.defensive_end;
			break;
		case POSITION_left_defensive_end:
			id = R.string.left_defensive_end;
			break;
		case POSITION_nose_tackle:
			id = R.string.nose_tackle;
			break;
		case POSITION_left_tackle_defensive:
			id = R.string.left_tackle_defensive;
			break;
		case POSITION_right_tackle_defensive:
			id = R.string.right_tackle_defensive;
			break;
		case POSITION_right_defensive_end:
			id = R.string.right_defensive_end;
			break;
		case POSITION_tackle_defensive:
			id = R.string.tackle_defensive;
			break;
		case POSITION_defensive_back:
			id = R.string.defensive_back;
			break;
		case POSITION_linebacker:
			id = R.string.linebacker;
			break;
		case POSITION_linebacker_outside:
			id = R.string.linebacker_outside;
			break;
		case POSITION_left_linebacker_outside:
			id = R.string.left_linebacker_outside;
			break;
		case POSITION_left_linebacker_inside:
			id = R.string.left_linebacker_inside;
			break;
		case POSITION_linebacker_middle:
			id = R.string.linebacker_middle;
			break;
		case POSITION_linebacker_inside:
			id = R.string.linebacker_inside;
			break;
		case POSITION_right_linebacker_inside:
			id = R.string.right_linebacker_inside;
			break;
		case POSITION_right_linebacker_outside:
			id = R.string.right_linebacker_outside;
			break;
		case POSITION_left_cornerback:
			id = R.string.left_cornerback;
			break;
		case POSITION_safety_strong:
			id = R.string.safety_strong;
			break;
		case POSITION_safety_free:
			id = R.string.safety_free;
			break;
		case POSITION_safety:
			id = R.string.safety;
			break;
		case POSITION_right_cornerback:
			id = R.string.right_cornerback;
			break;
		case POSITION_cornerback:
			id = R.string.cornerback;
			break;
		case POSITION_kicker:
			id = R.string.kicker;
			break;
		case POSITION_punter:
			id = R.string.punter;
			break;
		case POSITION_kick_returner:
			id = R.string.kick_returner;
			break;
		case POSITION_punt_returner:
			id = R.string.punt_returner;
			break;
		case POSITION_holder:
			id = R.string.holder;
			break;
		case POSITION_long_snapper:
			id = R.string.long_snapper;
			break;
		}
		
		// Android resource ids are nonzero, so 0 works as the "no match" marker.
		if (id != 0)
		{
			value = context.getResources().getString(id);
		}
		
		return value;	
	}
	
	/**
	 * Football positions have no abbreviations here; every id gives the empty string.
	 */
	@Override
	public String getPositionAbbr(Context context, int id)
	{
		return "";
	}
	
	/**
	 * Every football player reports the same participant type, 4.
	 */
	@Override
	public int getParticipantType()
	{
		return 4;
	}

	/**
	 * Resolves the "position-regular" property to a POSITION_ id on first use and caches it; for
	 * example a value of "tight-end" gives 10, which is then kept in mPlayerPosition.
	 */
	@Override
	public int getPlayerPosition()
	{
		if (mPlayerPosition == 0)
		{
			String value = getPropertyValue("position-regular");
			mPlayerPosition = getPlayerPosition(value);
		}
		
		return mPlayerPosition;
	}
	
	/**
	 * Resolves a depth-chart entry's position name through the same string mapping; a null entry
	 * gives 0.
	 */
	public static int getPlayerPosition(SportsPosition position)
	{
		if (position != null)
		{
			String value = position.getPosition();
			return getPlayerPosition(value);
		}
		
		return 0;
	}
	
	/**
	 * Maps a feed position name to its POSITION_ id by exact string comparison; null, empty or
	 * unknown names give 0, the same value used for "no position". For example "linebacker-middle"
	 * returns 27. Each name matches at most one branch, so the branch order does not affect the
	 * result.
	 */
	private static int getPlayerPosition(String value)
	{
		if (value == null)
		{
			return 0;
		}
		
		if (value.equals("")) {
			return 0;
		} else if (value.equals(center)) {
			return POSITION_center;
		} else if (value.equals(guard)) {
			return POSITION_guard;
		} else if (value.equals(tackle_offensive)) {
			return POSITION_tackle_offensive;
		} else if (value.equals(tight_end)) {
			return POSITION_tight_end;
		} else if (value.equals(wide_receiver)) {
			return POSITION_wide_receiver;
		} else if (value.equals(fullback)) {
			return POSITION_fullback;
		} else if (value.equals(running_back)) {
			return POSITION_running_back;
		} else if (value.equals(quarterback)) {
			return POSITION_quarterback;
		} else if (value.equals(defensive_end)) {
			return POSITION_defensive_end;
		} else if (value.equals(tackle_defensive)) {
			return POSITION_tackle_defensive;
		} else if (value.equals(nose_tackle)) {
			return POSITION_nose_tackle;
		} else if (value.equals(linebacker_outside)) {
			return POSITION_linebacker_outside;
		} else if (value.equals(linebacker_middle)) {
			return POSITION_linebacker_middle;
		} else if (value.equals(linebacker_inside)) {
			return POSITION_linebacker_inside;
		} else if (value.equals(cornerback)) {
			return POSITION_cornerback;
		} else if (value.equals(safety_free)) {
			return POSITION_safety_free;
		} else if (value.equals(safety_strong)) {
			return POSITION_safety_strong;
		} else if (value.equals(kicker)) {
			return POSITION_kicker;
		} else if (value.equals(punter)) {
			return POSITION_punter;
		} else if (value.equals(long_snapper)) {
			return POSITION_long_snapper;
		} else if (value.equals(defensive_back)) {
			return POSITION_defensive_back;
		} else if (value.equals(safety)) {
			return POSITION_safety;
		} else if (value.equals(linebacker)) {
			return POSITION_linebacker;
		} else if (value.equals(punt_returner)) {
			return POSITION_punt_returner;
		} else if (value.equals(kick_returner)) {
			return POSITION_kick_returner;
		} else if (value.equals(holder)) {
			return POSITION_holder;
		} else if (value.equals(wide_receiver_splitend)) {
			return POSITION_wide_receiver_splitend;
		} else if (value.equals(left_tackle_offensive)) {
			return POSITION_left_tackle_offensive;
		} else if (value.equals(right_tackle_offensive)) {
			return POSITION_right_tackle_offensive;
		} else if (value.equals(guard_left)) {
			return POSITION_guard_left;
		} else if (value.equals(guard_right)) {
			return POSITION_guard_right;
		} else if (value.equals(wide_receiver_flanker)) {
			return POSITION_wide_receiver_flanker;
		} else if (value.equals(left_defensive_end)) {
			return POSITION_left_defensive_end;
		} else if (value.equals(right_defensive_end)) {
			return POSITION_right_defensive_end;
		} else if (value.equals(left_linebacker_outside)) {
			return POSITION_left_linebacker_outside;
		} else if (value.equals(left_linebacker_inside)) {
			return POSITION_left_linebacker_inside;
		} else if (value.equals(right_linebacker_outside)) {
			return POSITION_right_linebacker_outside;
		} else if (value.equals(right_linebacker_inside)) {
			return POSITION_right_linebacker_inside;
		} else if (value.equals(left_cornerback)) {
			return POSITION_left_cornerback;
		} else if (value.equals(right_cornerback)) {
			return POSITION_right_cornerback;
		} else if (value.equals(left_tackle_defensive)) {
			return POSITION_left_tackle_defensive;
		} else if (value.equals(right_tackle_defensive)) {
			return POSITION_right_tackle_defensive;
		}
		
		return 0;
	}
	
	/**
	 * Classifies a depth-chart entry by its source: "defense" gives 1, "special-teams" gives 2,
	 * and "offense", any other value or a null entry gives 0, so offense cannot be told apart from
	 * an unknown source.
	 */
	public static int getPositionSource(SportsPosition position)
	{
		int source = 0;
		if (position != null)
		{
			String value = position.getSource();
			if (value.equals(defense))
			{
				source = 1;
			}
			else if (value.equals(offense))
			{
				source = 0;
			}
			else if (value.equals(special_teams))
			{
				source = 2;
			}
		}
		
		return source;
	}
	
	/**
	 * Number of parsed depth-chart entries, 0 when none have been parsed.
	 */
	public int getDepthPositionCount()
	{
		if (positions != null)
		{
			return positions.size();
		}
		return 0;
	}
	/**
	 * Returns null for an out-of-range index or when no depth chart has been parsed, so callers
	 * can loop from 0 up to getDepthPositionCount without extra checks.
	 */
	public SportsPosition getDepthPosition(int idx)
	{
		if (positions != null && idx >= 0 && idx < positions.size())
		{
			return positions.get(idx);
		}
		return null;
	}
	
	/**
	 * Returns the display string for a stat id, or "" when it is absent. Completions are returned
	 * combined with attempts through createCombinedStat with "/" as separator, and attempts on its
	 * own always gives "" so the value is not shown twice.
	 */
	@Override
	public String getStat(int id)
	{
		SportsStat stat = null;
		
		if (mStatsMap != null && mStatsMap.containsKey(id))
		{
			stat = mStatsMap.get(id);
			// The map is keyed by the stat id, so stat.key matches id here.
			switch (stat.key)
			{
			case STAT_passes_completions:
				// combine completions / attempts
				stat = createCombinedStat(stat, STAT_passes_attempts, "/");
				break;
			case STAT_passes_attempts:
				// do nothing as it shows up in the completions
				stat = null;
				break;
			}
		}
		return stat != null ? stat.value : "";
	}
	
	/**
	 * Object form of getStat, used by processStats. For any id other than completions the returned
	 * SportsStat is the instance held in mStatsMap, so changes made to it, such as the
	 * passer-rating truncation, stay in the map. Completions come back as the result of
	 * createCombinedStat and attempts as null.
	 */
	@Override
	protected SportsStat getStatInternal(int id)
	{
		SportsStat stat = null;
		
		if (mStatsMap != null && mStatsMap.containsKey(id))
		{
			stat = mStatsMap.get(id);
			switch (stat.key)
			{
			case STAT_passes_completions:
				{
					// combine completions / attempts
					SportsStat attempts_stat = createCombinedStat(stat, STAT_passes_attempts, "/");
					return attempts_stat;
				}
			case STAT_passes_attempts:
				// do nothing as it shows up in the completions
				stat = null;
				break;
			}
		}
		return stat;
	}
	
	// LUT for the stats
	private static int statFromName(String name)
	{
		// Translates an attribute's local name to a STAT_ id; 0 means the name is not a stat, and
		// setStats skips it.
		if (name == null)
		{
			return 0;
		}
		
		// The lookup table is built on the first call and reused afterwards. It holds only names
		// that setStats should accept, so field-goal made and attempts and the distance-band ids
		// are not in it.
		if (mStatsLUT == null)
		{
			mStatsLUT = new HashMap<String, Integer> ();
			
			mStatsLUT.put(place_holder_stat, STAT_place_holder_stat);
			
			mStatsLUT.put(passes_completions, STAT_passes_completions);
			mStatsLUT.put(passes_attempts, STAT_passes_attempts);
			mStatsLUT.put(passes_yards_gross, STAT_passes_yards_gross);
			mStatsLUT.put(passes_interceptions, STAT_passes_interceptions);
			mStatsLUT.put(passes_touchdowns, STAT_passes_touchdowns);
			mStatsLUT.put(passer_rating, STAT_passer_rating);
			
			mStatsLUT.put(receptions_total, STAT_receptions_total);
			mStatsLUT.put(receptions_yards, STAT_receptions_yards);
			mStatsLUT.put(receptions_average_yards, STAT_receptions_average_yards);
			mStatsLUT.put(receptions_touchdowns, STAT_receptions_touchdowns);
			mStatsLUT.put(receptions_longest, STAT_receptions_longest);
			
			mStatsLUT.put(rushes_attempts, STAT_rushes_attempts);
			mStatsLUT.put(rushes_yards, STAT_rushes_yards);
			mStatsLUT.put(rushes_average_yards_per, STAT_rushes_average_yards_per);
			mStatsLUT.put(rushes_touchdowns, STAT_rushes_touchdowns);
			mStatsLUT.put(rushes_longest, STAT_rushes_longest);
			
			mStatsLUT.put(tackles_total, STAT_tackles_total);
			mStatsLUT.put(tackles_assists, STAT_tackles_assists);
			mStatsLUT.put(tackles_solo, STAT_tackles_solo);
			
			mStatsLUT.put(interceptions_total, STAT_interceptions_total);
			mStatsLUT.put(interceptions_average, STAT_interceptions_average);
			mStatsLUT.put(interceptions_longest, STAT_interceptions_longest);
			mStatsLUT.put(interceptions_touchdown, STAT_interceptions_touchdown);
			mStatsLUT.put(interceptions_yards, STAT_interceptions_yards);
			
			mStatsLUT.put(fumbles_forced_defense, STAT_fumbles_forced_defense);
			mStatsLUT.put(fg_minimum_distance, STAT_fg_minimum_distance);
			mStatsLUT.put(fg_maximum_distance, STAT_fg_maximum_distance);
			mStatsLUT.put(punts_total, STAT_punts_total);
			mStatsLUT.put(punts_average, STAT_punts_average);
			mStatsLUT.put(touchbacks_total, STAT_touchbacks_total);
			mStatsLUT.put(punts_inside_20, STAT_punts_inside_20);
			mStatsLUT.put(punts_longest, STAT_punts_longest);
			mStatsLUT.put(punts_blocked, STAT_punts_blocked);
			
			mStatsLUT.put(returns_punt_total, STAT_returns_punt_total);
			mStatsLUT.put(returns_punt_average, STAT_returns_punt_average);
			mStatsLUT.put(returns_punt_longest, STAT_returns_punt_longest);
			mStatsLUT.put(returns_punt_touchdown, STAT_returns_punt_touchdown);
			mStatsLUT.put(fair_catches, STAT_fair_catches);
			
			mStatsLUT.put(returns_kickoff_total, STAT_returns_kickoff_total);
			mStatsLUT.put(returns_kickoff_yards, STAT_returns_kickoff_yards);
			mStatsLUT.put(returns_kickoff_average, STAT_returns_kickoff_average);
			mStatsLUT.put(returns_kickoff_longest, STAT_returns_kickoff_longest);
			mStatsLUT.put(returns_kickoff_touchdown, STAT_returns_kickoff_touchdown);
			
			mStatsLUT.put(sacks_against_total, STAT_sacks_against_total);
			
			mStatsLUT.put(sacks_total, STAT_sacks_total);
		}
		
		if (mStatsLUT.containsKey(name))
		{
			return mStatsLUT.get(name);
		}
		
		return 0;
	}
	
	/**
	 * Rebuilds one stat group from the ordered ids. Each id is fetched through getStatInternal; an
	 * absent id gets a placeholder SportsStat so the group keeps a fixed layout, but the group is
	 * written only if at least one real stat was found. Several conditions abandon the whole group
	 * and leave its earlier contents in place: a passer rating of "0.0", a tackles or receptions
	 * total of "0", an empty rushing-attempts value, or no rushing-attempts stat at all.
	 */
	private void processStats(int group_id, int[] stat_ids)
	{
		// With no stats merged yet there is nothing to group.
		if (mStatsMap != null)
		{
			ArrayList<SportsStat> stats = new ArrayList<SportsStat> ();
			
			boolean bExists = false;
			
			for (int stat_id : stat_ids)
			{
				SportsStat stat = getStatInternal(stat_id);
				if (stat != null)
				{
					if (stat.key == STAT_passer_rating) {
						if (stat.value.equals(EMPTY_RATING)) {
							return;
						} else {
							// Cut the rating down to 1 decimal place
							int decimal = stat.value.indexOf('.');
							// Truncates rather than rounds to one decimal: "97.456" has its point
							// at index 2, so substring(0, 4) gives "97.4". The change is made on
							// the object stored in mStatsMap.
							if (decimal != -1) {
								stat.value = stat.value.substring(0, decimal + 2);
							}
						}
					} else if ((stat.key == STAT_tackles_total && stat.value.equals("0")) ||
							(stat.key == STAT_receptions_total && stat.value.equals("0")) ||
							(stat.key == STAT_rushes_attempts && stat.value.equals(""))) {
						return;
					}
					
					// Set only for stats found in the map, never for placeholders.
					bExists = true;
				}
				else
				{
					if (stat_id == STAT_rushes_attempts)
					{
						// if stat doesn't exist, STAT_rushes_attempts is required for the statgroup
						return;
					}
					
					// Placeholder carrying only the id, so the slot keeps its position and every
					// group of this kind has the same length and order.
					stat = new SportsStat(stat_id);
				}
				stats.add(stat);
			}
			
			if (bExists)
			{
				StatGroup group = getStatGroupInternal(group_id);
				if (group == null)
				{
					group = new StatGroup();
					group.key = group_id;
					mStatGroups.add(group);
				}
				
				// Clearing before addAll makes each call replace the group rather than extend it,
				// so repeated parses do not duplicate entries.
				group.stats.clear();
				group.stats.addAll(stats);
			}
		}
	}
	
	/**
	 * Merges every attribute with a non-empty value and a known name into the stat map through
	 * setStat. Unknown names and empty values are skipped, so a blank attribute never reaches
	 * setStat.
	 */
	private void setStats(Attributes atts)
	{
		// Created together as a pair, matching parseFieldgoalStats, so later code can rely on the
		// list whenever the map exists.
		if (mStatsMap == null) {
			mStatsMap = new HashMap<Integer, SportsStat> ();
			mStatsList = new ArrayList<SportsStat> ();
		}
		
		// get all the stats and add to our "master list"
		int attsLength = atts.getLength();
		for (int i=0; i<attsLength; i++) {
			String value = atts.getValue(i);
			
			if (value != null && value.length() > 0)
			{
				// The local name is the key passed to statFromName, so it must match the feed
				// names listed above exactly.
				String name = atts.getLocalName(i);
				int key = statFromName(name);
				if (key != 0)
				{
					// if we have a valid stat
					setStat(key, value);
				}
			}
		}
	}
	
}
