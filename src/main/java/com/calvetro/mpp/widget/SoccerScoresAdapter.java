/*
 * Registers a soccer content parser for the team, week and stage match groups each time an adapter
 * is built, and turns one soccer match into a score row. getView yields a row only for a
 * SoccerEvent with exactly two participants and returns null otherwise. The row gets both logos
 * and names, a group or round label, the short date, and a status label with matching time or
 * score text, both chosen by a single switch on the event status.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.Group;
import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerContentParser;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerTeam;
import com.calvetro.mpp.ironman.R;

/**
 * Scores adapter for soccer matches by team, week or stage (bucketed by month, day or round).
 * Each row shows the date, group or round, both teams with logos, and the score or kick-off time
 * with the match state.
 */
public class SoccerScoresAdapter extends SportsScoresAdapter
{
	/**
	 * Joins the home and away values in both the score and the shootout tally, so a 2 to 1 match
	 * reads "2 - 1".
	 */
	private static final String SEPARATOR = " - ";

	public SoccerScoresAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(bookmarkId, parent, noItemsStringId, nBucketType);
		// Each of the three group keys gets its own new SoccerContentParser instance.
		ContentParserFactory pf = ContentParserFactory.getInstance();
		pf.registerParser(Group.sports_soccer_matches_team, new SoccerContentParser());
		pf.registerParser(Group.sports_soccer_matches_week, new SoccerContentParser());
		pf.registerParser(Group.sports_soccer_matches_stage, new SoccerContentParser());
	}

	/**
	 * A soccer_score_item row for a two-team SoccerEvent; null otherwise, so the caller falls
	 * back to the headline view.
	 */
	public static View getView(Context context, Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		BaseItem nItem = (BaseItem) item;

		// A null parsed content also fails instanceof, so items not yet parsed return null here
		// too.
		if (!(nItem.getParsedContent() instanceof SoccerEvent))
			return null;
		SoccerEvent event = (SoccerEvent) nItem.getParsedContent();
		if (event.getParticipantCount() != 2)
			return null;

		View newView = scoresRow(context, convertView, R.layout.soccer_score_item);
		// The cast needs scoresRow to leave a ScoresViewHolder in the view's tag.
		ScoresViewHolder holder = (ScoresViewHolder) newView.getTag();

		// Position 0 is shown as home and 1 as away; the casts need both participants to be
		// SoccerTeam.
		SoccerTeam hTeam = (SoccerTeam) event.getParticipantByPosition(0);
		SoccerTeam aTeam = (SoccerTeam) event.getParticipantByPosition(1);

		setLogo(context, adapter, hTeam, holder.home_logo);
		setLogo(context, adapter, aTeam, holder.away_logo);
		holder.home_team.setText(hTeam.getFullName());
		holder.away_team.setText(aTeam.getFullName());

		// The round stands in when the match has no group.
		String group = event.getGroup();
		// getGroup must not return null here, since length() is called on it directly.
		if (group.length() == 0)
			group = event.getRound();
		holder.group.setText(group);
		holder.date.setText(event.getFormatedEventDateShort());

		String shootout = "";
		int hTeamPSO = hTeam.getShotsShootoutScoredInt();
		int aTeamPSO = aTeam.getShotsShootoutScoredInt();
		// The tally is shown only when either side has scored in a shootout: 4 and 3 adds a second
		// line "(4 - 3)", while 0 and 0 adds nothing.
		if (hTeamPSO > 0 || aTeamPSO > 0)
			shootout = "\n(" + hTeamPSO + SEPARATOR + aTeamPSO + ")";
		String score = hTeam.getScore() + SEPARATOR + aTeam.getScore();

		String matchInfo = "";
		String time = "";
		// Pre-event rows show the start time, running and half-time rows show the score, finished
		// and shootout rows add the tally, and delayed, postponed, cancelled or suspended rows
		// repeat the label in both fields. An unlisted status leaves both fields empty.
		switch (event.getEventStatus())
		{
			case SportsEvent.STATUS_PRE_EVENT:
				matchInfo = context.getString(R.string.soccer_prematch);
				time = event.getStartTime();
				break;
			case SportsEvent.STATUS_MID_EVENT:
				matchInfo = event.getMinutesElapsed();
				time = score;
				break;
			case SportsEvent.STATUS_POST_EVENT:
				matchInfo = context.getString(R.string.soccer_played);
				time = score + shootout;
				break;
			case SportsEvent.STATUS_INTERMISSION:
				matchInfo = context.getString(R.string.halftime);
				time = score;
				break;
			case SportsEvent.STATUS_SHOOTOUT:
				matchInfo = context.getString(R.string.penalty_shootout);
				time = score + shootout;
				break;
			case SportsEvent.STATUS_DELAYED:
				matchInfo = context.getString(R.string.soccer_delayed);
				time = matchInfo;
				break;
			case SportsEvent.STATUS_POSTPONED:
				matchInfo = context.getString(R.string.soccer_posponed);
				time = matchInfo;
				break;
			case SportsEvent.STATUS_CANCELLED:
			case SportsEvent.STATUS_SUSPENDED:
				matchInfo = context.getString(R.string.soccer_canceled);
				time = matchInfo;
				break;
			default:
				break;
		}
		// Both fields are set on every call, even when empty, so a reused row keeps no earlier
		// match's text.
		holder.match_info.setText(matchInfo);
		holder.time.setText(time);

		return newView;
	}
}
