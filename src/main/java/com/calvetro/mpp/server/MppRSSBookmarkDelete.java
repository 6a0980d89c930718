/*
 * Asks the server to remove a bookmark. Its id is posted under rm, after MppRSS's parameters, with
 * noitems forced on. The parent id and title are only held on the object for callers.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

public class MppRSSBookmarkDelete extends MppRSS {

	private static final String TAG = "MppRSSBookmarkDelete";
	
	/**
	 * Hides the inherited mBookmarkId, which stays empty for MppRSS's own failure and update
	 * handling.
	 */
	private String mBookmarkId = "";
	private String mParentId = "";
	private String mParentTitle = "";
	
	public MppRSSBookmarkDelete(ISupportProgress progress, String bookmarkId) {
		super(progress, true);

		mBookmarkId = bookmarkId;
		// Set after super so it wins over the duplicate-items configuration.
		mSendNoItems = true;
	}

	@Override
	protected String TAG() { return TAG; }	
	
	public String getBookmarkId() {
		return mBookmarkId;
	}
	
	public String getParentId() {
		return mParentId;
	}

	public void setParentId(String id) {
		this.mParentId = id;
	}

	public void setParentTitle(String title) {
		this.mParentTitle = title;
	}

	public String getParentTitle() {
		return mParentTitle;
	}
	
	@Override
	public int getCallId(){
		return 324;
	}
	
	@Override
	protected void initialze_proxy() {
		//nothing to initialize here
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		addParam(strBuilder, REMOVE, mBookmarkId);

		return strBuilder.toString();
	}
}
