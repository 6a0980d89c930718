/*
 * Plain bookmark record whose constructor takes share last, after note, unlike the field order.
 */
package com.calvetro.mpp.data;

public class DeliciousItem
{
	public String title;
	public String url;
	public String date;
	public int share;
	public String tag;
	public String note;
	
	public DeliciousItem(String title,
						String url,
						String date,
						String tag,
						String note,
						int share)
	{
		this.title = title;
		this.url = url;
		this.date = date;
		this.tag = tag;
		this.note = note;
		this.share = share;
	}
}
