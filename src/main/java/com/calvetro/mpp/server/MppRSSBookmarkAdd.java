/*
 * Asks the server to add a bookmark. Its id is posted under add, on top of MppRSS's request
 * parameters. The favorite-feed constructor is used, so tokens are off unless duplicate items are
 * enabled, and noitems is then forced on. Parent id, parent title and prefix are only held on the
 * object for callers.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

public class MppRSSBookmarkAdd extends MppRSS {

	private static final String TAG = "MppRSSBookmarkAdd";
	
	/**
	 * A separate field from the inherited mBookmarkId, which stays empty, so MppRSS's failure and
	 * pending-update logic do not see this id.
	 */
	private String mBookmarkId = "";
	private String mParentId = "";
	private String mParentTitle = "";
	private String mPrefix = "$";
	
	public MppRSSBookmarkAdd(ISupportProgress progress, String bookmarkId) {
		super(progress, true);

		mBookmarkId = bookmarkId;
		// Set after super so it overrides the duplicate-items configuration, which clears noitems.
		mSendNoItems = true;
	}

	@Override
	protected String TAG() { return TAG; }	
	
	public String getBookmarkId() {
		return mBookmarkId;
	}

	public void setParentId(String id) {
		this.mParentId = id;
	}

	public String getParentId() {
		return mParentId;
	}

	public void setParentTitle(String title) {
		this.mParentTitle = title;
	}

	public String getParentTitle() {
		return mParentTitle;
	}
	
	public void setPrefix(String prefix) {
		mPrefix = prefix;
	}
	
	@Override
	public int getCallId(){
		return 317;
	}
	
	@Override
	protected void initialze_proxy() {
		//nothing to initialize here
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, ADD, mBookmarkId);
		return strBuilder.toString();
	}
}
