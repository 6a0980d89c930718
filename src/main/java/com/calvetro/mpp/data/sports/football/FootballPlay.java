/*
 * Builds a play action from the attributes of a play element, copying the shared football fields
 * and mapping its score-attempt-type text to one of the score codes. That code is rendered as
 * localized text through the application's string resources.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;

import org.xml.sax.Attributes;

public class FootballPlay extends FootballAction
{
  private int mscore_attempt_type = 0;

  public FootballPlay()
  {
    super();
  }

  /**
   * Fields are copied straight from the attributes, so an absent attribute leaves its field null
   * rather than the empty default.
   */
  public FootballPlay( Attributes atts )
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
    setScoreAttemptType( atts.getValue( score_attempt_type ) );
  }

  /**
   * Type 8 marks a play, as against 7 for a score.
   */
  public int getActionType() { return 8; }

  public String getActionDesc()
  {
    String rc = "";

    // For example, a score-attempt-type of field-goal was stored as 4 and yields the field goal
    // string. Code 0 matches no case and leaves the result empty.
    switch ( mscore_attempt_type )
    {
      case FootballPlay.TOUCHDOWN: rc = Configuration.getApplicationContext().getString( R.string.touchdown ); break;
      case FootballPlay.SAFETY: rc = Configuration.getApplicationContext().getString( R.string.safety ); break;
      case FootballPlay.CONVERSION_2PT: rc = Configuration.getApplicationContext().getString( R.string.conversion_2pt ); break;
      case FootballPlay.FIELD_GOAL: rc = Configuration.getApplicationContext().getString( R.string.field_goal ); break;
      case FootballPlay.EXTRA_POINT: rc = Configuration.getApplicationContext().getString( R.string.extra_point ); break;
    }
    return rc;
  }

  public int getScoreAttemptType() { return mscore_attempt_type; }  
  
  private void setScoreAttemptType( String aCode )
  {
    // A missing attribute or unrecognized text leaves the code at 0. Matching is exact and
    // case-sensitive, so Touchdown stays 0.
    if ( aCode != null )
    {
      if ( aCode.equals( FootballPlay.touchdown ) ) mscore_attempt_type = TOUCHDOWN;
      else if ( aCode.equals( FootballPlay.safety ) ) mscore_attempt_type = SAFETY;
      else if ( aCode.equals( FootballPlay.conversion_2pt ) ) mscore_attempt_type = CONVERSION_2PT;
      else if ( aCode.equals( FootballPlay.field_goal ) ) mscore_attempt_type = FIELD_GOAL;
      else if ( aCode.equals( FootballPlay.extra_point ) ) mscore_attempt_type = EXTRA_POINT;
    }
  }
}
