/*
 * Models a hockey team and gathers its statistics from several element types into one map and an
 * insertion-ordered list. parseTeamStats or parseHockeyStats sets mCompetitionScope before
 * setStats runs, and that scope decides whether each attribute fills a stat's own value or its
 * opponent value. shotsOnGoal sums the three period shot stats.
 */
package com.calvetro.mpp.data.sports.hockey;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsTeamStat;
import com.calvetro.mpp.data.sports.Team;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class HockeyTeam extends Team
{
	public HockeyTeam()
	{
		super();
	}
	
	public HockeyTeam( Attributes atts )
	{
		super( atts );
	}

	public static final int STAT_powerplaygoals = 1;
	public static final int STAT_powerplays = 2;
	public static final int STAT_firstperiodshots = 3;
	public static final int STAT_secondperiodshots = 4;
	public static final int STAT_thirdperiodshots = 5;
	public static final int STAT_numberofpenalties = 6;

	private static final String competition_scope = "competition-scope";
	private static final String league = "league";
	private static final String team_opposing = "team-opposing";
	private static final int SCOPE_LEAGUE = 1;
	private static final int SCOPE_OPPOSING = 2;

	/**
	 * Persists between calls. It is 0 until a scope is set, then keeps the last scope chosen.
	 */
	private int mCompetitionScope = 0;

	@Override
	public int getParticipantType()
	{
		return 9;
	}

	@Override
	protected Player createPlayer()
	{
		return new HockeyPlayer();
	}

	public String shotsOnGoal()
	{
		// If Utils.ParseInteger reads the period values "12", "9" and "10" as decimals, the result
		// is "31".
		int shots = Utils.ParseInteger( this.getStat( STAT_firstperiodshots ) );
		shots += Utils.ParseInteger( this.getStat( STAT_secondperiodshots ) );
		shots += Utils.ParseInteger( this.getStat( STAT_thirdperiodshots ) );

		return Integer.toString( shots );
	}

	public void parseTeamStats( Attributes atts )
	{
		// Team stats elements always fill the team's own value, whatever scope came before.
		mCompetitionScope = SCOPE_LEAGUE;
		setStats( atts );
	}

	public void parseHockeyStats( Attributes atts )
	{
		String value = atts.getValue( competition_scope );
		// A missing or unrecognized competition-scope keeps the previous scope, so a scope set by
		// an earlier element carries over to this one.
		if ( value != null )
		{
			if ( value.equals( league ) )
				mCompetitionScope = SCOPE_LEAGUE;
			else if ( value.equals( team_opposing ) )
				mCompetitionScope = SCOPE_OPPOSING;
		}
		setStats( atts );
	}

	
	public SportsTeamStat getTeamStat(int statKey) {
		SportsTeamStat hstat = null;
		if (mStatsList != null) {
			// Indexes the list by position, which follows the order in which setStats first added
			// each stat, rather than looking up the map by stat code.
			hstat = mStatsList.get(statKey);
		}
		
		return hstat;
	}

	private SportsTeamStat createCombinedStat(SportsTeamStat stat, int altStatKey, String ratioStivToKey)
	{
		SportsTeamStat hstat = new SportsTeamStat();
		hstat.key = stat.key;
		SportsTeamStat substat = null;
		hstat.value = stat.value + ratioStivToKey;
		hstat.opponentvalue = stat.opponentvalue + ratioStivToKey;
		// Needs setStats to have run first so that mStatsMap exists. With value "3", separator "/"
		// and alternate "5" the result is "3/5". If the alternate stat is absent, the result is
		// "3/".
		if (mStatsMap.containsKey(altStatKey)) {
			substat = mStatsMap.get(altStatKey);
			hstat.value += substat.value;
			hstat.opponentvalue += substat.opponentvalue;
		}
		return hstat;
	}
	
	private static int statFromName( String name )
	{
		if ( name == null )
			return 0;

		if ( mStatsLUT == null )
		{
			mStatsLUT = new HashMap<String, Integer>();
		}

		return ( mStatsLUT.containsKey( name ) ) ? mStatsLUT.get( name ) : 0;
	}

	public static String getStatDesc( int statKey )
	{
		if ( mStatsDescLUT == null )
		{
			mStatsDescLUT = new HashMap<Integer, String>();
		}
		return ( mStatsDescLUT.containsKey( statKey ) ) ? mStatsDescLUT.get( statKey ) : "";
	}

	
	private void setStats(Attributes atts) {
		if (mStatsMap == null) {
			mStatsMap = new HashMap<Integer, SportsTeamStat>();
			mStatsList = new ArrayList<SportsTeamStat>();
		}

		String value = null;
		String key = null;
		int stat_i;
		int n = atts.getLength();
		SportsTeamStat stat = null;
		for (int i = 0; i < n; ++i) {
			value = atts.getValue(i);
			if (value != null) {
				key = atts.getLocalName(i);
				stat_i = statFromName(key);
				if (stat_i != 0) {
					if (mStatsMap.containsKey(stat_i) == false) {
						stat = new SportsTeamStat();
						stat.key = stat_i;
						mStatsMap.put(stat_i, stat);
						mStatsList.add(stat);
					} else {
						stat = mStatsMap.get(stat_i);
					}
					// While the scope is still 0, no case matches, so the entry is created but
					// neither value is set.
					switch (mCompetitionScope) {
					case SCOPE_LEAGUE:
						stat.value = value;
						break;
					case SCOPE_OPPOSING:
						stat.opponentvalue = value;
						break;
					}
				}
			}
		}
	}

}
