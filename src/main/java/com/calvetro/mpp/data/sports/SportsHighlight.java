/*
 * Wraps a highlight text with its class string and sorts it as a recap or a preview, each
 * accepting a short and a "game-" prefixed form.
 */
package com.calvetro.mpp.data.sports;

public class SportsHighlight {

	private static final String recap = "recap";
	private static final String grecap = "game-recap";
	private static final String preview = "preview";
	private static final String gpreview = "game-preview";
	private String mClass = null;
	private String mHighlight = null;

	public SportsHighlight(String classType, String highlightText) {
	
		mClass = classType;
		mHighlight = highlightText;
	}

	/**
	 * The class type must not be null here, since equals is called on it.
	 */
	public boolean isRecap() {
		return (mClass.equals(grecap) || mClass.equals(recap));
	}

	public boolean isPreview() {
		return (mClass.equals(gpreview) || mClass.equals(preview));
	}

	public String getHighlightText() {
		return mHighlight;
	}
}
