/*
 * Builds a read-only card for one player from a cached soccer match. onCreate resolves the match
 * from the bookmark and story extras, then reads the story's parsed SoccerEvent and searches
 * participant 0 and then participant 1 for PLAYER_ID. It fills the name, position, nationality,
 * team and logo views, and inflates one row per player event action. getActionIcon maps each
 * action's type and details to a small drawable, or to 0 for no icon. The OK button only finishes
 * the host activity.
 */
package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsAction;
import com.calvetro.mpp.data.sports.soccer.SoccerAction;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerPenalty;
import com.calvetro.mpp.data.sports.soccer.SoccerScore;
import com.calvetro.mpp.data.sports.soccer.SoccerScoreAttempt;
import com.calvetro.mpp.data.sports.soccer.SoccerTeam;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

/**
 * A soccer player's card from the match on screen (SoccerMatchView): name and shirt number,
 * position, nationality, team, then one row per match event of the player (icon, minute, event).
 * Extras: PLAYER_ID, STORY_ID and BOOKMARKID name the player, the match story and its folder.
 */
public class PlayerStats extends BaseActivityController {

	/**
	 * Finishes the hosting activity itself, not just this controller.
	 */
	View.OnClickListener mOnClickOk = new View.OnClickListener() {
		public void onClick(View v) {
			getActivity().finish();
		}
	};

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		findViewById(R.id.ok_btn).setOnClickListener(mOnClickOk);

		Intent intent = getIntent();
		String playerId = intent.getStringExtra("PLAYER_ID");
		// The bookmark id selects the folder and the story id selects the item inside it. The
		// parsed content is then cast to SoccerEvent, so the story must hold a soccer match.
		BaseItem story = ItemsDataCache.getInstance().getBookmarkItemById(intent.getStringExtra("BOOKMARKID"))
				.getItem(intent.getStringExtra("STORY_ID"));
		SoccerEvent event = (SoccerEvent) story.getParsedContent();

		// The player is looked up in the home team first, then the away team.
		SoccerTeam team = (SoccerTeam) event.getParticipantByPosition(0);
		Player player = team.getPlayerById(playerId);
		if (player == null) {
			// After this fallback, team is the team the player was found in, and it supplies the
			// team name and logo below.
			team = (SoccerTeam) event.getParticipantByPosition(1);
			player = team.getPlayerById(playerId);
		}

		// An empty number shows the full name alone; a number of "10" gives the full name followed
		// by two spaces and "#10".
		String number = player.getPropertyValue(Player.uniform_number);
		((TextView) findViewById(R.id.player_name_number)).setText(number.length() > 0 ? player.getFullName() + "  #" + number : player.getFullName());
		((TextView) findViewById(R.id.position)).setText(getContext().getString(R.string.position) + ": "
				+ player.getPositionDesc(getContext(), player.getPlayerPosition()));
		String nationality = player.getPropertyValue(Player.nationality);
		TextView tvNationality = (TextView) findViewById(R.id.nationality);
		// With an empty nationality the line is hidden rather than shown with a blank value.
		if (nationality.length() > 0)
			tvNationality.setText(getContext().getString(R.string.nationality) + ": " + nationality);
		else
			tvNationality.setVisibility(View.GONE);

		((TextView) findViewById(R.id.team_name)).setText(team.getFullName());
		ImageView logo = (ImageView) findViewById(R.id.team_logo);
		// The enclosure is read only when the team reports having a logo.
		Enclosure logoEnclosure = team.hasParticipantLogo() ? team.getParticipantLogoEnclosure() : null;
		Bitmap bitmap = null;
		if (logoEnclosure != null) {
			// The logo is requested as a square of 30 units, converted by Utils.getPixels.
			int pixels = Utils.getPixels(getContext(), 30);
			logoEnclosure.setImageSize(pixels, pixels);
			bitmap = logoEnclosure.getBitmap();
		}
		// The logo view is hidden both when there is no enclosure and when getBitmap returns null.
		if (bitmap != null)
			logo.setImageBitmap(bitmap);
		else
			logo.setVisibility(View.GONE);

		// The player's actions come latest minute first (SoccerPlayer sorts them).
		LinearLayout actions = (LinearLayout) findViewById(R.id.event_actions_layout);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		int count = player.getEventActionsCount();
		for (int i = 0; i < count; i++) {
			SportsAction action = player.getEventAction(i);
			// Inflating with attachToRoot false applies the parent's layout params; the row is
			// attached explicitly by addView below.
			View row = inflater.inflate(R.layout.playerstat_item, actions, false);
			int resID = getActionIcon(action);
			// A zero id leaves the row's icon exactly as the layout defines it.
			if (resID != 0)
				((ImageView) row.findViewById(R.id.icon)).setImageResource(resID);
			((TextView) row.findViewById(R.id.minutes)).setText(((SoccerAction) action).getMinutesElapsed());
			((TextView) row.findViewById(R.id.label)).setText(action.getActionDesc());
			actions.addView(row);
		}
	}

	/**
	 * The small icon SoccerMatchView gives the action in its line-up; 0 for none.
	 */
	private static int getActionIcon(SportsAction action) {
		switch (action.getActionType()) {
			case SportsAction.ACTION_SOCCER_SUBSTITUTION_IN:
				return R.drawable.sub_in_sm;
			case SportsAction.ACTION_SOCCER_SUBSTITUTION_OUT:
				return R.drawable.sub_out_sm;
			case SportsAction.ACTION_SOCCER_SCORE:
				// Attempt type 1 gives goal_sm, 3 gives own_goal_sm, and 2 or 4 give penalty_sm;
				// any other type gives no icon.
				int type = ((SoccerScore) action).getScoreAttemptType();
				if (type == 1)
					return R.drawable.goal_sm;
				if (type == 3)
					return R.drawable.own_goal_sm;
				return type == 2 || type == 4 ? R.drawable.penalty_sm : 0;
			case SportsAction.ACTION_SOCCER_SCORE_ATTEMPT:
				// Only a result of 1 gets the missed-penalty icon.
				return ((SoccerScoreAttempt) action).getScoreAttemptResult() == 1 ? R.drawable.penalty_missed_sm : 0;
			case SportsAction.ACTION_SOCCER_PENALTY:
				SoccerPenalty penalty = (SoccerPenalty) action;
				// A yellow card with caution value 2 shows yellow_red_sm and any other yellow card
				// shows yellow_card_sm. A red card shows red_card_sm, and any other penalty level
				// falls back to penalty_sm.
				if (penalty.getPenaltyLevel() == SoccerPenalty.YELLOWCARD)
					return penalty.getCautionValue() == 2 ? R.drawable.yellow_red_sm : R.drawable.yellow_card_sm;
				return penalty.getPenaltyLevel() == SoccerPenalty.REDCARD ? R.drawable.red_card_sm : R.drawable.penalty_sm;
			default:
				// Action types not listed above get no icon.
				return 0;
		}
	}
}
