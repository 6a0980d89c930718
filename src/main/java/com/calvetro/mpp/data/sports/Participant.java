/*
 * Base for teams and players: defines numeric participant type codes for getParticipantType and
 * lazily builds a logo Enclosure from the icon URL a subclass supplies and the object's ID.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.data.Enclosure;

import org.xml.sax.Attributes;

public abstract class Participant extends SportsObject {
	// Generic team/participant types
	final public static int PARTICIPANT_SOCCER_TEAM = 1;
	final public static int PARTICIPANT_SOCCER_PLAYER = 2;
	final public static int PARTICIPANT_FOOTBALL_TEAM = 3;
	final public static int PARTICIPANT_FOOTBALL_PLAYER = 4;
	final public static int PARTICIPANT_BASKETBALL_TEAM = 5;
	final public static int PARTICIPANT_BASKETBALL_PLAYER = 6;
	final public static int PARTICIPANT_BASEBALL_TEAM = 7;
	final public static int PARTICIPANT_BASEBALL_PLAYER = 8;
	final public static int PARTICIPANT_HOCKEY_TEAM = 9;
	final public static int PARTICIPANT_HOCKEY_PLAYER = 10;

	protected Enclosure iconEnclosure = null;
	
    public Participant() {
		super();
	}
    
	public Participant(Attributes atts) {
		super(atts);
	}
	
	/**
	 * With this default, hasParticipantLogo is false and getParticipantLogoEnclosure returns null
	 * unless a subclass overrides it.
	 */
	public String getIconUrl() {
		return "";
	}
	
	/**
	 * Both the ID and the icon URL must be non-empty.
	 */
	public boolean hasParticipantLogo() {
		return getID().length() > 0 && getIconUrl().length() > 0;
	}
	
    public Enclosure getParticipantLogoEnclosure() {
    	// The enclosure is built once and cached. An empty URL leaves it null, so the next call
    	// tries again. Unlike hasParticipantLogo, the ID is not checked here.
    	if (iconEnclosure ==  null) {
    		String url = getIconUrl();
	    	if (url != null && url.length() > 0)
	    		iconEnclosure = new Enclosure("image/", url, getID());
    	}
    	return iconEnclosure;
    }
    
    public abstract int getParticipantType();    
}
