/*
 * Asks the server to remove one feed, looking the feed up in the group cache while the POST body
 * is built. Feeds whose "key" attribute is "feed" are removed by type and link through typerm. All
 * others are removed by id through rm. The parent id and title are only held for callers.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;

public class MppRSSFeedDelete extends MppRSS {

	private static final String TAG = "MppRSSFeedDelete";
	
	/**
	 * The cache id of the feed to remove; it is resolved only in ConstructPOST.
	 */
	private String feedDeleteID= "";
	private String mBookmarkId = "";
	private String mBookmarkTitle = "";
	
	public MppRSSFeedDelete(ISupportProgress progress, String feedID) {
		super(progress, true);

		feedDeleteID = feedID;
		mSendNoItems = true;
	}

	@Override
	protected String TAG() { return TAG; }	
	
	public void setParentId(String parentId) {
		this.mBookmarkId = parentId;
	}

	public String getParentId() {
		return mBookmarkId;
	}

	public void setParentTitle(String parentTitle) {
		this.mBookmarkTitle = parentTitle;
	}

	public String getParentTitle() {
		return mBookmarkTitle;
	}
	
	@Override
	public int getCallId(){
		return 314;
	}

	@Override
	protected void initialze_proxy() {
		//nothing to initialize here
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, NOITEMS, "1");

		// If the id is no longer in the cache, no removal parameter is added and only the base
		// parameters are posted.
		Feed feedToDelete = GroupDataCache.getInstance().getFeedById(feedDeleteID);
		if (feedToDelete != null) {
			String keyType = feedToDelete.getFeedAttribute("key");
			if (keyType != null && keyType.equals("feed")) {
				final String TC = "\r";		//TYPE_SEPARATOR
				// Removal by type uses the same CR-joined form as adding by type: "feed", CR, then
				// the feed's link.
				String ctypeVal = TYPEFEED + TC + feedToDelete.Link;
				addParam(strBuilder, REMOVETYPE, ctypeVal);
			} else {
				addParam(strBuilder, REMOVE, feedToDelete.Id);
			}
		}

		return strBuilder.toString();
	}
}
