package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;

public class SoccerSubstitutionIn extends SoccerAction
{

	public SoccerSubstitutionIn()
	{
	
	}
	
	/**
	 * One side of a substitution, carrying a single player id instead of an original and replacing
	 * pair.
	 */
	public SoccerSubstitutionIn(String minutes, int xminutes, String playerid, String teamid)
	{
		mminutes_elapsed = minutes;
		period_xminutes = xminutes;
		mplayer_idref = playerid;
		mteam_idref = teamid;
	}
	/**
	 * The playername argument is stored in the inherited mplayer_name field, and the player
	 * id is taken from that field.
	 */
	public SoccerSubstitutionIn(String minutes, String playername, String teamid)
	{
		mminutes_elapsed = minutes;
		mplayer_name = playername;
		mplayer_idref = mplayer_name;
		mteam_idref = teamid;
	}
	
	/**
	 * Type code 2, distinct from the paired substitution (1) and the Out side (3).
	 */
	public int getActionType()
	{
		return 2;
	}
	
	public String getActionDesc()
	{
		return Configuration.getApplicationContext().getString(R.string.substitution);
	}
}
