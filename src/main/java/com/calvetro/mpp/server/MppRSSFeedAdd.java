/*
 * Asks the server to add one or more feeds, adding to MppRSS's request parameters and always
 * forcing noitems on. The id, URL and array constructors keep the plain add command, and
 * ConstructPOST then sends one add parameter per entry. The URL-plus-title constructor switches to
 * typeadd and defaults the target bookmark to MyFeeds. Bookmark id and title can be set and read
 * by callers.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.GroupDataCache;

import java.net.URL;
import java.util.ArrayList;

public class MppRSSFeedAdd extends MppRSS {

	private static final String TAG = "MppRSSFeedAdd";

	/**
	 * Holds feed ids or URL strings, depending on which constructor filled it.
	 */
	private ArrayList<String> mFeedUrls = new ArrayList<String>();
	private String mFeedTitle = "";
	private String mBookmarkId = "";
	private String mBookmarkTitle = "";
	private String mCommand = ADD;

	public MppRSSFeedAdd(ISupportProgress progress, String feedId) {
		super(progress, true);

		mFeedUrls.add(feedId);
		mSendNoItems = true;
	}

	public MppRSSFeedAdd(ISupportProgress progress, String feedUrl, String feedTitle) {
		super(progress, true);

		mFeedUrls.add(feedUrl);
		mFeedTitle = feedTitle;
		// Uses the MyFeeds bookmark as the default target; setBookmarkId can replace it before the
		// call runs.
		mBookmarkId = GroupDataCache.getInstance().getMyFeedsBookmark().Id; // we default to the "MyFeeds" bookmark for this call
		mCommand = ADDTYPE;
		mSendNoItems = true;
	}

	public MppRSSFeedAdd(ISupportProgress progress, URL feedUrl) {
		super(progress, true);

		mFeedUrls.add(feedUrl.toString());
		mSendNoItems = true;
	}

	public MppRSSFeedAdd(ISupportProgress progress, String[] feedUrls) {
		super(progress, true);

		for (String url : feedUrls) {
			mFeedUrls.add(url);
		}
		mSendNoItems = true;
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId(){
		return 313;
	}

	public void setBookmarkId(String bookmarkId) {
		this.mBookmarkId = bookmarkId;
	}

	public String getBookmarkId() {
		return mBookmarkId;
	}

	public void setBookmarkTitle(String bookmarkTitle) {
		this.mBookmarkTitle = bookmarkTitle;
	}

	public String getBookmarkTitle() {
		return mBookmarkTitle;
	}

	@Override
	protected void initialze_proxy() {
		//nothing to initialize here
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		if (mCommand.equals(ADD)) {
			// Under plain ADD, which every constructor except url+title leaves set, each URL
			// is sent as its own add parameter.
			for (String url : mFeedUrls)
				addParam(strBuilder, ADD, url);
		} else if (mCommand.equals(ADDTYPE)) {
			// The type and the URL are joined by a carriage return, so the value reads "feed", CR,
			// then the URL. Only the first entry is sent, which is the single URL this constructor
			// stored.
			final String TC = "\r";		//TYPE_SEPARATOR
			String url = mFeedUrls.get(0);
			String ctypeVal = TYPEFEED + TC + url;
			addParam(strBuilder, ADDTYPE, ctypeVal);
		} else {
			for (String url : mFeedUrls)
				addParam(strBuilder, ADD, url);
		}

		return strBuilder.toString();
	}
}
