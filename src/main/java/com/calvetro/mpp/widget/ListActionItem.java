/*
 * Plain holder for an action row in a list: parent id, action id, label and icon resource.
 */
package com.calvetro.mpp.widget;

public class ListActionItem 
{
	public String ParentId;
	public String Id;
	public String Label;
	public int IconId;
	
	public ListActionItem(String pid,String id,String label,int icon)
	{
		ParentId = pid;
		Id = id;
		Label = label;
		IconId = icon;
	}

}
