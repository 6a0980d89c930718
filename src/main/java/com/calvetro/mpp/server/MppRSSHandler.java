/*
 * Parses the server's XML response with SAX into bookmarks, feeds and items. startElement builds
 * objects and opens the text buffer sbToken. characters fills that buffer, and endElement stores
 * the text on the open object and then drops the buffer. Bookmarks and feeds that define the
 * account go into the temporary group cache. Items inside a channel go into the items cache under
 * that feed's bookmark. currentBookmark, currentFeed, currentItem and bookmarkItem carry the
 * nesting between callbacks, so tags must arrive in their nested order.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.data.saxAttributesWrapper;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public  class MppRSSHandler extends DefaultHandler {

	private RssItem currentItem = null ;
	private Feed currentFeed = null ;
	private Enclosure currentEnclosure = null ;
	/**
	 * Text buffer for the open tag. It is non-null only from the start of a text-bearing tag until
	 * the next end tag, because endElement always sets it to null and characters ignores text
	 * while it is null.
	 */
	private StringBuilder sbToken = null ;

	private ItemsDataCache iCache = null ;
	private GroupDataCache gCache = null ;
	/**
	 * Receives every bookmark and feed defined in this response; callers read it through
	 * getNewCache.
	 */
	private GroupDataCache gCacheTemp = null ;
	
	private MppRSS mMppRSS = null ;
	private MppSearch mMppSearch = null ;
	
	private Bookmark currentBookmark = null ;
	private BookmarkItem bookmarkItem = null ;

	/**
	 * Set on the first bookmark, when the root node is built, or by an error with action=recreate;
	 * it decides which group cache a channel's feed is looked up in.
	 */
	private boolean accountChanged = false ;
	private boolean inAuth = false ;
	/**
	 * True between channel start and end, so a title inside a channel does not overwrite the feed
	 * label.
	 */
	private boolean inChannel = false ;

	private boolean dupItemsEnabled = Configuration.dupItemsEnabled() ;
	/**
	 * One-entry memo of the last dup feed id and the bookmark id it resolved to, so consecutive
	 * dup items from one feed skip the cache lookups.
	 */
	private String  curDupFeed = "" ;
	private String	curDupBookmark = "" ;
	private boolean actionRecreate = false ;
	/**
	 * Behavior attributes seen while no bookmark is open; they are applied to AppSettings when the
	 * freenews root closes.
	 */
	private saxAttributesWrapper behaviorAttributes = null ;

	// XML Tags
	private static final String TAG = "MppRSSHandler" ;

	private static final String tagArticles = "articles" ;
	private static final String tagAuth = "authorization" ;
	private static final String tagAuthor = "author" ;
	private static final String tagBehavior = "behavior" ;
	private static final String tagBookmark = "bookmark" ;
	private static final String tagChannel = "channel" ;
	private static final String tagDate = "date" ;
	private static final String tagDesc = "description" ;
	private static final String tagEnclosure = "enclosure" ;
	private static final String tagError = "error" ;
	private static final String tagFeed = "feed" ;
	private static final String tagFreenews = "freenews" ;
	private static final String tagItem = "item" ;
	private static final String tagLink = "link" ;
	private static final String tagRemain = "remain";
	private static final String tagTitle = "title" ;
	private static final String tagToken = "token" ;
	private static final String tagWeb = "web" ;

	// XML Attributes
	private static final String action = "action" ;
	private static final String auth = "auth" ;
	private static final String dup = "dup" ;
	private static final String feed = "feed" ;
	private static final String feedKey = "key" ;
	private static final String feedP1 = "p1" ;
	private static final String feedURL = "url" ;
	private static final String guid = "guid" ;
	private static final String headline = "hl" ;
	private static final String id = "id" ;
	private static final String paid = "paid";
	private static final String position = "p" ;
	private static final String recreate = "recreate" ;
	private static final String timestamp = "t" ;
	private static final String token = "token" ;
	private static final String ttl = "ttl" ;
	private static final String exact = "exact" ;


	private static final String UNDERSCORE = "_" ;
	// New Stories Values
	private static final String HVALUE = "h" ; // Headline
	private static final String TVALUE = "t" ; // Timestamp
	private static final String UVALUE = "u" ; // Master Image Url
	private static final String FVALUE = "f" ; // Filler Image Url
	private static final String HTTPVALUE = "http://" ;

	/**
	 * Constructor
	 */
	public MppRSSHandler(MppRSS MppRSS) {		
		super() ;		
		iCache = ItemsDataCache.getInstance() ;
		gCache = GroupDataCache.getInstance() ;
		gCacheTemp = GroupDataCache.getTempInstance() ;
		mMppRSS = MppRSS ;		
	}

	/**
	 * Constructor
	 */
	public MppRSSHandler(MppSearch MppSearch) {		
		super() ;		
		iCache = ItemsDataCache.getInstance() ;
		gCache = GroupDataCache.getInstance() ;
		gCacheTemp = GroupDataCache.getTempInstance() ;
		mMppSearch = MppSearch ;		
	}	

	/**
	 * Returns the temporary cache filled with the bookmarks and feeds parsed so far.
	 */
	public GroupDataCache getNewCache() {
		return gCacheTemp ;
	}

	/**
	 * True once this response carried a bookmark tree or a recreate error.
	 */
	public boolean getAccountChanged() {
		return accountChanged ;
	}
	/**
	 * Object Start Tag
	 */
	public void startElement(String uri, String name, String qName, Attributes atts) {

		if (name.equals(tagFreenews)) {
			String rootToken = atts.getValue(tagToken) ;
			if (rootToken != null) {
				AppSettings.getInstance().setRootToken(rootToken) ;
			}
		}		
		else if (name.equals(tagBookmark)) {
			// Clear Upgrade on the first bookmark retrieved from the server
			if (accountChanged == false) {
				// The first bookmark also creates the synthetic root "G000", so top-level
				// bookmarks have a parent to link to.
				Configuration.clear_upgrade_flag() ;

				// Create All Bookmarks Node
				Bookmark rootBookmark = new Bookmark() ;
				rootBookmark.Label = "All Bookmarks" ; // TODO Localize
				rootBookmark.Id = "G000" ;
				gCacheTemp.addBookmark(rootBookmark) ;
				currentBookmark = rootBookmark ;
				accountChanged = true ;				
			}
			String bID = atts.getValue(id);
			// The filler icon f is read only when a master icon u is present and non-empty.
			String url = atts.getValue(UVALUE) ;
			Bookmark bookmark = new Bookmark();
			bookmark.Id = bID ;			
			// Bookmark Icon
			if ((url != null) && (url.equals("") == false)) {
				bookmark.addImageEnclosure(url);
				url = atts.getValue(FVALUE) ;
				if ((url != null) && (url.equals("") == false)) {
					bookmark.addImageEnclosure(url);
				}
			}						
			// Nesting works like a stack: the new bookmark is registered as a child of the open
			// one and becomes the open one, and the bookmark end tag moves back to its parent by
			// id.
			bookmark.setParentId(currentBookmark.Id);
			currentBookmark.addElement(bID);
			currentBookmark = bookmark;
			gCacheTemp.addBookmark(bookmark);
		}
		
		else if (name.equals(tagFeed)) {
			String fID = atts.getValue(id);
			String fHeadline = atts.getValue(headline) ;
			atts.getValue(feedKey) ;
			String fParam1 = atts.getValue(feedP1) ;
			String fURL = atts.getValue(feedURL) ;
			currentFeed = new Feed();
			// A feed inherits bookmark id and attributes from the enclosing bookmark; outside any
			// bookmark these stay unset.
			if (currentBookmark != null) {
				currentFeed.BookmarkId = currentBookmark.Id;
				currentFeed.setAttribute(currentBookmark.getAttribute());
			}
			currentFeed.Id = fID;
			if (fHeadline != null) {
				if (Diagnostics.getInstance().isEnabled(3)) {
					Diagnostics.i(TAG, "hl=1, currentFeed.setHeadline(TRUE)");
				} 
				// Only hl="1" marks a headline feed; any other present value clears it.
				currentFeed.setHeadline(fHeadline.equals("1"));
			}
			if (fURL != null) {
				currentFeed.Link = fURL;
			}
			if (fParam1 != null) {
				currentFeed.Label = fParam1;
			}

			// Every attribute, including the ones read above, is also copied into the feed's
			// attribute map.
			int count = atts.getLength() ;
			for (int i = 0; i < count; i++) {
				String key = atts.getLocalName(i) ;
				String value = atts.getValue(i) ;
				currentFeed.setFeedAttribute(key, value) ;
			}

			gCacheTemp.addFeed(currentFeed);
		}
		
		else if (name.equals(tagChannel)) {
			String fID = atts.getValue(id);
			String fToken = atts.getValue(token) ;
			String fExact = atts.getValue(exact);
			inChannel = true ;
			// When this response carries the bookmark tree, the channel's feed was just parsed
			// into the temp cache; otherwise it comes from the stored cache. An unknown id leaves
			// currentFeed null, and the channel's items are then skipped.
			if (accountChanged) {
				currentFeed = gCacheTemp.getFeedById(fID) ;
			}
			else {
				currentFeed = gCache.getFeedById(fID) ;
			}
			if (currentFeed != null) {
				// The bookmark's item list is created on demand and registered, so the channel's
				// items have somewhere to go.
				bookmarkItem = iCache.getBookmarkItemById(currentFeed.BookmarkId) ;
				if (bookmarkItem == null) {
					bookmarkItem = new BookmarkItem(currentFeed.BookmarkId) ;
					iCache.AddBookmarkItem(bookmarkItem) ;
				}
				if (fExact != null) {
					currentFeed.setExact(fExact.equals("1"));
				} else {
					currentFeed.setExact(false);
				}
				// Headline feeds drop their earlier items, so the list is rebuilt from this
				// response alone.
				if (currentFeed.isHeadline()) {  
					if (Diagnostics.getInstance().isEnabled(3)) {
						Diagnostics.i(TAG, "currentFeed.isHeadline(), clearing BookmarkItem");
					}
					
					bookmarkItem.clear() ;
				}
				bookmarkItem.setAttribute(currentFeed.getAttribute());
				if (Diagnostics.getInstance().isEnabled(4)) {
					Diagnostics.d(TAG, "Current Boookmark : " + bookmarkItem.Id + ":" + bookmarkItem.Label) ;
				}

				String fTTL = atts.getValue(ttl);
				// ttl is optional; an empty value leaves the bookmark's TTL unchanged.
				if ((fTTL != null) && (fTTL.equals("") == false)) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "TTL = " + fTTL);
					}
					
					int ttl = Utils.ParseInteger(fTTL);
					bookmarkItem.setTTL(ttl);
				}
				bookmarkItem.LoadBookmarkItem(false);
				currentFeed.setToken(fToken) ;
			}
		}
		
		else if (name.equals(tagItem)) {
			if ((bookmarkItem != null) && (currentFeed != null)) {
				currentItem = new RssItem() ;
				currentItem.setAttribute(currentFeed.getAttribute()) ;
				currentItem.setBookmarkId(bookmarkItem.Id);
				currentItem.setFeedId(currentFeed.Id) ;

				String itemid = atts.getValue(id);
				// Search responses carry two extra leading characters in the item id, which are
				// cut off, e.g. "ab42" becomes "42".
				if(mMppSearch != null)
					itemid = itemid.substring(2);
				
				currentItem.setItemId(itemid) ;
				
				String str = atts.getValue(paid) ;
				if ((str != null) && str.equals("1")) {
					currentItem.setPaid(true) ;
				}
				str = atts.getValue(position) ;
				// An explicit p switches the bookmark to position order. Headline items without p
				// get the next slot, e.g. with 3 items already stored the new one gets 4.
				if (str != null ) {
					bookmarkItem.setSortByPosition() ;
					currentItem.setPosition(str);
				}
				else { // Ensure positions for Headline Section
					if (currentFeed.isHeadline()) {
						currentItem.setPosition(bookmarkItem.getItemsCount() + 1);
					}						
				}
				str = atts.getValue(timestamp) ;
				if (str != null) {
					// t is in seconds and is stored in milliseconds, e.g. t=60 becomes 60000.
					currentItem.setTimestamp((Utils.ParseLong(str) * 1000L)) ;
				}
				// The guid attribute is read only for store items.
				if (currentItem.isStore()) {
					str = atts.getValue(guid);     // Game Guid
					if (str != null) {
						currentItem.setGUID(str) ;
					}
				}
				// A dup item points at another item; its feed attribute is resolved to a bookmark
				// id through the stored cache, then the temp cache, and the memo fields are
				// updated. A missing or unknown feed is only logged.
				if (dupItemsEnabled) {
					str = atts.getValue(dup); // dup item
					if (str != null) {
						currentItem.setDupItemId(str) ; // id of feed & item
						str = atts.getValue(feed) ;
						if (str != null) {
							if (str.equals(curDupFeed)) { // save last feed if same
								currentItem.setDupBookmark(curDupBookmark) ;
							}
							else {
								String feedId = str ;
								Feed feed = gCache.getFeedById(feedId);
								if (feed == null) {
									feed = gCacheTemp.getFeedById(feedId) ;
								}
								if (feed != null) {
									curDupFeed = feedId ;
									currentItem.setDupBookmark(feed.BookmarkId);
									curDupBookmark = feed.BookmarkId ;
								}
								else {
									Diagnostics.e(TAG, "Failed to find dup feed = " + feedId) ;
								}
							}
						}
						else {
							Diagnostics.e(TAG, "DUP FEED missing for item id=" + currentItem.getId()) ;
						}
					}
				}
			}
		}
		
		else if (name.equals(tagEnclosure)) {
			String type = atts.getValue(TVALUE) ;
			String url = atts.getValue(UVALUE) ;
			
			if (url == null) {
				// A missing u becomes empty. The buffer opens even without a current item; the
				// text is then collected but not used.
				url = "" ;
			}
			
			sbToken = new StringBuilder() ; // Initialize the buffer
			
			if (currentItem != null) {
				currentEnclosure = new Enclosure(type,url,currentItem.getId()) ;				
			}
			else {
				Diagnostics.w(TAG, "startElement - enclosure, currentItem is null!") ;
			}
		}
		
		else if (name.equals(tagTitle)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
			if ((bookmarkItem != null) && (currentItem != null)) {
				// The h hash becomes the title id only for bookmarks that are not exact and for
				// items that are not sports content.
				if ((bookmarkItem.isExact() == false) && (currentItem.isSportsContent() == false)) {
					String hash = atts.getValue(HVALUE) ;
					if (hash != null) {
						currentItem.setTitleId(hash) ;
					}					
				}
			}
		}
		
		else if (name.equals(tagError)) { // Unhandled error occurred on the server
			String sauth = atts.getValue(auth) ;
			// auth="1" clears the stored auth token, and action="recreate" requests a fresh user
			// once the error tag closes.
			if ((sauth != null) && sauth.equals("1")) {
				AppSettings.getInstance().setAuthToken("") ;
			}
			String actionValue = atts.getValue(action) ;
			if ((actionValue != null) && (actionValue.equals(recreate))) {
				actionRecreate = true ;
				accountChanged = true ;
			}
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
		
		else if (name.equals(tagBehavior)) {
			// Inside a bookmark the attributes go to that bookmark; otherwise they are kept as
			// account-level attributes until freenews ends.
			if (currentBookmark != null) {
				currentBookmark.handleBehaviorAttributes(atts);
			}
			else { // We don't have a bookmark, so user attributes
				behaviorAttributes = new saxAttributesWrapper() ;
				int count = atts.getLength() ;
				for (int i = 0; i < count; i++) {
					String key = atts.getLocalName(i) ;
					String value =atts.getValue(i) ;
					behaviorAttributes.setAttribute(key, value) ;
				} 
			}
		}
		
		else if (name.equals(tagAuth)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
			// Marks that an error inside this block concerns authorization.
			inAuth = true ;
		}
		
		else if (name.equals(tagDesc)) {
			// This tag and the ones below only open the buffer; endElement decides where the text
			// goes.
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
		
		else if (name.equals(tagAuthor)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
		
		else if (name.equals(tagLink)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
		
		else if (name.equals(tagDate)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
		
		else if (name.equals(tagWeb)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
		
		else if (name.equals(tagToken)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
		
		else if (name.equals(tagArticles)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
		
		else if (name.equals(tagRemain)) {
			sbToken = new StringBuilder() ; // Initialize the buffer
		}
	}
	
	/**
	 * Object End Tag
	 */
	public void endElement(String uri, String name, String qName) throws SAXException {
		if (name.equals(tagError)) {
			if (sbToken != null) {
				// The error text is logged and passed to whichever owner the constructor received.
				Diagnostics.e(TAG, sbToken.toString()) ;
				if (mMppRSS != null)
					mMppRSS.setErrorResponse(sbToken) ;
				else if (mMppSearch != null)
					mMppSearch.setErrorResponse(sbToken) ;
			}
			if (actionRecreate) {
				// Recreate clears user data and registers a new user on a background thread with a
				// 5000 ms connect timeout and 3 retries, so parsing is not blocked.
				MppNewUser ps = new MppNewUser(null,false,true) ;
				ps.ClearUserData() ;
				ps.setConnectTimeout(5000) ;
				ps.setRetryCount(3) ;
				Thread thread = new Thread(ps) ;
				thread.start() ;
			}
			if (inAuth) {
				// An auth error sets the auth flag to "0"; a token end tag sets it to "1" and
				// stores the token text.
				AppSettings.getInstance().setAuthWL("0") ;
			}
		}
		else if (name.equals(tagToken)) {
			if (sbToken != null) {
				AppSettings.getInstance().setAuthWL("1") ;
				AppSettings.getInstance().setAuthToken(sbToken.toString()) ;
			}
		}
			
		else if (name.equals(tagBookmark)) {
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG, "End Bookmark:" + currentBookmark);
			}
			
			// Feeds no longer listed in the bookmark's content are purged from its stored items.
			// The open bookmark then returns to its parent, looked up in the temp cache.
			BookmarkItem bItem = iCache.getBookmarkItemById(currentBookmark.Id) ;
			if (bItem != null) {
				bItem.purgeInvalidFeeds(currentBookmark.getContent()) ;
			}
			currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
		}
		
		else if (name.equals(tagFeed)) {
			if (currentFeed != null) {
				if (Diagnostics.getInstance().isEnabled(4)) {
					Diagnostics.d(TAG, "End Feed:" + currentFeed.toString()) ;
				}

				// A feed end needs an open bookmark: the feed id is appended to its content. A
				// missing item list is created, marked dirty and labelled with the bookmark's
				// label.
				currentBookmark.addElement(currentFeed.Id) ;
				BookmarkItem bItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
				if (bItem == null) {
					BookmarkItem bItem1 = new BookmarkItem(currentFeed.BookmarkId);
					iCache.AddBookmarkItem(bItem1);
					bItem1.SetDirty() ;
					bItem1.Label = currentBookmark.Label ;
				}
				// Clearing the feed makes later title and link text fall through to the bookmark.
				currentFeed = null ;
			}
		}
		
		else if (name.equals(tagChannel)) {
			if (bookmarkItem != null) {
				// Timestamp and sort are done only after every item in the channel has been added.
				bookmarkItem.setLastUpdatedNow(); // Now we can update the last updated time
				bookmarkItem.Sort() ;
			}
			currentFeed = null ;
			inChannel = false ;		
		}
		
		else if (name.equals(tagItem)) {
			if ((bookmarkItem != null) && (currentItem != null)) {
				// only add the dup item if its bookmark is not the same as the current bookmark
				if((currentItem.isDupItem() == true) && (currentItem.getBookmarkId().equals(currentItem.getDupBookmark())))
				{
					Diagnostics.e(TAG, "INVALID DUP item, Bookmark=DupBookmark, " + currentItem.toString());
				} else {
					if (Diagnostics.getInstance().isEnabled(5)) {
						Diagnostics.v(TAG, bookmarkItem.toString() + " - AddItem " + currentItem.toString());
					}					
					bookmarkItem.AddItem(currentItem);					
				}
			}
			// Cleared even when the item was skipped, so following text is not attached to a stale
			// item.
			currentItem = null ;
		}
		
		else if (name.equals(tagEnclosure)) {
			if ((currentItem != null) && (currentEnclosure != null)) {
				String content = sbToken.toString() ;
				if (content.startsWith(HTTPVALUE)) {
					currentEnclosure.setUrl(content) ;
				}
				else {
					currentEnclosure.setContent(content) ;
				}
				currentEnclosure.setBookmark(currentItem.getBookmarkId()) ;
				currentItem.addEnclosure(currentEnclosure) ;
				currentEnclosure = null ;				
			}
		}
		
		else if (name.equals(tagTitle)) {
			// Title text goes to the open item; else to the feed outside a channel, with
			// underscores removed and trimmed, e.g. "My_Feed " becomes "MyFeed"; else to the open
			// bookmark, trimmed.
			if ((currentItem != null) && (sbToken != null)) {
				currentItem.setTitleRaw(sbToken.toString()) ;
			}
			else if (sbToken != null) {
				if (currentFeed != null) {
					if (inChannel == false) { // If we are in Channel then leave it alone
						currentFeed.Label = sbToken.toString().replaceAll(UNDERSCORE, "").trim() ;						
					}
				}
				else if (currentBookmark != null) {
					currentBookmark.Label = sbToken.toString().trim() ;
				}
			}
		}
		
		else if (name.equals(tagWeb)) {
			if ((currentFeed != null) && (sbToken != null)) {
				currentFeed.Web = sbToken.toString() ;
			}
		}
		
		else if (name.equals(tagLink)) {
			// The link goes to the open item, or else to the open feed.
			if ((currentItem != null) && (sbToken != null)) {
				currentItem.setItemLink(sbToken.toString());
			}
			else if ((currentFeed != null) && (sbToken != null)) {
				currentFeed.Link = sbToken.toString();
			}
		}
		
		else if (name.equals(tagDesc)) {
			if ((currentItem != null) && (sbToken != null)) {
				currentItem.setAbstract(sbToken) ;
			}
		}
		
		else if (name.equals(tagAuthor)) {
			if ((currentItem != null) && (sbToken != null)) {
				currentItem.setAuthor(sbToken.toString()) ;
			}
		}

		else if (name.equals(tagDate)) { // Set Timestamp
			if ((currentItem != null) && (sbToken != null)) {
				currentItem.setTimestamp(sbToken.toString()) ;
			}
		}
		
		else if (name.equals(tagArticles)) { // Articles in feed
			if ((bookmarkItem != null) && (currentFeed != null)) {			
				// The buffer text is passed to purgeInvalidArticles for the current feed.
				bookmarkItem.purgeInvalidArticles(currentFeed.Id, sbToken.toString()) ;
			}
		}
		else if (name.equals(tagRemain)) {
			// The remain text is passed to whichever owner the constructor received.
			if(mMppRSS != null) {
				mMppRSS.setResponeString(sbToken);
			}
			else if (mMppSearch != null) {
				mMppSearch.setResponeString(sbToken);
			}
		}
		else if (name.equals(tagFreenews)) {
			if (behaviorAttributes != null) {
				// Applies the deferred account-level behavior attributes against the newly built
				// temp cache.
				AppSettings.getInstance().handleBehaviorAttributes(gCacheTemp, behaviorAttributes) ;
			}
		}
		// The buffer is closed after every end tag, so text between sibling tags is never
		// collected.
		sbToken = null ;
	}
	
	/**
	 * Object Value
	 */
	public void characters(char[] ch, int start, int length) {
		if (sbToken != null) {
			// SAX may deliver one text node in several calls; appending joins the pieces.
			sbToken.append(ch, start, length);
		}
	}
	

}
