/*
 * Contract for a scrollable content view driven by a ContentLayoutAdapter.
 */
package com.calvetro.mpp.widget;

public interface IContentLayout 
{
	public void setSelectionFromTop(int position,int y);
	public int getItemPosition();
	public ContentLayoutAdapter getAdapter();
	public void invalidateViews();

}
