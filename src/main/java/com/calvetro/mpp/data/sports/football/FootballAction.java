/*
 * Holds the fields that football play and score actions share: the period, the clock, the down,
 * the distance, the field position, both team scores, a comment and the team in possession, each
 * exposed through a getter. The int codes 1 to 5 name the kinds of score that subclasses map from
 * XML attribute text. The string constants are the attribute names and values those subclasses
 * read.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.sports.SportsAction;

public abstract class FootballAction extends SportsAction
{
  /**
   * Subclasses store one of these codes. Their default of 0 means no recognized kind of score, and
   * for it the action description is empty.
   */
  public static final int TOUCHDOWN = 1;
  public static final int SAFETY = 2;
  public static final int CONVERSION_2PT = 3;
  public static final int FIELD_GOAL = 4;
  public static final int EXTRA_POINT = 5;

  protected static final String period_value = "period-value";
  protected static final String period_time_remaining = "period-time-remaining";
  protected static final String team_in_possession_idref = "team-in-possession-idref";
  protected static final String down = "down";
  protected static final String distance_for_1st_down = "distance-for-1st-down";
  protected static final String comment = "comment";
  protected static final String field_side = "field-side";
  protected static final String field_line = "field-line";
  protected static final String score_team = "score-team";
  protected static final String score_team_opposing = "score-team-opposing";
  protected static final String score_attempt_type = "score-attempt-type";
  protected static final String score_type = "score-type";

  protected static final String touchdown = "touchdown";
  protected static final String safety = "safety";
  protected static final String conversion_2pt = "conversion-2pt";
  protected static final String field_goal = "field-goal";
  protected static final String extra_point = "extra-point";

  protected static final String home = "home";
  protected static final String away = "away";

  /**
   * Each field starts as the empty string, but the subclass constructors that read attributes
   * overwrite it with Attributes.getValue. That call yields null when an attribute is absent, so
   * after parsing these getters can return null.
   */
  protected String mperiod_value = "";
  protected String mperiod_time_remaining = "";
  protected String mcomment = "";
  protected String mdown = "";
  protected String mdistance_for_1st_down = "";
  protected String mfield_side = "";
  protected String mfield_line = "";
  protected String mscore_team = "";
  protected String mscore_team_opposing = "";
  protected String mteam_in_possession_idref = "";

  /**
   * The team in possession is reported as the action's team.
   */
  public String getTeamId()
  {
    return mteam_in_possession_idref;
  }

  /**
   * An action carries no player here, so this always returns the empty string.
   */
  public String getPlayerId()
  {
    return "";
  }

  public String getPeriod() { return mperiod_value; }

  public String getPeriodTimeRemaining() { return mperiod_time_remaining; }

  public String getDown() { return mdown; }

  public String getDistanceFor1stDown() { return mdistance_for_1st_down; }

  public String getComment() { return mcomment; }

  public String getFieldSide() { return mfield_side; }

  public String getFieldLine() { return mfield_line; }

  public String getScoreTeam() { return mscore_team; }

  public String getScoreTeamOpposing() { return mscore_team_opposing; }
}
