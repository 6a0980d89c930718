/*
 * Wraps one Bundle of Graph request parameters; each setter writes a fixed key, with numbers
 * stored as strings. getBundle returns the wrapped instance, so setters called after it still
 * change that bundle.
 */
package com.calvetro.facebook;

import android.os.Bundle;

import java.util.Date;

/**
 * Wraps the Bundle of parameters sent with facebook requests
 * 
 * 
 */
public class PostBundle {

	private Bundle bundle;

	/**
	 * constructor
	 */
	public PostBundle() {
		super();
		bundle = new Bundle();
	}

	public void setTitle(String title) {
		// The title goes under "caption" and setMessage under "description"; only setUserMessage
		// uses "message".
		bundle.putString(FacebookUtil.CAPTION, title);
	}

	public void setMessage(String message) {
		bundle.putString(FacebookUtil.DESCRIPTION,message);
	}
	public void setUserMessage(String message) {
		bundle.putString(FacebookUtil.MESSAGE,message);
	}

	public void setLink(String link) {
		bundle.putString(FacebookUtil.LINK, link);
	}

	public void setThumbImage(String thumb) {
		bundle.putString(FacebookUtil.PICTURE, thumb);
	}

	public void setAsDeleteMethod() {
		bundle.putString(FacebookUtil.METHOD,FacebookUtil.DELETE);
	}

	public Bundle getBundle() {
		return bundle;
	}
	public void setUpdatesSince(long updatesSinceUTC) {
		// Zero or a negative time adds no "since" key, so FacebookSDK.request treats the request
		// as a full update, not a delta.
		if (updatesSinceUTC >0){
			// Date.toGMTString gives a form like "1 Jan 2020 00:00:00 GMT".
			String since = 	new Date(updatesSinceUTC).toGMTString();
			bundle.putString(FacebookUtil.SINCE_PARAM, since);
		}
	}
	public void setLimit(int returnedLimit) {
		bundle.putString(FacebookUtil.LIMIT, String.valueOf(returnedLimit));
		
	}
	public void setOffset(int offset) {
		bundle.putString(FacebookUtil.OFFSET, String.valueOf(offset));
	}
}
