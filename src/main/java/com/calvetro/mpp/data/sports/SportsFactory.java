/*
 * Turns a numeric sport code into the sport-specific event, team or player subclass, each built
 * from the same SAX attributes. All three methods use the same code table: 1 and 91 give football,
 * 3, 92 and 93 basketball, 2 baseball, 6 hockey and 9 soccer, so a new sport or code has to be
 * added to all three switches together. They differ on unknown codes: createEvent and createPlayer
 * return null, so callers must check for it, while createTeam falls back to a generic SportsTeam
 * that still holds the attributes. For example, code 92 yields BasketballEvent, BasketballTeam and
 * BasketballPlayer, while code 4 yields null, SportsTeam and null.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.data.sports.baseball.BaseballEvent;
import com.calvetro.mpp.data.sports.baseball.BaseballPlayer;
import com.calvetro.mpp.data.sports.baseball.BaseballTeam;
import com.calvetro.mpp.data.sports.basketball.BasketballEvent;
import com.calvetro.mpp.data.sports.basketball.BasketballPlayer;
import com.calvetro.mpp.data.sports.basketball.BasketballTeam;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.football.FootballPlayer;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.data.sports.hockey.HockeyEvent;
import com.calvetro.mpp.data.sports.hockey.HockeyPlayer;
import com.calvetro.mpp.data.sports.hockey.HockeyTeam;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerPlayer;
import com.calvetro.mpp.data.sports.soccer.SoccerTeam;

import org.xml.sax.Attributes;

public class SportsFactory {
	
	/**
	 * Returns null for any code outside the table, so the caller decides what to do with events of
	 * unsupported sports.
	 */
	public static SportsEvent createEvent(int sportcode, Attributes atts) {
		
		SportsEvent event;
		switch (sportcode) {
			case 1:		// football
			case 91:
				event = new FootballEvent(atts);
				break;
			case 3:		// basketball
			case 92:
			case 93:
				event = new BasketballEvent(atts);
				break;
			case 2:		// baseball
				event = new BaseballEvent(atts);
				break;
			case 6:		// hockey
				event = new HockeyEvent(atts);
				break;
			case 9:		// soccer
				event = new SoccerEvent(atts);
				break;
			default:
				event = null;
				break;
		}
		return event;
	}

	public static Team createTeam(int sportcode, Attributes atts) {
		
		Team team;
		switch (sportcode) {
			case 1:		// football
			case 91:
				team = new FootballTeam(atts);
				break;
			case 3:		// basketball
			case 92:
			case 93:
				team = new BasketballTeam(atts);
				break;
			case 2:		// baseball
				team = new BaseballTeam(atts);
				break;
			case 6:		// hockey
				team = new HockeyTeam(atts);
				break;
			case 9:		// soccer
				team = new SoccerTeam(atts);
				break;
			default:
				// Unknown sport codes still produce a team object, unlike events and players.
				team = new SportsTeam(atts);
				break;
		}
		return team;
	}

	public static Player createPlayer(int sportcode, Attributes atts) {
		
		Player player;
		switch (sportcode) {
			case 1:		// football
			case 91:
				player = new FootballPlayer(atts);
				break;
			case 3:		// basketball
			case 92:
			case 93:
				player = new BasketballPlayer(atts);
				break;
			case 2:		// baseball
				player = new BaseballPlayer(atts);
				break;
			case 6:		// hockey
				player = new HockeyPlayer(atts);
				break;
			case 9:		// soccer
				player = new SoccerPlayer(atts);
				break;
			default:
				player = null;
				break;
		}
		return player;
	}
}
