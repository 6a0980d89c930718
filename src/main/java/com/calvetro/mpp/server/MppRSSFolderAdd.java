/*
 * Asks the server to add a folder. The parent bookmark id is posted under add, after MppRSS's
 * parameters, with noitems forced on.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

public class MppRSSFolderAdd extends MppRSS {

	private static final String TAG = "MppRSSFolderAdd";
	
	private String mFolderTitle = "";
	private String mParentId = "";
	
	public MppRSSFolderAdd(ISupportProgress progress, String folderTitle, String parentBookmarkId) {
		super(progress, true);

		mFolderTitle = folderTitle;
		mParentId = parentBookmarkId;
		// Set after super so it overrides the duplicate-items configuration that clears noitems.
		mSendNoItems = true;
	}

	@Override
	protected String TAG() { return TAG; }	
	
	@Override
	public int getCallId(){
		return 323;
	}
	
	@Override
	protected void initialze_proxy() {
		//nothing to initialize here
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		addParam(strBuilder, ADD, mParentId);

		return strBuilder.toString();
	}
}
