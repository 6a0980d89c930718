/*
 * Turns a SportsML stream into sports objects for one sport code. Each finished event, and each
 * team parsed outside any event, is handed to the listener. startElement creates events, teams and
 * players through SportsFactory and routes metadata, stats, names and properties to the innermost
 * open object, while endElement closes them and delivers results. Shared fields track the open
 * event, team and player, the object that receives sports-property elements, and a buffer that
 * collects highlight text across characters calls.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.data.ParsedContentListener;
import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.data.sports.SportsFactory;
import com.calvetro.mpp.data.sports.SportsObject;
import com.calvetro.mpp.data.sports.SportsProperty;
import com.calvetro.mpp.data.sports.Team;
import com.calvetro.mpp.debug.Diagnostics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SportsmlHandler extends DefaultHandler {
   private static final String TAG = "SportsmlHandler";

   ParsedContentListener mListener = null;

   protected int mSportCode = 0;
   /**
    * Points at whichever event, team or player was opened most recently; sports-property elements
    * attach to it.
    */
   protected SportsObject mActiveObject = null;
   protected SportsEvent mCurEvent = null;
   protected Team mCurTeam = null;
   protected Player mCurPlayer = null;

   protected StringBuilder sbHighlight = null; // current highlight
   protected String sHighlightClass = null;
   protected boolean inHighlight = false;
   protected boolean inDefense = false;

   public SportsmlHandler(int sportCode, ParsedContentListener aListener) {
      mSportCode = sportCode;
      mListener = aListener;
   }

   @Override
   public void startElement(String uri, String name, String qName, Attributes atts) {
      // Element names are compared with the local name argument. Nesting is inferred from which of
      // the current event, team and player fields are non-null, not from a tracked element stack.
      if (name.equals("sports-event")) {
         mCurEvent = SportsFactory.createEvent(mSportCode, atts);
         mActiveObject = mCurEvent;
      } else if (name.equals("event-metadata")) {
         if (mCurEvent != null) {
            mCurEvent.parseMetadata(atts);
         }
      } else if (name.equals("highlight")) {
         sHighlightClass = atts.getValue("class");
         sbHighlight = new StringBuilder();
         inHighlight = true;
      } else if (name.equals("sports-property")) {
         if (mActiveObject != null) {
            mActiveObject.addProperty(new SportsProperty(atts));
         }
      } else if (name.equals("team")) {
         mCurTeam = SportsFactory.createTeam(mSportCode, atts);
         mActiveObject = mCurTeam;
         // A team is attached to the open event at its start tag; with no open event it stays
         // standalone and is delivered on its own at its end tag.
         if (mCurEvent != null) {
            mCurEvent.addParticipant(mCurTeam);
         }
      } else if (name.equals("team-metadata")) {
         if (mCurTeam != null) {
            mCurTeam.parseMetadata(atts);
         }
      } else if (name.equals("sports-content-code")) {
         if (mCurTeam != null) {
            mCurTeam.parseSportsContentCode(atts);
         } else if (mCurEvent != null) {
            mCurEvent.parseSportsContentCode(atts);
         }
      } else if (name.equals("home-location")) {
         if (mCurTeam != null) {
            String str = atts.getValue("city");
            if (str != null && !str.equals("")) {
               mCurTeam.setProperty("city", str);
            }
         }
      } else if (name.equals("name")) {
         // A name element goes to the open player first, so a player's name inside a team is never
         // applied to the team.
         if (mCurPlayer != null) {
            mCurPlayer.parseName(atts);
         } else if (mCurTeam != null) {
            mCurTeam.parseName(atts);
         }
      } else if (name.equals("team-stats")) {
         if (mCurTeam != null) {
            mCurTeam.parseStats(atts);
         }
      } else if (name.equals("sub-score")) {
         if (mCurTeam != null) {
            mCurTeam.parseSubScore(atts);
         }
      } else if (name.equals("player")) {
         mCurPlayer = SportsFactory.createPlayer(mSportCode, atts);
         mActiveObject = mCurPlayer;
         // A player joins the open team when there is one. Otherwise it becomes a direct
         // participant of the event, and otherwise it is kept only as the current player.
         if (mCurTeam != null) {
            mCurTeam.addPlayer(mCurPlayer);
         } else if (mCurEvent != null) {
            mCurEvent.addParticipant(mCurPlayer);
         }
      } else if (name.equals("player-metadata")) {
         if (mCurPlayer != null) {
            mCurPlayer.parseMetadata(atts);
         }
      } else if (name.equals("career-phase")) {
         if (mCurPlayer != null) {
            mCurPlayer.parseCareerPhase(atts);
         }
      } else if (name.equals("outcome-totals")) {
         if (mCurTeam != null) {
            mCurTeam.parseOutcomeTotals(atts);
         }
      } else if (name.equals("rank")) {
         if (mCurTeam != null) {
            mCurTeam.parseRank(atts);
         }
      } else if (name.equals("rating")) {
         if (mCurPlayer != null) {
            mCurPlayer.parseRating(atts);
         }
      }
   }

   @Override
   public void endElement(String uri, String name, String qName) throws SAXException {
      if (name.equals("sports-event")) {
         // The event is delivered only after all its children are parsed. It is then cleared so
         // that later teams count as standalone.
         if (mListener != null) {
            mListener.onContentParsed(mCurEvent);
         }
         if (mSportCode == 9) {
            if (Diagnostics.getInstance().isEnabled(4)) {
               Diagnostics.d(TAG, "minutes-elapsed = " + mCurEvent.getPropertyValue("minutes-elapsed"));
            }
         }
         mCurEvent = null;
      } else if (name.equals("highlight")) {
         // Empty highlights and highlights outside an event are discarded; the buffer, class and
         // flag are reset either way.
         if (sbHighlight.length() > 0 && mCurEvent != null) {
            mCurEvent.addHighlight(sHighlightClass, sbHighlight);
         }
         sHighlightClass = null;
         sbHighlight = null;
         inHighlight = false;
      } else if (name.equals("team")) {
         // If mCurEvent == null, event not in progress & team not yet added to event.
         if (mListener != null && mCurEvent == null) {
            mListener.onContentParsed(mCurTeam);
         }
         // Clearing the team makes later name, stats and player elements fall back to the event or
         // be ignored.
         mCurTeam = null;
      } else if (name.equals("player")) {
         mCurPlayer = null;
      }
   }

   @Override
   public void characters(char ch[], int start, int length) {
      // Text is collected only between highlight tags. It is appended rather than assigned because
      // the parser may split one text run across several calls.
      if (inHighlight) {
         sbHighlight.append(ch, start, length);
      }
   }
}
