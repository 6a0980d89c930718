/*
 * Builds a score action from a score element, reading the same shared football fields as a play
 * but taking its kind from the score-type attribute. It reports action type 7 with a localized
 * description of that kind.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;

import org.xml.sax.Attributes;

public class FootballScore extends FootballAction
{
  private int mscore_type = 0;

  public FootballScore()
  {
    super();
  }

  public FootballScore( Attributes atts )
  {
    super();

    mperiod_value = atts.getValue( period_value );
    mperiod_time_remaining = atts.getValue( period_time_remaining );
    mcomment = atts.getValue( comment );
    mdown = atts.getValue( down );
    mdistance_for_1st_down = atts.getValue( distance_for_1st_down );
    mfield_side = atts.getValue( field_side );
    mfield_line = atts.getValue( field_line );
    mscore_team = atts.getValue( score_team );
    mscore_team_opposing = atts.getValue( score_team_opposing );
    mteam_in_possession_idref = atts.getValue( team_in_possession_idref );
    setScoreType( atts.getValue( score_type ) );
  }

  @Override
  public int getActionType() { return 7; }

  public String getActionDesc()
  {
    String rc = "";

    // The case labels name FootballPlay, but they are the constants inherited from FootballAction,
    // so they match the codes set below. For example, safety gives 2 and the safety string.
    switch ( mscore_type )
    {
      case FootballPlay.TOUCHDOWN: rc = Configuration.getApplicationContext().getString( R.string.touchdown ); break;
      case FootballPlay.SAFETY: rc = Configuration.getApplicationContext().getString( R.string.safety ); break;
      case FootballPlay.CONVERSION_2PT: rc = Configuration.getApplicationContext().getString( R.string.conversion_2pt ); break;
      case FootballPlay.FIELD_GOAL: rc = Configuration.getApplicationContext().getString( R.string.field_goal ); break;
      case FootballPlay.EXTRA_POINT: rc = Configuration.getApplicationContext().getString( R.string.extra_point ); break;
    }
    return rc;
  }

  public int getScoreType() { return mscore_type; }  
  
  private void setScoreType( String aCode )
  {
    // When the attribute is absent or holds any text other than the five names, the score type
    // stays 0. getScoreType then returns 0 and getActionDesc returns an empty string.
    if ( aCode != null )
    {
      if ( aCode.equals( touchdown ) ) mscore_type = TOUCHDOWN;
      else if ( aCode.equals( safety ) ) mscore_type = SAFETY;
      else if ( aCode.equals( conversion_2pt ) ) mscore_type = CONVERSION_2PT;
      else if ( aCode.equals( field_goal ) ) mscore_type = FIELD_GOAL;
      else if ( aCode.equals( extra_point ) ) mscore_type = EXTRA_POINT;
    }
  }
}
