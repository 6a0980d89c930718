/*
 * Holds a numeric ID, a formal name and a string value for one property. When built from
 * attributes, missing or empty ones keep the defaults, and a property without a formal name is
 * named by its ID, so it can still be stored in a SportsObject map.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.util.Utils;

import org.xml.sax.Attributes;

public class SportsProperty {

	private static final String id = "id";
	private static final String formal_name = "formal-name";
	private static final String value = "value";

	public int ID = 0;
	public String mformal_name = "";
	public String mvalue = "";
	
	public SportsProperty () {}

	public SportsProperty (int id, String name, String val) {
		ID = id;
		mformal_name = name;
		mvalue = val;
	}
	
	public SportsProperty (Attributes atts) {

		String str;
		
		str = atts.getValue(id);
		if (str!= null && !str.equals("")) {
			ID = Utils.ParseInteger(str);	
		}
		str = atts.getValue(formal_name);
		if(str!= null && !str.equals("")) {
			mformal_name = str;
		}
		str = atts.getValue(value);
		if(str!= null && !str.equals("")) {
			mvalue = str;
		}
		// For example, id "7" with no formal-name gives the name "7"; with neither attribute the
		// name becomes "0".
		if(mformal_name.equals("")) {
			mformal_name = Integer.toString(ID);
		}
	}
}
