/*
 * Maps content attribute names to registered parsers and picks one from a bracketed,
 * comma-separated attribute list. Creating the single instance and registering parsers share one
 * static lock. newInstance returns the shared registered parser object, not a new one.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.debug.Diagnostics;

import java.util.HashMap;

public class ContentParserFactory {
	private static final String TAG="ContentParserFactory";
	
	private static Object csLock = new Object();
	private static ContentParserFactory singleInstance = null;

	private HashMap<String, ContentParser> mParsers = null;

	private ContentParserFactory() {}

	public static ContentParserFactory getInstance(){		
		synchronized(csLock) {
			if (singleInstance == null) {
				singleInstance = new ContentParserFactory();
			}
		}
		return singleInstance;
	}

	public void registerParser(String contentAttribute, ContentParser contentParser){
		synchronized(csLock) {
			if (mParsers == null){
				mParsers = new HashMap<String, ContentParser>();
			}
			mParsers.put(contentAttribute, contentParser);			
		}
	}

	public ContentParser newInstance(String attrs) {
		Diagnostics.d(TAG, "newInstance "+attrs);
		// Example: "[ a, b ]" becomes "[a,b]", then the names a and b; the first name found in the
		// map wins. Input that is null, not bracketed, or given before any registration yields
		// null.
		if ((attrs != null) && (attrs.startsWith("[")) && (attrs.endsWith("]")) && (mParsers != null)) {
			attrs=attrs.replace(" ", Constants.EMPTY);
			String[] arr=attrs.substring(1,attrs.length()-1).split(",");
			for(String candidate:arr) {
				if (mParsers.containsKey(candidate)) {
					return mParsers.get(candidate);
				}
			}
		}
		return null;
	}
}
