/*
 * Copies a career phase's duration, name and phase type from SAX attributes, and exposes the name
 * as a college name only when the phase type is "college".
 */
package com.calvetro.mpp.data.sports;

import org.xml.sax.Attributes;

public class SportsCareerPhase extends SportsObject {
	// SportsCareerPhase Attributes
	private static final String duration = "duration";
	private static final String name = "name";
	private static final String phase_type = "phase-type";
		
	public SportsCareerPhase(Attributes atts) {
		super();
		setProperty(duration, atts.getValue(duration));
		setProperty(name, atts.getValue(name));
		setProperty(phase_type, atts.getValue(phase_type));
	}
	
	public String getDuration() {
		return getPropertyValue(duration);
	}
	
	public String getCollegeName() {
		// Any other phase type, for example "professional", returns "" instead of the name.
		return getPropertyValue(phase_type).equals("college") ? 
			getPropertyValue(name) : "";
	}
}
