/*
 * Represents a hockey penalty as a sports action of fixed type 9. Its player, team and description
 * accessors return null, and it exposes four public string constants.
 */
package com.calvetro.mpp.data.sports.hockey;

import com.calvetro.mpp.data.sports.SportsAction;

public class HockeyPenalty extends SportsAction {
	public static final String penalty_level = "penalty_level";
	public static final String penalty_name = "penalty_name";
	public static final String period = "period";
	public static final String time_elapsed = "time_elapsed";

	@Override
	public int getActionType() {
		return 9;
	}

	@Override
	public String getPlayerId() {
		return null;
	}

	@Override
	public String getTeamId() {
		return null;
	}

	@Override
	public String getActionDesc() {
		return null;
	}

}
