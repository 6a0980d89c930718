/*
 * Contract for one server command: it appends URL parameters for a cache age, parses the response,
 * and exposes content, call id, command and description.
 */
package com.calvetro.mpp.common;

import com.calvetro.mpp.server.MppServerBase;

import java.io.EOFException;

public interface ISupportSupercall {

	public abstract void ConstructURL(int cacheAge, StringBuilder param);

	public abstract boolean ProcessResponse(MppServerBase response) throws EOFException;

	public abstract Object getResponseContent();

	public abstract int getCallId();

	public abstract String getCommand();
	
	public abstract String getDesc();
}
