/*
 * Holds one hockey game and copies the attributes of its ice hockey metadata element into generic
 * properties, each keyed by the attribute name itself.
 */
package com.calvetro.mpp.data.sports.hockey;

import com.calvetro.mpp.data.sports.SportsEvent;

import org.xml.sax.Attributes;

public class HockeyEvent extends SportsEvent 
{
	public HockeyEvent()
	{
		super();
	}

	public HockeyEvent( Attributes atts )
	{
		super( atts );
	}

	private static final String power_play_time_remaining = "power-play-time-remaining";
	private static final String power_play_team_idref = "power-play-team-idref";
	private static final String power_play_player_advantage = "power-play-player-advantage";
	private static final String score_team = "score-team";
	private static final String score_team_opposing = "score-team-opposing";

	/**
	 * Copies nine fixed attributes, each stored under its own name, and ignores any other
	 * attribute on the element. An attribute missing from the element yields null from getValue,
	 * and that null is passed to setProperty unchanged.
	 */
	public void parseHockeyMetadata( Attributes atts )
	{
		setProperty( "period-value", atts.getValue( "period-value" ) );
		setProperty( "period-time-remaining", atts.getValue( "period-time-remaining" ) );
		setProperty( "period-time-elapsed", atts.getValue( "period-time-elapsed" ) );
		setProperty( "team-in-possession-idref", atts.getValue( "team-in-possession-idref" ) );
		setProperty( power_play_time_remaining, atts.getValue( power_play_time_remaining ) );
		setProperty( power_play_team_idref, atts.getValue( power_play_team_idref ) );
		setProperty( power_play_player_advantage, atts.getValue( power_play_player_advantage ) );
		setProperty( score_team, atts.getValue( score_team ) );
		setProperty( score_team_opposing, atts.getValue( score_team_opposing ) );
	}
}
