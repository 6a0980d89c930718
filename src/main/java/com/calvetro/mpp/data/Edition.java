/*
 * Edition entry; toString prints the locale, then the label.
 */
package com.calvetro.mpp.data;

public class Edition
{
	public String Label = "";
	public String locale = "";
	
	@Override
	public String toString()
	{
		return locale + " " + Label;
	}
}
