/*
 * Contract for turning raw content bytes into results delivered to a listener.
 */
package com.calvetro.mpp.data;

public interface ContentParser {
	public void parse(byte[] bytesContent, ParsedContentListener parsedContentListener);
}
