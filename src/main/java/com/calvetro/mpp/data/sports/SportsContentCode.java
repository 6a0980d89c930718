/*
 * Copies a content code's code-type and code-name attributes into properties and returns them
 * through getType and getValue.
 */
package com.calvetro.mpp.data.sports;

import org.xml.sax.Attributes;

public class SportsContentCode extends SportsObject{
	
	// Content Code Attributes
	protected static final String code_type = "code-type";
	protected static final String code_name = "code-name";	
	
	public SportsContentCode(Attributes atts) {
		super();
		// A missing attribute gives null from getValue, which is passed to setProperty as is.
		setProperty(code_type, atts.getValue(code_type));
		setProperty(code_name, atts.getValue(code_name));
	}
	
	public String getType() {
		return getPropertyValue(code_type);
	}
	
	public String getValue() {
		return getPropertyValue(code_name);
	}
}
