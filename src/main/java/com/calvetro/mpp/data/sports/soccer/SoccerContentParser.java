/*
 * Routes soccer-specific SportsML elements to the soccer model and hands every other element to
 * the generic handler. Action elements build a SoccerAction subclass, attach it to the current
 * event and make it the active object. That lets a following assisting-player element be tied to
 * the goal just created. Elements that arrive with no current event or team are ignored.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.ParsedContentListener;
import com.calvetro.mpp.data.sports.SportsAction;
import com.calvetro.mpp.data.sports.SportsContentParser;
import com.calvetro.mpp.server.SportsmlHandler;

import org.xml.sax.Attributes;

public class SoccerContentParser extends SportsContentParser {

	@Override
	protected int getSportsCode() {
		// Must match the code passed to the handler's super constructor below.
		return 9;
	}

	@Override
	protected SportsmlHandler getSportsmlHandler(ParsedContentListener listener) {
		return new SoccerSportsmlHandler(listener);
	}

	class SoccerSportsmlHandler extends SportsmlHandler {
		public SoccerSportsmlHandler(ParsedContentListener listener) {
			super(9, listener);
		}
		
		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			// Element names are compared with the SAX local name, and the casts assume the current
			// event and team were built as soccer types.
			if (name.equals("event-metadata-soccer")) {
				// metadata only nested in events, so check to see if we have current event
				if (mCurEvent != null) {
					((SoccerEvent) mCurEvent).parseSoccerMetadata(atts);
				}
			} else if (name.equals("time-adjustment")) {
				// Reads the same three attributes as event metadata, so a time adjustment
				// overwrites the event's period, minutes and extra time.
				if (mCurEvent != null) {
					((SoccerEvent) mCurEvent).parseSoccerMetadata(atts);
				}
			} else if (name.equals("stats-soccer-offensive")) {
				if (mCurTeam != null) {
					((SoccerTeam) mCurTeam).parseSoccerStats(atts);
				}
			} else if (name.equals("action-soccer-substitution")) {
			    if (mCurEvent != null) {
					SportsAction action = new SoccerSubstitution(atts);
					mCurEvent.addEventAction(action);
					mActiveObject = action;
				}
			} else if (name.equals("action-soccer-score")) {
			    if (mCurEvent != null) {
					SportsAction action = new SoccerScore(atts);
					mCurEvent.addEventAction(action);
					mActiveObject = action;
				}
			} else if (name.equals("action-soccer-score-attempt")) {
			    if (mCurEvent != null) {
					SportsAction action = new SoccerScoreAttempt(atts);
					mCurEvent.addEventAction(action);
					mActiveObject = action;
				}
			} else if (name.equals("action-soccer-penalty")) {
			    if (mCurEvent != null) {
					SportsAction action = new SoccerPenalty(atts);
					mCurEvent.addEventAction(action);
					mActiveObject = action;
				}
			} else if (name.equals("action-soccer-assisting-player")) {
			    // Attaches only when the most recently started action is a score; after any other
			    // action the assist is dropped.
			    if (mActiveObject instanceof SoccerScore) {
			    	((SoccerScore) mActiveObject).setAssistingPlayerId(atts);
				}
			} else {
				super.startElement(uri, name, qName, atts);
			}
		}
		
	}


}
