/*
 * Requests a feed refresh from the update servlet and merges the gzipped XML reply into the group
 * and item caches. The constructors decide what the POST carries: the remain list of feed ids, the
 * sync tokens and the noitems flag. ConstructPOST adds these, plus item and size limits, to the
 * base parameters. ProcessResponse SAX-parses data through MppRSSHandler and swaps in a new group
 * cache when the handler reports an account change. It then saves both caches and, when the reply
 * names more feeds, starts another MppRSS on its own thread. ProcessFailure clears last-updated
 * marks so the same bookmarks are requested again.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MppRSS extends MppRSSBase {
	private static final String TAG                                                                                                                                                                                                                                                                                                                                = "MppRSS";
	protected GroupDataCache gCache                                                                                                                                                                                                                                                                                                                                = null;
	protected ItemsDataCache  iCache                                                                                                                                                                                                                                                                                                                                                = null;
	protected String mBookmarkId = "";
	/**
	 * Comma-delimited feed ids, or null; ConstructPOST sends it as remain only when it is
	 * non-empty.
	 */
	protected String mRemain = null;
	/**
	 * Filled once from GroupDataCache on the first ConstructPOST unless the constructor has
	 * already set it, so getTokens returns exactly what was sent.
	 */
	protected String mTokens = null;
	protected boolean mSendTokens = true;
	protected boolean mSendNoItems = false;
	protected boolean mFavFeeds = false;
	protected int mItemsCount = -1;
	/**
	 * Gates the change notifications and notification reset at the end of ProcessResponse.
	 */
	protected boolean mSendNotifications = true;

	/**
	 * value may be a feed id, a bookmark id or null. For example, "B1" that is not a known feed
	 * and maps to "f1,f2" gives mBookmarkId "B1" and mRemain "f1,f2".
	 */
	public MppRSS(ISupportProgress progress, String value, boolean bSendTokens) {
		super(progress);

		mSendTokens = bSendTokens;
		
		// The server expects the remain param to be filled with a comma delimited list of feed ids,
		// so a bookmark id is turned into the ids of its feeds.
		if (value != null && GroupDataCache.getInstance().getFeedById(value) == null) {
			// We have a bookmarkID to process
			mBookmarkId = value;
			mRemain = GroupDataCache.getInstance().getFeedIds(value);
			if (mRemain == null || mRemain.length() < 1)
				mRemain = value; // Default to use the bookmarkId in case no feed ids were found
		} else if (value != null) {
			mRemain = value;
		} else {
			mRemain = "";
		}
		
		// An empty request with tokens off, such as value null and bSendTokens false, is turned
		// into noitems=1 plus the token string "-1;", and sends no remain parameter because
		// mRemain becomes null.
		if (!bSendTokens && (mRemain == null || mRemain.length() == 0)) {
			// special case for empty bookmarks
			mSendNoItems = true;
			mSendTokens = true;
			mRemain = null;
			mTokens = "-1;";
		}
		
		
		
	}

	/**
	 * Constructor used by the action subclasses. Favorites mode turns tokens off and takes noitems
	 * from the configuration.
	 */
	public MppRSS(ISupportProgress progress, boolean favFeed) {
		super(progress);

		mFavFeeds = favFeed;
		if (favFeed) {
			mSendTokens = false;
		}
				
		mSendNoItems = Configuration.initialcall_send_noitems();
		// Checked last, so when duplicate items are enabled it overrides both the favFeed token
		// setting and the configured noitems value.
		if( Configuration.dupItemsEnabled() ){
			mSendTokens = true;
			mSendNoItems = false;
		}
		
		mRetryCount = 1;
	}

	@Override
	protected String TAG() {
		return TAG;
	}	
	
	public String getTokens() {
		return mTokens;
	}

	
	@Override
	public int getCallId(){
		return 300;
	}
	
	@Override
	protected void initialze_proxy() {
		//nothing to initialize here
	}

	/**
	 * Returns only the MppRSSBase body (its parent's parameters plus auth_t and pw), without the
	 * remain, limit, token and noitems parameters added below.
	 */
	protected String ConstructBaseURL() {
		return super.ConstructPOST();
	}

	// Construct a url for a RSS proxy request.
	@Override
	protected String ConstructURL() {
		String str = "" + super.ConstructURL(); 
		return str;
	}
	
	/**
	 * Parameters are appended in this order: base parameters, remain if non-empty, maxitems,
	 * maxsize, tokens if enabled, noitems if set.
	 */
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		if (mRemain != null && mRemain.length() > 0)
			addParam(strBuilder, REMAIN, mRemain);

		// max items number we need to request.
		addParam(strBuilder, MAXITEMS, ""+AppSettings.getInstance().getNumStories());

		// max total items size from server we can handle.
		addParam(strBuilder, MAXSIZE, Configuration.getMaxSize());

		//tokens array
		if (mSendTokens) {
			if (mTokens == null) {
				mTokens = GroupDataCache.getInstance().getTokens();
			}
			addParam(strBuilder, TOKENS, mTokens);
		}
		
		if (mSendNoItems) {
			addParam(strBuilder, NOITEMS, "1");
		}
		
		return strBuilder.toString();
	}
	
	/**
	 * With a bookmark id, only that bookmark is reset. Otherwise each known feed in remain resets
	 * its bookmark; for "f1,f2,f3" with f1 and f2 in bookmark A and f3 in B, A is reset once, then
	 * B. Only consecutive repeats of a bookmark are skipped, and unknown ids are ignored.
	 */
	@Override
	public void ProcessFailure() {
		Diagnostics.w(TAG, "Request failed.  Resetting bookmark for future update request.");
		//reset the bookmarks of the requested feeds so they get updated again
		if (mBookmarkId != null && mBookmarkId.length() > 0) {
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
			if (bItem != null)
				bItem.resetLastUpdated();
		} else if (mRemain != null && mRemain.length() > 0) {
			String[] feeds = mRemain.split(",");
			String lastId = "";
			for (String id : feeds) {
				Feed feed = GroupDataCache.getInstance().getFeedById(id);
				if (feed != null && !lastId.equals(feed.BookmarkId)) {
					lastId = feed.BookmarkId;
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(feed.BookmarkId);
					if (bItem != null)
						bItem.resetLastUpdated();
				}
			}
		}
	}
	
	/**
	 * Parse errors of any kind are only logged, so the cache save, follow-up call and
	 * notifications still run; the method returns true whenever it reaches the end.
	 */
	@Override
	public boolean ProcessResponse() throws EOFException {

		MppRSSHandler munched = null;

		gCache = GroupDataCache.getInstance();
		iCache = ItemsDataCache.getInstance();

		// reset reports before processing items.
		iCache.resetReports();

		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			// The body must be gzip-compressed; any other content fails here with an IOException,
			// which is logged.
			GZIPInputStream gzipStream = new GZIPInputStream(byteStream);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			munched = new MppRSSHandler(this);

			reader.setContentHandler(munched);
			//handle it...
			InputSource input = new InputSource(gzipStream);
			reader.parse(input);
			byteStream.close();

		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}

		if (munched != null && munched.getAccountChanged()) {
			// The tokens are read from the old cache before replaceInstance, so they can be
			// applied to the new cache the handler built.
			String existingTokens = gCache.getTokens();

			GroupDataCache.replaceInstance(munched.getNewCache());
			gCache = GroupDataCache.getInstance();
			gCache.applyTokenList(existingTokens);
			// The custom data handlers are reset and then initialized again after the cache swap.
			CustomDataManager.getInstance().resetHandlers();
			CustomDataManager.getInstance().initializeHandlers();
			
			gCache.createSavedFolder();
			gCache.createMoreFolder();

			// Clean up our ItemCache to only contain relevant bookmark item containers
			ArrayList<BookmarkItem> removeItems = new ArrayList<BookmarkItem>();
			// Items to drop are collected first and removed after the loop, because removing while
			// walking by index would shift later items past the counter.
			int count = iCache.getBookmarksItemsCount();
			for (int i = 0; i < count; i++) {
				BookmarkItem bItem = iCache.getBookmarkItem(i);
				if (bItem != null) {
					if (gCache.getBookmarkById(bItem.Id) == null) {
						removeItems.add(bItem);
					} else {
						Bookmark bookmark = gCache.getBookmarkById(bItem.Id);
						// A standard bookmark with no content has its last-updated mark reset so
						// it is fetched again.
						if (!bookmark.isCustom() && bookmark.getContent().length() == 0)
							bItem.resetLastUpdated();
					}
				}
			}
			for (BookmarkItem item : removeItems) {
				iCache.removeBookmarkItem(item);
			}
			
			// The "GSAVED" container is rebuilt if it is missing. Its label comes from resources,
			// and it is marked dirty so the next save stores it.
			if (iCache.getBookmarkItemById("GSAVED") == null) {
				BookmarkItem savedBItem = new BookmarkItem("GSAVED");
				savedBItem.Label = Configuration.getApplicationContext().getString(R.string.saved);
				savedBItem.SetDirty();
				iCache.AddBookmarkItem(savedBItem);
			}

			GroupDataCache.getInstance().setParentAccountModifiedFlag();
		}

		// A bookmark that is still pending is stamped as updated now, so it counts as refreshed.
		if (mBookmarkId != null && mBookmarkId.length() > 0) {
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
			if (bItem != null && bItem.isStillPending())
				bItem.setLastUpdatedNow();
		}


		//SAVE CACHES
		ItemsDataCache.SaveToCache();
		GroupDataCache.SaveToCache();

		//if the server returned remaining feeds, request them with another MppRSS call.
		if (isResponeError() == false && mResponse != null && mResponse.length() > 0) {
			Diagnostics.d(TAG, "**********************************************");
			Diagnostics.d(TAG, "NEXT RSS CALL remain="+mResponse);
			Diagnostics.d(TAG, "**********************************************");
			//asynchronously process the remaining feeds
			MppRSS next = new MppRSS(mProgress, mResponse, true);
			new Thread(next).start();
		}

		if (mSendNotifications) {
			if (mBookmarkId != null && mBookmarkId.length() > 0)
				Diagnostics.d(TAG, "notifyPossibleChanges bookmarkid="+mBookmarkId);
			ItemsDataCache.getInstance().notifyPossibleChanges();
			GroupDataCache.getInstance().resetNotifications();
		}

		return true;
	} 
}
