/*
 * Base class for a team participant, filled in from SAX attributes. Each parse method copies the
 * named attributes of one child element into the inherited property store, and repeated elements
 * (sub-scores, ranks, content codes) are appended to lists created on first use. Getters read
 * those properties back, several with fallbacks. Players are kept in a list that is unique by ID,
 * and team stats in a map by integer key plus a list in first-set order. Subclasses supply
 * createPlayer and the participant type.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.data.Configuration;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

//<TEAM id="TEAM-1817" alignment="away" display-name="USC">

public abstract class Team
	extends Participant
{
	/**
	 * Shared by every Team. It starts empty, so the first team constructed loads it from
	 * Configuration, and it stays fixed once non-empty.
	 */
	private static String display_name_config = "";
	private static final String mascot = "mascot";
	/**
	 * Used both as the city-name property key and as a display-name style value matched in
	 * getDisplayName.
	 */
	public static final String city = "city";

	public static final String alignment = "alignment";
	public static final String abbreviation = "abbreviation";
	public static final String full_name = "full";
	public static final String nickname = "nickname";
	public static final String events_all = "events-all";
	public static final String wins = "wins";
	public static final String losses = "losses";
	public static final String ties = "ties";
	public static final String win = "win";
	public static final String loss = "loss";
	public static final String tie = "tie";
	public static final String events_played = "events-played";
	public static final String standing_points = "standing-points";
	public static final String score = "score";
	public static final String event_outcome = "event-outcome";
	public static final String winning_percentage = "winning-percentage";

	public static final String events_away = "events-away";
	public static final String events_home = "events-home";
	public static final String away = "away";
	public static final String home = "home";

	public static final String conference = "conference";
	public static final String division = "division";
	public static final String league = "league";
	public static final String undecided  = "undecided";
	
	public static final String team_icon_url  = "team-icon-url";
	
	public static final int OUTCOME_WIN = 1;
	public static final int OUTCOME_LOSS = 2;
	public static final int OUTCOME_TIE = 3;
	public static final int OUTCOME_UNDECIDED = 4;
	
	private static final String ZERODOT = "0.";
	/**
	 * Cache for getEventOutcome: 0 means not yet resolved, otherwise one of the OUTCOME_
	 * constants.
	 */
	private int mEventOutcome = 0;
	
	protected ArrayList<Player> players = null;
	protected ArrayList<SportsSubScore> subScores = null;
	protected ArrayList<SportsContentCode> contentCodes = null;
	protected ArrayList<SportsOutcomeTotal> outcomeTotals = null;
	protected ArrayList<SportsRank> rankings = null;
	
	/**
	 * setStat creates mStatsMap and mStatsList together and puts the same SportsTeamStat objects
	 * in both, so an update through the map is also seen in the list.
	 */
	protected HashMap<Integer,SportsTeamStat> mStatsMap = null;
	protected ArrayList<SportsTeamStat> mStatsList = null;
	protected static HashMap<String, Integer> mStatsLUT = null;
	protected static HashMap<Integer, String> mStatsDescLUT = null;
	
	public Team() 
	{
		super();
		// The fallback "default" matches neither mascot nor city, so getDisplayName then prefers
		// the full name.
		if (display_name_config.length() == 0)
		{
			display_name_config = Configuration.getProperty("team-displayname-config");
			if (display_name_config.length() == 0)
				display_name_config = "default";
		}
	}
	public Team(Attributes atts)
	{
		super(atts);
		if (display_name_config.length() == 0)
		{
			display_name_config = Configuration.getProperty("team-displayname-config");
			if (display_name_config.length() == 0)
				display_name_config = "default";
		}
	}
	//<METADATA alignment="away">
	public void parseMetadata(Attributes atts)
	{
		setProperty(alignment,atts.getValue(alignment));
	}
	//<STATS score="0" event-outcome="win">
	public void parseStats(Attributes atts)
	{
		setProperty(score,atts.getValue(score));
		setProperty(event_outcome,atts.getValue(event_outcome));
	}
	//<SUB-SCORE score="0" period-value="1"/>
	public void parseSubScore(Attributes atts)
	{
		// parseSubScore and both addSubScore overloads append to this one list, so sub-scores keep
		// arrival order.
		if (subScores == null)
			subScores = new ArrayList<SportsSubScore>();
		subScores.add(new SportsSubScore(atts));
	}
	//<OUTCOME-TOTALS wins="0" losses="0" ties="0" events-played="0" standing-points="0" winning-percentage=".000"/>
	public void parseOutcomeTotals(Attributes atts)
	{
		setProperty(wins,atts.getValue(wins));
		setProperty(losses,atts.getValue(losses));
		setProperty(ties,atts.getValue(ties));
		setProperty(events_played,atts.getValue(events_played));
		setProperty(standing_points,atts.getValue(standing_points));
		setProperty(winning_percentage,atts.getValue(winning_percentage));
	}
	//<NAME full="USC" nickname="Trojans" abbreviation="USC"/>
	public void parseName(Attributes atts)
	{
		setProperty(full_name,atts.getValue(full_name));
		setProperty(nickname,atts.getValue(nickname));
		setProperty(abbreviation,atts.getValue(abbreviation));
	}
	//<RANK competition-scope="conference" division-name="Conference USA" standing-points="0" rank-value="1" playoff-likelihood="70"/>
	public void parseRank(Attributes atts)
	{
		if (rankings == null)
			rankings = new ArrayList<SportsRank>();
		rankings.add(new SportsRank(atts));
	}
	
	//<SPORTS-CONTENT-CODE code="TESTCODE" type="coach"/>
	public void parseSportsContentCode(Attributes atts)
	{
		if (contentCodes == null)
			contentCodes = new ArrayList<SportsContentCode>();
		contentCodes.add(new SportsContentCode(atts));
	}
	
	public String getIconUrl()
	{
		return getPropertyValue(team_icon_url);
	}
	
	/**
	 * Picks a name by the class-wide style. "mascot" tries nickname then full name, "city" tries
	 * city then full name, and any other value tries full name then nickname. If the result is
	 * still empty, the city name is the last fallback. Example: style "default", full "" and
	 * nickname "Trojans" gives "Trojans".
	 */
	public String getDisplayName()
	{
		String displayname;
		if (display_name_config.equals(mascot))		{
			displayname = getTeamName();
			if (displayname.length() == 0)
				displayname = getFullName();
		}
		else if (display_name_config.equals(city))		{
			displayname = getCityName();
			if (displayname.length() == 0)
				displayname = getFullName();
		}
		else		{
			displayname = getFullName();
			if (displayname.length() == 0)
				displayname = getTeamName();
		}
		if (displayname.length() == 0)
			displayname = getCityName();
		return displayname;
	}
	
	public String getFullName() { return getPropertyValue(full_name); }
	public String getCityName() { return getPropertyValue(city); }
	public String getTeamName() { return getPropertyValue(nickname); }
	/**
	 * Falls back to the full name when the abbreviation is empty: abbreviation "" with full "USC"
	 * returns "USC".
	 */
	public String getAbbreviatedName()
	{
		String name = getPropertyValue(abbreviation);
		if (name.length() == 0)
			name = getFullName();
		return name;
	}
	public String getWins() { return getPropertyValue(wins); }
	public String getLosses() { return getPropertyValue(losses); }
	public String getTies() { return getPropertyValue(ties); }
	/**
	 * Builds wins-losses and appends ties only when ties is non-empty and not "0". Wins 10, losses
	 * 2, ties 1 gives "10-2-1"; ties 0 gives "10-2".
	 */
	public String getRecord()
	{
		String rec = getWins() + "-" + getLosses();
		String ties = getTies();
		if (ties.length() > 0  &&  !ties.equals("0"))
			rec += "-" + ties;
		
		return rec;
	}

	/**
	 * A stored "0.750" is returned as ".750".
	 */
	public String getWinningPercentage() { return getPropertyValue(winning_percentage).replace(ZERODOT, "."); }
	public String getEventsPlayed() { return getPropertyValue(events_played); }
	public String getStandingPoints() { return getPropertyValue(standing_points); }
	public String getScore() { return getPropertyValue(score); }

	/**
	 * Parses event-outcome lazily. An empty value returns 0 without caching, and an unrecognised
	 * value leaves the cache at 0, so it is parsed again on the next call. Once win, loss, tie or
	 * undecided is cached, later parseStats calls do not change the result.
	 */
	public int getEventOutcome()
	{
		if (mEventOutcome == 0)
		{
			String str = getPropertyValue(Team.event_outcome);
			if (str.equals(""))
				return mEventOutcome;
			
			if (str.equals(Team.win))
				mEventOutcome = OUTCOME_WIN; 
			else if (str.equals(Team.loss))
				mEventOutcome = OUTCOME_LOSS; 
			else if (str.equals(Team.tie))
				mEventOutcome = OUTCOME_TIE; 
			else if (str.equals(Team.undecided))
				mEventOutcome = OUTCOME_UNDECIDED; 
		}
		return mEventOutcome;
	}
	
	/**
	 * Returns the first entry, in list order, whose alignment scope or competition scope equals
	 * scope. Returns null when none match or the list was never created.
	 */
	public SportsOutcomeTotal getOutcomeTotal(String scope)
	{
		if (outcomeTotals != null)
		{
			for (SportsOutcomeTotal outcome : outcomeTotals)
			{
				if (outcome.getAlignmentScope().equals(scope))
					return outcome;
				if (outcome.getCompetitionScope().equals(scope))
					return outcome;
			}
		}
		
		return null;
	}

	public SportsRank getRank(String scope)
	{
		if (rankings != null)
		{
			for (SportsRank rank : rankings)
			{
				if (rank.getCompetitionScope().equals(scope))
					return rank;
			}
		}
		return null;
	}
	
	public boolean isHomeTeam()	{ return getPropertyValue(alignment).equals(home); }
	public boolean isAwayTeam()	{ return getPropertyValue(alignment).equals(away); }
	
	public int getContentCodeCount() { return (contentCodes == null) ? 0 : contentCodes.size(); }
	/**
	 * Returns the first content code whose type equals sType, or null.
	 */
	public SportsContentCode getContentCode(String sType)
	{
		if (contentCodes != null)
		{
			for (SportsContentCode code : contentCodes)
			{
				if (code.getType().equals(sType))
					return code;
			}
		}
		return null;
	}
	
	public void addSubScore(String score)
	{
		if (subScores == null)
			subScores = new ArrayList<SportsSubScore>();
		subScores.add(new SportsSubScore(score));
	}
	public void addSubScore(String score, String period)
	{
		if (subScores == null)
			subScores = new ArrayList<SportsSubScore>();
		subScores.add(new SportsSubScore(score,period));
	}
	public int getSubScoreCount() { return (subScores == null) ? 0 : subScores.size(); }
	/**
	 * Returns null, rather than throwing, for a negative or too-large position or when no
	 * sub-scores exist.
	 */
	public SportsSubScore getSubScoreByPosition(int pos)
	{
		if ((subScores != null) && (pos >= 0 && pos < subScores.size()))
			return subScores.get(pos);
		return null;
	}
	/**
	 * Compares each stored period-value text with the decimal form of period, so period 2 finds
	 * "2" but not "02". The first match in list order wins.
	 */
	public SportsSubScore getSubScoreByPeriod(int period)
	{
		int cnt = getSubScoreCount();
		for (int i = 0; i < cnt; i++)
		{
			SportsSubScore subScore = getSubScoreByPosition(i); 
			if (subScore == null)
				continue;
			if (subScore.getPeriodValue().equals(String.valueOf(period)))
				return subScore;
		}
		return null;
	}
	
	public int getPlayersCount() { return (players == null) ? 0 : players.size(); }
	public Player getPlayerById(String id)
	{
		if (players != null)
		{
			for (Player player : players)
			{
				if (player.getID().equals(id))
					return player;
			}
		}
		return null;
	}
	public Player getPlayerByPosition(int pos)
	{
		if ((players != null) && (pos >= 0 && pos < players.size()))
			return players.get(pos);
		return null;
	}

	protected abstract Player createPlayer();
	
	/**
	 * Removes the entry found by getPlayerById. Unknown IDs are ignored.
	 */
	public void removePlayerById(String id)
	{
		Player player = getPlayerById(id);
		if (player != null)
			players.remove(player);
	}
	
	public void removeAllPlayers()
	{
		if (players != null)
			players.clear();
	}
	
	/**
	 * Null players are ignored, and a player whose ID is already present is not added, so the
	 * first player with a given ID is the one kept.
	 */
	public void addPlayer(Player player)
	{
		if (player == null)
			return;
		
		if (players == null)
			players = new ArrayList<Player>();
		if (getPlayerById(player.getID()) == null)
			players.add(player);
	}

	/**
	 * Hands the action to the player whose ID matches the action's player ID. If there is no such
	 * player, the action is dropped.
	 */
	public void addEventAction(SportsAction action) 
	{
		Player p = getPlayerById(action.getPlayerId());
		if (p != null)
			p.addEventAction(action);
	}

	public int getTeamStatsCount()
	{
		return (mStatsList != null ? mStatsList.size() : 0);
	}
	
	/**
	 * Returns the value set for this key, or an empty string when the key was never set.
	 */
	public String getStat(int stat)
	{
		SportsTeamStat teamstat = null;
		if (mStatsMap != null && mStatsMap.containsKey(stat))
			teamstat = mStatsMap.get(stat);
		return (teamstat != null ? teamstat.value : "");
	}
	
	/**
	 * The first set of a key creates its stat and records it in both the map and the list, so the
	 * list keeps first-set order. A repeat set only replaces the value in place.
	 */
	public void setStat(int s, String value)
	{
		SportsTeamStat stat;
		if (this.mStatsMap == null)
		{
			this.mStatsMap = new HashMap<Integer,SportsTeamStat>();
			this.mStatsList = new ArrayList<SportsTeamStat>();
		}
		if (!this.mStatsMap.containsKey(s))
		{
			stat = new SportsTeamStat();
			stat.key = s;
			this.mStatsMap.put(s, stat);
			this.mStatsList.add(stat);
		}
		else
			stat = this.mStatsMap.get(s);
		stat.value = value;
	}
}
