/*
 * Classifies a rating as a passing, rushing or receiving leader. Each test requires the rating
 * type to be exactly leader and the rating value to name that category, so any other type yields
 * false for all three.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.sports.SportsRating;

import org.xml.sax.Attributes;

public class FootballRating extends SportsRating
{
  private static final String leader = "leader";
  private static final String passing = "passing";
  private static final String rushing = "rushing";
  private static final String receiving = "receiving";

  public FootballRating( Attributes atts )
  {
    super( atts );
  }

  public boolean isPassingLeader() { return getType().equals( leader ) && getValue().equals( passing ); }
  public boolean isRushingLeader() { return getType().equals( leader ) && getValue().equals( rushing ); }
  public boolean isReceivingLeader() { return getType().equals( leader ) && getValue().equals( receiving ); }
}
