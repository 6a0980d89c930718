/*
 * Holds the text label for a group separator, which defaults to empty.
 */
package com.calvetro.mpp.widget;

public class GroupSeparator{

	public String Label="";
	
	public GroupSeparator(){
		super();
	}
	public GroupSeparator(String s){
		this();
		this.Label = s;
	}
	
	
}
