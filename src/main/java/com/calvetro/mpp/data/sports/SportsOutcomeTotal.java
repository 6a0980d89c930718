/*
 * Holds a team's outcome totals read from SAX attributes as string properties: wins, losses, ties,
 * events played, standing points, winning percentage and the competition and alignment scopes. A
 * display name and a logo enclosure are not parsed here and are set afterwards through their
 * setters. Attributes that are missing or empty are simply not stored, so their getters return an
 * empty string.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.data.Enclosure;

import org.xml.sax.Attributes;

public class SportsOutcomeTotal extends SportsObject {

	private static final String wins = "wins";
	private static final String losses = "losses";
	private static final String ties = "ties";
	private static final String events_played = "events-played";
	private static final String standing_points = "standing-points";
	private static final String winning_percentage = "winning-percentage";
	private static final String competition_scope = "competition-scope";
	private static final String alignment_scope = "alignment-scope";

	private static final String ZERODOT = "0.";
	
	/**
	 * Stays null until setFullName is called.
	 */
	private String fullName;
	private Enclosure enclosure = null;

	public SportsOutcomeTotal(Attributes atts) {
		setProperty(wins, atts.getValue(wins));
		setProperty(losses, atts.getValue(losses));
		setProperty(ties, atts.getValue(ties));
		setProperty(events_played, atts.getValue(events_played));
		setProperty(standing_points, atts.getValue(standing_points));
		setProperty(winning_percentage, atts.getValue(winning_percentage));
		setProperty(competition_scope, atts.getValue(competition_scope));
		setProperty(alignment_scope, atts.getValue(alignment_scope));
	}
	
	public void setFullName(String name) {
		fullName = name;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public void setLogoEnclosure(Enclosure encl) {
		enclosure = encl;
	}
	
	public Enclosure getLogoEnclosure() {
		return enclosure;
	}

	public String getWins() {
		return getPropertyValue(wins);
	}

	public String getLosses() {
		return getPropertyValue(losses);
	}

	public String getTies() {
		return getPropertyValue(ties);
	}

	/**
	 * String.replace changes every occurrence of "0.", not just a leading one.
	 */
	public String getWinningPercentage() {
		return getPropertyValue(winning_percentage).replace(ZERODOT, ".");		// "0.500" becomes ".500"
	}
	
	public String getEventsPlayed() {
		return getPropertyValue(events_played);
	}

	public String getStandingPoints() {
		return getPropertyValue(standing_points);
	}

	public String getCompetitionScope() {
		return getPropertyValue(competition_scope);
	}
	
	public String getAlignmentScope() {
		return getPropertyValue(alignment_scope);
	}
}
