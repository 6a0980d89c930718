package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.ContentParserFactory;
import com.calvetro.mpp.data.Group;
import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.data.sports.football.FootballContentParser;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

/**
 * Scores adapter for the weekly football games. Each row shows the date and week, both teams with
 * logos, the score (or kick-off time) and the game state.
 */
public class FootballScoresAdapter extends SportsScoresAdapter
{
	private static final String SEPARATOR = " - ";

	public FootballScoresAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(bookmarkId, parent, noItemsStringId, nBucketType);
		// Each construction registers a new FootballContentParser for the football stage group;
		// getView below draws only items whose parsed content is a FootballEvent.
		ContentParserFactory.getInstance().registerParser(Group.sports_football_matches_stage, new FootballContentParser());
	}

	/**
	 * A football_score_item row for a two-team FootballEvent; null otherwise, so the caller falls
	 * back to the headline view.
	 */
	public static View getView(Context context, Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		// Any non-BaseItem here throws ClassCastException.
		BaseItem nItem = (BaseItem) item;

		if (!(nItem.getParsedContent() instanceof FootballEvent))
			return null;
		FootballEvent event = (FootballEvent) nItem.getParsedContent();
		// Exactly two participants, because positions 0 and 1 are read below as home and away.
		if (event.getParticipantCount() != 2)
			return null;

		View newView = scoresRow(context, convertView, R.layout.football_score_item);
		ScoresViewHolder holder = (ScoresViewHolder) newView.getTag();

		FootballTeam hTeam = (FootballTeam) event.getParticipantByPosition(0);
		FootballTeam aTeam = (FootballTeam) event.getParticipantByPosition(1);

		setLogo(context, adapter, hTeam, holder.home_logo);
		setLogo(context, adapter, aTeam, holder.away_logo);
		holder.home_team.setText(hTeam.getFullName());
		holder.away_team.setText(aTeam.getFullName());

		holder.date.setText(event.getFormatedEventDateShort());
		String week = event.getWeek();
		// getWeek() must not be null. An empty week hides the group line, and the explicit GONE
		// clears a reused row that showed one.
		if (week.length() > 0)
		{
			holder.group.setText(context.getString(R.string.sports_week) + " " + week);
			holder.group.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.group.setVisibility(View.GONE);
		}

		// time: kick-off time before the game, the score once it has started; match_info: the
		// game state (TV channel before kick-off).
		// The row shows the away team on the left, so its score comes first.
		String score = aTeam.getScore() + SEPARATOR + hTeam.getScore();
		// Statuses that only describe the game (postponed, cancelled and the like) leave time
		// empty, so only match_info shows.
		String time = "";
		String matchInfo = "";
		switch (event.getEventStatus())
		{
			case SportsEvent.STATUS_PRE_EVENT:
				time = event.getStartTime();
				matchInfo = event.getTVChannel();
				break;
			case SportsEvent.STATUS_MID_EVENT:
				time = score;
				// Period text depends on the event style, followed by the clock, as in the short
				// period plus " " plus the remaining time.
				matchInfo = Utils.formatPeriodShort(context, event.getPeriod(), event.getEventStyle()) + " " + event.getTimeRemaining();
				break;
			case SportsEvent.STATUS_INTERMISSION:
				time = score;
				matchInfo = context.getString(R.string.halftime);
				break;
			case SportsEvent.STATUS_POST_EVENT:
				time = score;
				matchInfo = context.getString(R.string.sports_final);
				// More sub-scores than regulation periods (4 quarters, or 2 halves for event
				// style 1) means overtime was played.
				int regulation = (event.getEventStyle() == SportsEvent.EVENT_HALFPERIODS) ? 2 : 4;
				// For example, quarters and a home team with 5 sub-scores: 5 > 4, so match_info
				// becomes the final text plus "/" and the overtime text.
				if (hTeam.getSubScoreCount() > regulation || aTeam.getSubScoreCount() > regulation)
					matchInfo += "/" + context.getString(R.string.sports_ot);
				break;
			case SportsEvent.STATUS_POSTPONED:
				matchInfo = context.getString(R.string.sports_posponed);
				break;
			case SportsEvent.STATUS_RESCHEDULED:
				matchInfo = context.getString(R.string.sports_rescheduled);
				break;
			case SportsEvent.STATUS_CANCELLED:
				matchInfo = context.getString(R.string.sports_canceled);
				break;
			case SportsEvent.STATUS_DELAYED:
				matchInfo = context.getString(R.string.sports_delayed);
				break;
			case SportsEvent.STATUS_SUSPENDED:
				matchInfo = context.getString(R.string.sports_suspended);
				break;
			// An unknown status leaves both fields empty.
			default:
				break;
		}
		// Both fields are set on every call, even to "", since convertView may still hold an
		// earlier row's text.
		holder.time.setText(time);
		holder.match_info.setText(matchInfo);

		return newView;
	}
}
