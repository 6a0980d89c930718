/*
 * Stores a player's position, its source and a numeric depth parsed from SAX attributes; missing
 * attributes are not stored.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.util.Utils;

import org.xml.sax.Attributes;

public class SportsPosition extends SportsObject {

	private static final String depth = "depth";
	private static final String position = "position";
	private static final String source = "source";

	public SportsPosition(Attributes atts) {
		setProperty(source, atts.getValue(source));
		setProperty(depth, atts.getValue(depth));
		setProperty(position, atts.getValue(position));
	}
	
	public String getSource() {
		return getPropertyValue(source);
	}

	public String getPosition() {
		return getPropertyValue(position);
	}

	/**
	 * Converts the stored depth text with Utils.ParseInteger, so an absent depth reaches it as an
	 * empty string.
	 */
	public int getDepth() {
		return Utils.ParseInteger(getPropertyValue(depth));
	}
}
