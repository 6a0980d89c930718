/*
 * Holds one sports event parsed from SAX attributes, storing its metadata as string properties
 * through SportsObject and keeping lazily created lists of content codes, highlights, participants
 * and play actions. Date, time and status getters parse the stored strings on first use and cache
 * the result in fields, so later calls skip the parsing. Participants should be added before
 * actions, because addEventAction routes each new action to a matching team or player only when
 * the participant list already exists. isLive combines the cached status code with the start time
 * that getStartTime or eventHasStarted caches in lStartDate.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;

public class SportsEvent extends SportsObject {

	/**
	 * Return values of getEventStyle; zero also stands for any style string other than the two
	 * recognised ones.
	 */
	public static final int EVENT_UNKNOWNPERIODS = 0;
	public static final int EVENT_HALFPERIODS = 1;
	public static final int EVENT_QUARTERPERIODS = 2;

	/**
	 * Status codes start at 1 so that 0 in mEventStatus can mean the status has not been resolved
	 * yet.
	 */
	public static final int 	STATUS_PRE_EVENT = 1;
	public static final int 	STATUS_MID_EVENT = 2;
	public static final int 	STATUS_POST_EVENT = 3;
	public static final int 	STATUS_POSTPONED = 4;
	public static final int 	STATUS_RESCHEDULED = 5;
	public static final int 	STATUS_CANCELLED = 6;
	public static final int 	STATUS_DELAYED = 7;
	public static final int 	STATUS_INTERMISSION = 8;
	public static final int 	STATUS_SHOOTOUT = 9;
	public static final int 	STATUS_SUSPENDED = 10;
	
	public static final String end_date_time = "end-date-time";
	public static final String event_status = "event-status";
	public static final String event_style = "event-style";
	public static final String period_time_remaining = "period-time-remaining";
	public static final String period_value = "period-value";
	public static final String season_type = "season-type";
	public static final String season_key = "season-key";
	public static final String site_name = "site-name";
	public static final String series_index = "series-index";
	public static final String start_date_time = "start-date-time";
	public static final String half_periods = "half-periods";
	public static final String period_time_elapsed = "period-time-elapsed";
	public static final String quarter_periods = "quarter-periods";
	public static final String team_in_possession_idref = "team-in-possession-idref";
	public static final String schedule_of_team = "schedule-of-team";
	public static final String all_star_game = "all-star-game";
	public static final String post_season = "post-season";
	public static final String pre_season = "pre-season";
	public static final String exhibition = "exhibition";
	public static final String season_regular = "season-regular";
	public static final String video_ref = "video-ref";

	private static final String TBD = "TBD";

	private static final String pre_event = "pre-event";
	private static final String mid_event = "mid-event";
	private static final String post_event = "post-event";
	private static final String postponed = "postponed";
	private static final String rescheduled = "rescheduled";
	private static final String cancelled = "cancelled";
	private static final String canceled = "canceled";
	private static final String delayed = "delayed";
	private static final String intermission = "intermission";
	private static final String shootout = "penalty-shootout";
	private static final String suspended = "suspended";

	/**
	 * Cached result of getEventStatus; it stays 0 while the event-status property is empty or not
	 * one of the recognised strings, so such events are re-checked on every call.
	 */
	private int mEventStatus = 0;

	protected boolean 							mEventsSorted = false;
	protected ArrayList<SportsAction> 		event_actions = null;
	protected ArrayList<SportsHighlight> 	highlights = null;
	protected ArrayList<Participant> 			participants = null;
	protected ArrayList<SportsContentCode>	contentCodes = null;
	
	private String longdate = "";		// long text version of event date
	private String shortdate = "";		// short text version of event date
	private String starttime = "";		// time event will start
	/**
	 * Zero means the start time has not been parsed yet or is unknown; getStartTime and
	 * eventHasStarted both fill it in.
	 */
	private long lStartDate = 0L;		// time in milliseconds the event will start
	private String endtime = "";		// time event will end


	public SportsEvent () {
		// no attributes needed
	}

	public SportsEvent(Attributes atts) {
		super(atts);
	}

	protected void SortActions() {
		mEventsSorted = true;
	}

	/**
	 * setProperty ignores null values and removes a property on an empty value, so a missing
	 * attribute leaves any earlier value in place while an empty one clears it.
	 */
	public void parseMetadata(Attributes atts) {
		setProperty(start_date_time, atts.getValue(start_date_time));
		setProperty(end_date_time, atts.getValue(end_date_time));
		setProperty(season_key, atts.getValue(season_key));
		setProperty(season_type, atts.getValue(season_type));
		setProperty(event_status, atts.getValue(event_status));
		setProperty(site_name, atts.getValue(site_name));
		setProperty(series_index, atts.getValue(series_index));
		setProperty(event_style, atts.getValue(event_style));
	}

	public void parseSportsContentCode(Attributes atts) {
		if (contentCodes == null) {
			contentCodes = new ArrayList<>();
		}
		contentCodes.add(new SportsContentCode(atts));
	}


	/**
	 * The empty string marks the cache as unfilled, so if the formatter returns an empty string
	 * the date is parsed again on every call.
	 */
	public String getFormatedEventDateLong() {
		if (longdate.length() == 0) {
			String strDt = getStartDateTime();
			Date dt = Utils.ParseTimestamp(strDt);
			longdate = Utils.formatDateLong(Configuration.getApplicationContext(), dt, true);
		}
		return longdate;
	}

	public String getFormatedEventDateShort() {
		if (shortdate.length() == 0) {
			String strDt = getStartDateTime();
			Date dt = Utils.ParseTimestamp(strDt);
			shortdate = Utils.formatDateSeparator(Configuration.getApplicationContext(), dt);
		}
		return shortdate;
	}

	/***	General Event Values	*****************************************************************/
	public String getStartDateTime() {
		return getPropertyValue(start_date_time);
	}

	/**
	 * A start value of ten characters or fewer is shown as "TBD" and leaves lStartDate at 0; a
	 * longer value is parsed once, formatted, and its milliseconds are stored for eventHasStarted.
	 */
	public String getStartTime() {
		if (starttime.length() == 0) {
			String strDt = getStartDateTime();
			if (strDt.length() > 10) {
				Date dt = Utils.ParseTimestamp(strDt);
				starttime = Utils.formatTime(Configuration.getApplicationContext(), dt);
				lStartDate = dt.getTime();
			}
			else {
				starttime = TBD;
			}
		}
		return starttime;
	}

	/**
	 * Returns true only when a start time is known and the current clock is past it; a start value
	 * equal to "TBD" leaves lStartDate at 0, so the result is false.
	 */
	public boolean eventHasStarted () {
		if (lStartDate == 0L) {
			String strDt = getStartDateTime();
			if (!strDt.equals (TBD))
				lStartDate = Utils.ParseTimestamp(strDt).getTime();
		}
		return (lStartDate != 0L && new Date().getTime() > lStartDate);
	}
	
	public String getEndDateTime() {
		return getPropertyValue(end_date_time);
	}

	/**
	 * Unlike getStartTime this has no "TBD" branch, so the end value is passed straight to the
	 * timestamp parser.
	 */
	public String getEndTime() {
		if (endtime.length() == 0) {
			Date dt = Utils.ParseTimestamp(getEndDateTime());
			endtime = Utils.formatTime(Configuration.getApplicationContext(), dt);
		}
		return endtime;
	}

	/**
	 * Uses the first content code whose type is "video-ref"; an event without one gives an empty
	 * string.
	 */
	public String getTVChannel() {

		SportsContentCode scc = getContentCode(video_ref);
		if (scc != null) {
			return scc.getValue();
		}
		else {
			return "";
		}
	}

	public String getPeriod() {
		return getPropertyValue(period_value);
	}

	public String getTimeRemaining() {
		return getPropertyValue(period_time_remaining);
	}

	public String getSeasonKey() {
		return getPropertyValue(season_key);
	}

	public String getSeasonType() {
		return getPropertyValue(season_type);
	}

	public boolean isPreSeason() {
		return getSeasonType().equals(pre_season);
	}

	public boolean isRegularSeason() {
		return getSeasonType().equals(season_regular);
	}

	public boolean isPostSeason() {
		return getSeasonType().equals(post_season);
	}

	public boolean isAllStarGame() {
		return getSeasonType().equals(all_star_game);
	}

	public boolean isExhibition () {
		return getSeasonType().equals (exhibition);
	}
	/**
	 * Matches the event-status text against the known strings in turn; for example "canceled" and
	 * "cancelled" both give STATUS_CANCELLED (6), and the result is cached once it is non-zero.
	 */
	public int getEventStatus() {

		if (mEventStatus == 0) {
			String str = getPropertyValue(event_status);
			if (!str.equals("")) {
				if (str.equals(pre_event)) {
					mEventStatus = STATUS_PRE_EVENT;
				}
				else if (str.equals(mid_event)) {
					mEventStatus = STATUS_MID_EVENT;
				}
				else if (str.equals(post_event)) {
					mEventStatus = STATUS_POST_EVENT;
				}
				else if (str.equals(postponed)) {
					mEventStatus = STATUS_POSTPONED;
				}
				else if (str.equals(rescheduled)) {
					mEventStatus = STATUS_RESCHEDULED;
				}
				else if (str.equals(cancelled) || str.equals (canceled)) {	// both spellings are accepted
					mEventStatus = STATUS_CANCELLED;
				}
				else if (str.equals(delayed)) {
					mEventStatus = STATUS_DELAYED;
				}
				else if (str.equals(intermission)) {
					mEventStatus = STATUS_INTERMISSION;
				}
				else if (str.equals(shootout)) {
					mEventStatus = STATUS_SHOOTOUT;
				}
				else if (str.equals(suspended)) {
					mEventStatus = STATUS_SUSPENDED;
				}
			}
		}
		return mEventStatus;
	}

	public String getSiteName() {
		return getPropertyValue (site_name);
	}

	public String getSeriesIndex() {
		return getPropertyValue(series_index);
	}

	/**
	 * Both overloads create the highlight list on first use; this one copies the builder's current
	 * text.
	 */
	public void addHighlight(String classType, StringBuilder highlightText) {
		if (highlights == null) {
			highlights = new ArrayList<>();
		}
		highlights.add(new SportsHighlight(classType, highlightText.toString()));
	}

	public void addHighlight(String classType, String highlightText) {
		if (highlights == null) {
			highlights = new ArrayList<>();
		}
		highlights.add(new SportsHighlight(classType, highlightText));
	}

	public int getHighlightsCount() {
		return (highlights != null ? highlights.size() : 0);
	}

	/**
	 * Returns null only when no highlight was ever added; with a list present an out-of-range
	 * position throws from ArrayList.get.
	 */
	public SportsHighlight getHighlight(int position) {
		return (highlights != null ? highlights.get(position) : null);
	}

	/**
	 * Returns the first highlight whose class is a recap, or null if none matches or the list was
	 * never created.
	 */
	public SportsHighlight getRecap() {
		if (highlights != null) {
			for (SportsHighlight h : highlights) {
				if (h.isRecap()) {
					return h;
				}
			}
		}
		return null;
	}

	/**
	 * Same first-match search as getRecap, for preview highlights.
	 */
	public SportsHighlight getPreview() {
		if (highlights != null) {
			for (SportsHighlight h : highlights) {
				if (h.isPreview()) {
					return h;
				}
			}
		}
		return null;

	}
	/**
	 * Linear search returning the first code of the given type; the comparison calls getType on
	 * each stored code.
	 */
	public SportsContentCode getContentCode(String sType) {

		if (contentCodes != null) {
			for (SportsContentCode code : contentCodes) {
				if (code.getType().equals(sType)) {
					return code;
				}
			}
		}
		return null;
	}

	/**
	 * Maps the event-style text to one of the EVENT_ constants; an absent property reads as an
	 * empty string and falls through to EVENT_UNKNOWNPERIODS.
	 */
	public int getEventStyle() {

		String style = getPropertyValue(event_style);
		if (style != null) {
			if (style.equals(half_periods)) {
				return EVENT_HALFPERIODS;
			}
			else if (style.equals(quarter_periods)) {
				return EVENT_QUARTERPERIODS;
			}
		}
		return EVENT_UNKNOWNPERIODS;
	}

	/**
	 * Every non-null action is kept in the event's own list and marks the list unsorted; it is
	 * then also handed to at most one participant.
	 */
	public void addEventAction(SportsAction action) {

		if (action != null) {
			if (event_actions == null) {
				event_actions = new ArrayList<>();
			}
			event_actions.add(action);
			mEventsSorted = false;

			// Without participants there is nobody to route the action to, so it stays only in the
			// event list.
			if (participants == null) {
				return;
			}

			String playerId = action.getPlayerId();
			String teamId = action.getTeamId();

			for (Participant p : participants) {
				if (p instanceof Team) {
					Team t = (Team)p;
					// An action with no team id is given to the first team that has a player with
					// the action's player id.
					if (teamId.length() == 0)	{		// no teamId, find player
						Player ply = t.getPlayerById(playerId);
						if (ply != null) {
							ply.addEventAction(action);
							return;
						}
					}
					else {
						// An action with a team id goes to the team with that id; teams with other
						// ids are skipped and the search goes on.
						if (t.getID().equals(teamId)) {
							t.addEventAction(action);
							return;
						}
					}
				}
				else if (p instanceof Player) {
					// A participant that is a player directly is matched on the action's player
					// id, whatever the team id is.
					if (((Player)p).getID().equals(playerId)) {
						((Player)p).addEventAction(action);
						return;
					}
				}
			}
		}
	}

	public int getEventActionsCount() {

		return (event_actions != null ? event_actions.size() : 0);
	}

	/**
	 * Sorting is triggered lazily on read; addEventAction clears mEventsSorted so that reads after
	 * an add trigger it again.
	 */
	public SportsAction getEventAction(int position) {

		SportsAction action;

		if (event_actions != null) {
			if (!mEventsSorted) {
				SortActions();
			}
			action = event_actions.get(position);
		}
		else {
			action = null;
		}
		return action;
	}

	public void addParticipant(Participant participant) {

		if (participants == null) {
			participants = new ArrayList<>();
		}
		participants.add(participant);
	}

	public int getParticipantCount() {

		return (participants != null ? participants.size() : 0);
	}

	public Participant getParticipantByPosition(int position) {

		return (participants != null ? participants.get(position) : null);
	}

	/**
	 * Linear search by id; with duplicate ids the participant added first wins.
	 */
	public Participant getParticipantById(String id) {

		Participant p;

		if (participants != null) {
			int count = participants.size();
			for (int i=0; i<count; i++) {
				p = participants.get(i);
				if (p.getID().equals(id)) {
					return p;
				}
			}
		}
		return null;
	}

	public String getScheduleOfTeamId() {

		return getPropertyValue(schedule_of_team);
	}

	/**
	 * Looks up the participant named by team-in-possession-idref; the cast expects that
	 * participant to be a Team, and a missing id gives null.
	 */
	public Team getTeamInPossession() {

		return (Team)getParticipantById(getPropertyValue(team_in_possession_idref));
	}

	/**
	 * Mid-event, intermission and shootout always count as live; a pre-event status counts only
	 * once the start time has passed, and every other status, including an unresolved 0, is not
	 * live.
	 */
	public boolean isLive() {
		boolean bIsLive = false;

		int eventStatus = getEventStatus();
		switch (eventStatus) {
			case STATUS_MID_EVENT:
			case STATUS_INTERMISSION:
			case STATUS_SHOOTOUT:
				bIsLive = true;
				break;
			case STATUS_PRE_EVENT:
				bIsLive = eventHasStarted();
				break;
			default:
				break;
		}
		return bIsLive;
	}
}
