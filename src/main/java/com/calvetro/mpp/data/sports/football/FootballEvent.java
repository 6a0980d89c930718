/*
 * Stores an event's football game-state metadata as named properties and reads it back, returning
 * the down as an int and the distance and week as text.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.util.Utils;

import org.xml.sax.Attributes;

public class FootballEvent extends SportsEvent
{
  private static final String down = "down";
  private static final String distance_for_1st_down = "distance-for-1st-down";
  private static final String week = "week";

  public FootballEvent()
  {
    super();
  }

  public FootballEvent( Attributes atts )
  {
    super( atts );
  }

  public void parseFootballMetadata( Attributes atts )
  {
    // Each attribute is stored under its own attribute name, so later lookups use those same
    // names. An absent attribute passes null to setProperty.
    setProperty( "period-value", atts.getValue( "period-value" ) );
    setProperty( "period-time-remaining", atts.getValue( "period-time-remaining" ) );
    setProperty( "team-in-possession-idref", atts.getValue( "team-in-possession-idref" ) );
    setProperty( down, atts.getValue( down ) );
    setProperty( distance_for_1st_down, atts.getValue( distance_for_1st_down ) );
    setProperty( week, atts.getValue( week ) );
  }

  public int getDown()
  {
    return Utils.ParseInteger( getPropertyValue( down ) );
  }

  public String getDistanceFor1stDown()
  {
    return getPropertyValue( distance_for_1st_down );
  }

  public String getWeek()
  {
    return getPropertyValue( week );
  }
}
