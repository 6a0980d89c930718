/*
 * Declares pitcher stat ids 1 to 14 on top of BaseballPlayer and adds no behavior. The ids overlap
 * the values of BaseballPlayer's own STAT_ constants, so an id means nothing without knowing which
 * class defined it.
 */
package com.calvetro.mpp.data.sports.baseball;

public class BaseballPitcher extends BaseballPlayer
{
	
	public final static int STAT_balks = 1;
	
	public final static int STAT_walks = 2;
	public final static int STAT_blownsaves = 3;
	public final static int STAT_earnedRuns = 4;
	public final static int STAT_errors = 5;
	public final static int STAT_errorswildpitch = 6;
	public final static int STAT_hits = 7;
	public final static int STAT_holds = 8;
	public final static int STAT_inheritedrunnersscored = 9;
	public final static int STAT_inningspitched = 10;
	public final static int STAT_numberpitches = 11;
	public final static int STAT_position = 12;
	public final static int STAT_runsallowed = 13;
	public final static int STAT_strikeouts = 14;
	
}
