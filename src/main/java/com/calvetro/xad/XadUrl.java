/*
 * Holds one url element from a listing: its type attribute plus the display and click text that
 * the parser sets later. The four public constants are the type values XadView tries, in order,
 * when an ad is clicked.
 */
package com.calvetro.xad;

import org.xml.sax.Attributes;

class XadUrl
{
	public static final String business = "business";
	public static final String details = "details";
	public static final String more_info = "more_info";
	public static final String profile = "profile";
	
	private static final String type = "type";
	
	private String mType;
	private String mDisplay = null;
	private String mClick = null;

	public XadUrl(Attributes atts) {
		mType = atts.getValue(type);
    }
	
	public String getType()
	{
		return mType;
	}
	
	public boolean isType(String type)
	{
		return mType.equals(type);
	}	
	
	public String getDisplay()
	{
		return mDisplay;
	}
	
	public void setDisplay(String display)
	{
		mDisplay = display;
	}
	
	public String getClick()
	{
		return mClick;
	}
	
	public void setClick(String click)
	{
		mClick = click;
	}	
}
