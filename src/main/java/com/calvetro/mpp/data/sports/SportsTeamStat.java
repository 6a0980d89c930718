/*
 * Team stat that also carries the opponent's value, which stays null until assigned.
 */
package com.calvetro.mpp.data.sports;

public class SportsTeamStat
	extends SportsStat
{
	public String opponentvalue = null;
}
