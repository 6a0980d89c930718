/*
 * Notifications a XadRequest sends its owner; run calls onRequestComplete.
 */
package com.calvetro.xad;

interface XadRequestCallback
{	
	public void onRequestStart(XadRequest request);
	public void onRequestComplete(XadRequest request);
}
