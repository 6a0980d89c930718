/*
 * Parses American football SportsML content through a handler that recognizes football-specific
 * start tags and passes every other element to the generic sports handler. Each tag is matched by
 * its local name, and its attributes go to whichever event, team or player the base handler has
 * open at that moment. Score and play elements become action objects attached to the open event.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.ParsedContentListener;
import com.calvetro.mpp.data.sports.SportsAction;
import com.calvetro.mpp.data.sports.SportsContentParser;
import com.calvetro.mpp.server.SportsmlHandler;

import org.xml.sax.Attributes;

public class FootballContentParser extends SportsContentParser 
{
  /**
   * Sport code 1 identifies football, and the handler below passes the same value to its base.
   */
  @Override
  protected int getSportsCode()
  {
    return 1;
  }

  @Override
  protected SportsmlHandler getSportsmlHandler( ParsedContentListener listener )
  {
    return new FootballSportsmlHandler( listener );
  }

  class FootballSportsmlHandler extends SportsmlHandler
  {

    public FootballSportsmlHandler( ParsedContentListener listener )
    {
      super( 1, listener );
    }

    /**
     * Elements matched here never reach super.startElement, so only unmatched names get base
     * handling. Each branch casts the open object to its football type and does nothing when that
     * object is null.
     */
    public void startElement ( String uri, String name, String qName, Attributes atts )
    {
      // Offensive, down-progress and scoring stats always go to the team. Passing, rushing and
      // defensive stats go to the open player when there is one and otherwise to the team.
      // Field-goal, special-teams, fumble, sack and depth-chart elements go only to a player.
      if ( name.equals( "event-metadata-american-football" ) )
      {
        // add metadata to event
        if ( mCurEvent != null )
        {
          ((FootballEvent)mCurEvent).parseFootballMetadata( atts );
        }
      }

      else if ( name.equals( "team-metadata-american-football" ) )
      {
        // add metadata to team
        if ( mCurTeam != null )
        {
          // Team metadata uses the generic parseMetadata, so this branch needs no football cast.
          mCurTeam.parseMetadata( atts );
        }
      }

      else if ( name.equals( "team-stats-american-football" ) )
      {
        // add stats to team
        if ( mCurTeam != null )
        {
          ((FootballTeam)mCurTeam).parseTeamStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-offensive" ) )
      {
        // add stats to team
        if ( mCurTeam != null )
        {
          ((FootballTeam)mCurTeam).parseFootballStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-down-progress" ) )
      {
        // add stats to team
        if ( mCurTeam != null )
        {
          ((FootballTeam)mCurTeam).parseFootballStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-scoring" ) )
      {
        // add stats to team
        if ( mCurTeam != null )
        {
          ((FootballTeam)mCurTeam).parseFootballStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-passing" ) )
      {
        // add stats to player or team
        if ( mCurPlayer != null )
        {
          ((FootballPlayer)mCurPlayer).parsePassingStats( atts );
        }
        else if ( mCurTeam != null )
        {
          ((FootballTeam)mCurTeam).parseFootballStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-rushing" ) )
      {
        // add stats to player or team
        if ( mCurPlayer != null )
        {
          ((FootballPlayer)mCurPlayer).parseRushingStats( atts );
        }
        else if ( mCurTeam != null )
        {
          ((FootballTeam)mCurTeam).parseFootballStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-defensive" ) )
      {
        // add stats to player or team
        if ( mCurPlayer != null )
        {
          ((FootballPlayer)mCurPlayer).parseDefensiveStats( atts );
          // Records that this player's defensive stats were just read, which a following
          // sacks-against element requires.
          inDefense = true;
        }
        else if ( mCurTeam != null )
        {
          ((FootballTeam)mCurTeam).parseFootballStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-field-goals" ) )
      {
        // add stats
        if ( mCurPlayer != null )
        {
          ((FootballPlayer)mCurPlayer).parseFieldgoalStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-special-teams" ) )
      {
        // add stats
        if ( mCurPlayer != null )
        {
          ((FootballPlayer)mCurPlayer).parseSpecialTeamsStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-fumbles" ) )
      {
        // add stats
        if ( mCurPlayer != null )
        {
          ((FootballPlayer)mCurPlayer).parseFumblesStats( atts );
        }
      }

      else if ( name.equals( "stats-american-football-sacks-against" ) )
      {
        // add stats, only when following the player's defensive stats
        if ( mCurPlayer != null && inDefense )
        {
          ((FootballPlayer)mCurPlayer).parseSacksStats( atts );
        }

        // The flag is cleared whether or not the sacks were used. A sacks-against element is
        // therefore taken at most once after a player's defensive stats, and one that follows team
        // defensive stats is dropped.
        inDefense = false;
      }

      else if ( name.equals( "depth-chart-position" ) )
      {
        // add depth chart position to player
        if ( mCurPlayer != null )
        {
          ((FootballPlayer)mCurPlayer).parseDepthChartPosition( atts );
        }
      }

      else if ( name.equals( "action-american-football-score" ) )
      {
        // Plays and scores are kept only while an event is open; otherwise the element is skipped.
        if ( mCurEvent != null )
        {
          SportsAction action = new FootballScore( atts );
          mCurEvent.addEventAction( action );
          // The new action becomes the handler's active object after it is attached to the event.
          mActiveObject = action;
        }
      }

      else if ( name.equals( "action-american-football-play" ) )
      {
        if ( mCurEvent != null )
        {
          SportsAction action = new FootballPlay( atts );
          mCurEvent.addEventAction( action );
          mActiveObject = action;
        }
      }

      else
      {
        // Any element not named above is left to the base handler.
        super.startElement( uri, name, qName, atts );
      }
    }
  }

}
