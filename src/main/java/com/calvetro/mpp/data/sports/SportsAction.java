/*
 * Abstract base for in-game actions. It defines numeric action codes and a factory that maps each
 * code to a concrete soccer, football or hockey class. Subclasses report their type, description,
 * team id and player id.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.data.sports.football.FootballPlay;
import com.calvetro.mpp.data.sports.football.FootballScore;
import com.calvetro.mpp.data.sports.hockey.HockeyPenalty;
import com.calvetro.mpp.data.sports.soccer.SoccerPenalty;
import com.calvetro.mpp.data.sports.soccer.SoccerScore;
import com.calvetro.mpp.data.sports.soccer.SoccerScoreAttempt;
import com.calvetro.mpp.data.sports.soccer.SoccerSubstitution;
import com.calvetro.mpp.data.sports.soccer.SoccerSubstitutionIn;
import com.calvetro.mpp.data.sports.soccer.SoccerSubstitutionOut;

public abstract class SportsAction extends SportsObject{
	// Generic Action types
	public static final int ACTION_SOCCER_SUBSTITUTION = 1;
	public static final int ACTION_SOCCER_SUBSTITUTION_IN = 2;
	public static final int ACTION_SOCCER_SUBSTITUTION_OUT = 3;
	public static final int ACTION_SOCCER_SCORE = 4;
	public static final int ACTION_SOCCER_SCORE_ATTEMPT = 5;
	public static final int ACTION_SOCCER_PENALTY = 6;
	public static final int ACTION_FOOTBALL_SCORE = 7;
	public static final int ACTION_FOOTBALL_PLAY = 8;
	public static final int ACTION_HOCKEY_PENALTY = 9;
	
	public static SportsAction Create(int aType)
		{
		SportsAction object = null;
		// Each known code yields a new object from its no-arg constructor, for example 8 gives a
		// FootballPlay. Any other code, such as 0, falls to default and returns null, so callers
		// must check the result.
		switch (aType) {
			case ACTION_SOCCER_SUBSTITUTION: object = new SoccerSubstitution(); break;
			case ACTION_SOCCER_SUBSTITUTION_IN: object = new SoccerSubstitutionIn(); break;
			case ACTION_SOCCER_SUBSTITUTION_OUT: object = new SoccerSubstitutionOut(); break;
			case ACTION_SOCCER_SCORE: object = new SoccerScore(); break;
			case ACTION_SOCCER_SCORE_ATTEMPT: object = new SoccerScoreAttempt(); break;
			case ACTION_SOCCER_PENALTY: object = new SoccerPenalty(); break;
			case ACTION_FOOTBALL_SCORE: object = new FootballScore(); break;
			case ACTION_FOOTBALL_PLAY: object = new FootballPlay(); break;
			case ACTION_HOCKEY_PENALTY: object = new HockeyPenalty(); break;
			default: break;
		}
			
		return object;
	}
	
	public abstract int getActionType();
	
	public abstract String getActionDesc();
	
	public abstract String getTeamId();
	
	public abstract String getPlayerId();
}
