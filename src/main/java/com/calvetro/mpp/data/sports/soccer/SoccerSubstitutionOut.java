package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;

public class SoccerSubstitutionOut extends SoccerAction
{

	public SoccerSubstitutionOut()
	{
	
	}
	
	/**
	 * The player leaving in a substitution, built the same way as SoccerSubstitutionIn.
	 */
	public SoccerSubstitutionOut(String minutes, int xminutes,String playerid, String teamid)
	{
		mminutes_elapsed = minutes;
		period_xminutes = xminutes;
		mplayer_idref = playerid;
		mteam_idref = teamid;
	}
	/**
	 * The playername argument is stored in the inherited mplayer_name field and
	 * the player id is taken from it.
	 */
	public SoccerSubstitutionOut(String minutes, String playername, String teamid)
	{
		mminutes_elapsed = minutes;
		mplayer_name = playername;
		mplayer_idref = mplayer_name;
		mteam_idref = teamid;
	}
	
	/**
	 * Type code 3, distinct from the paired substitution (1) and the In side (2).
	 */
	public int getActionType()
	{
		return 3;
	}
	
	public String getActionDesc()
	{
		return Configuration.getApplicationContext().getString(R.string.substitution);
	}
}
