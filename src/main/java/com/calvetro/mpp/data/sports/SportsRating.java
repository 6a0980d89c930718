/*
 * Keeps a rating's type and value from SAX attributes, turning missing attributes into empty
 * strings so the getters never return null.
 */
package com.calvetro.mpp.data.sports;

import org.xml.sax.Attributes;

public class SportsRating {

	protected static final String rating_type = "rating-type";
	protected static final String rating_value = "rating-value";
	private String mType;
	private String mValue;

	public SportsRating(Attributes atts) {
		
		mType = atts.getValue(rating_type);
		if (mType == null) {
			mType = "";
		}
		mValue = atts.getValue(rating_value);
		if (mValue == null) {
			mValue = "";
		}
	}

	public String getType() {
		return mType;
	}

	public String getValue() {
		return mValue;
	}
}
