/*
 * Reads a rank, its previous value and its competition scope from SAX attributes and returns both
 * ranks as ints through Utils.ParseInteger.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.util.Utils;

import org.xml.sax.Attributes;

public class SportsRank extends SportsObject {

	private static final String value = "value";
	private static final String value_previous = "value-previous";
	private static final String competition_scope = "competition-scope";
	

	public SportsRank(Attributes atts) {
		setProperty(value, atts.getValue(value));
		setProperty(value_previous, atts.getValue(value_previous));
		setProperty(competition_scope, atts.getValue(competition_scope));
	}
	
	public int getValue() {
		return Utils.ParseInteger(getPropertyValue(value));
	}

	public int getValuePrevious() {
		return Utils.ParseInteger(getPropertyValue(value_previous));
	}

	public String getCompetitionScope() {
		return getPropertyValue(competition_scope);
	}
}
