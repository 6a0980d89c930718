/*
 * Requests the catalog and, when asked to, rebuilds it from the gzipped XML reply as a tree of
 * bookmarks and feeds in a temporary GroupDataCache. ConstructPOST sends the auth token, password
 * and optional alert and root flags. ProcessResponse then streams the reply through the inner SAX
 * handler, which keeps a current bookmark that moves down on each bookmark start tag and back up
 * through the cache's parent lookup on each end tag. setRootParams must be called before the
 * request to fetch a subtree under a given root title; without a root id the whole catalog is
 * built under a synthetic root and its availability decides whether browsing is enabled.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppCatalog extends MppServerBase {

	private static final String TAG = "MppCatalog";

	private static final String ROOT = "root";

	private static final String REMOVEABLE = "R";

	private static final String FIXED = "F";

	private static final String ALERT = "alert";
	
	protected boolean mAlerts = false;
	
	/**
	 * Stays null when the object was built with processResponse false, so getCatalogCache then
	 * returns null and ProcessResponse does nothing.
	 */
	private GroupDataCache gCacheTemp = null;
	
	private boolean mProcessResponse = true;
	
	private boolean mUsesRoot = false;
	
	/**
	 * An empty root id marks a full-catalog request; a non-empty one means only a subtree is
	 * parsed.
	 */
	private String mRootBookmarkId = "";
	private String mRootTitle = "";
	
	public MppCatalog(ISupportProgress mProgress, boolean processResponse) {
		super(mProgress);
		
		mProcessResponse = processResponse;
		
		if(mProcessResponse)
			gCacheTemp = GroupDataCache.getTempInstance();
		
		SERVLET = "catalog?";
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	public void enableRoot(){
		mUsesRoot=true;
	}
	
	/**
	 * Stores the root and switches on the root parameter, so the POST carries root with the given
	 * title.
	 */
	public void setRootParams(String rootId, String title){
		mRootBookmarkId = rootId;
		mRootTitle = title;
		enableRoot();
	}
	
	public String getRootBookmarkId(){
		return mRootBookmarkId;
	}
	
	public GroupDataCache getCatalogCache(){
		return gCacheTemp;
	}
	
	@Override
	public int getCallId() {
		return 304;
	}

	@Override
	protected void initialze_proxy() {

	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
			
			strBuilder.append(super.ConstructPOST());
			
			// The token is sent only when one is stored, while the password is always sent.
			String auth_t = AppSettings.getInstance().getAuthToken();
			if(auth_t.length()>0)
				addParam(strBuilder, "auth_t", auth_t);
			addParam(strBuilder, "pw", AppSettings.getInstance().getPassword());
			
			
			if(mAlerts)
				addParam(strBuilder, ALERT, "1");

			if(mUsesRoot)
				addParam(strBuilder, ROOT, mRootTitle);
			
		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		if(mProcessResponse){
			try {

				ByteArrayInputStream stm = new ByteArrayInputStream(data);

				// Unlike the auth reply, this reply must be gzipped; otherwise the IOException is
				// logged and nothing is parsed.
				GZIPInputStream gs = new GZIPInputStream(stm);

				SAXParserFactory spf = SAXParserFactory.newInstance();

				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();

				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
					/* parser does not support these features */
				}

				myXmlHandler handler = new myXmlHandler();

				xr.setContentHandler(handler);

				xr.parse(new InputSource(gs));

				// Only a full catalog decides whether browsing is available.
				if(mRootBookmarkId.length()==0)
					AppSettings.getInstance().setIsBrowseable(gCacheTemp.isAvailable());

			} catch (IOException e) {
				Diagnostics.e(TAG, e);
			} catch (SAXException e) {
				Diagnostics.e(TAG, e);
			} catch (ParserConfigurationException e) {
				Diagnostics.e(TAG, e);
			} catch(Exception e) {
				Diagnostics.e(TAG, e);
			}
		}
		
		return true;
	}

	private class myXmlHandler extends DefaultHandler {
		private static final String tagBookmark = "bookmark";
		private static final String tagFeed = "feed";
		private static final String tagBehavior = "behavior";
		private static final String tagTitle = "title";
		private static final String tagLink = "link";
		
		private static final String id = "id";

		private static final String attrSubscribed = "s";

		private static final String attrConfig = "cfg";
		
		/**
		 * Set on the first bookmark element so the synthetic root is created at most once per
		 * parse.
		 */
		private boolean accountChanged = false;
		private Bookmark currentBookmark = null;
		private Feed currentFeed = null;
		
		private StringBuilder sbToken = null;
		
		private boolean inFeed = false;
		private boolean inCatleaf = false;

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			if(name.equals(tagBookmark)){
				if(!accountChanged) {
					// For a full catalog the first bookmark hangs under a synthetic root with id
					// G000; for a subtree the first bookmark gets no parent and becomes current
					// below.
					if(mRootBookmarkId.length()==0) {
						Bookmark rootBookmark = new Bookmark();
						rootBookmark.Id  = "G000";
						gCacheTemp.addBookmark(rootBookmark);
						currentBookmark = rootBookmark;
					}
					accountChanged = true;
				}
				
				String bID = atts.getValue(id);

				// The new bookmark is registered under the current one, added to the cache, and
				// becomes current so nested elements attach to it.
				Bookmark bookmark = new Bookmark();
				bookmark.Id = bID;

				if(currentBookmark != null){
					bookmark.setParentId(currentBookmark.Id);
					currentBookmark.addElement(bID);
					
					int count = atts.getLength();
					
		            for (int i = 0; i < count; i++) {
		                String key = atts.getLocalName(i);
		                String value = atts.getValue(i);
		                currentBookmark.setProperty(key, value);
		            }					
		        } else if(mRootBookmarkId.length()==0){
		        	Diagnostics.w(TAG, "currentBookmark == null");
		        }
				
				// Inside a catleaf bookmark the s and cfg attributes are not read; outside, s of
				// "1" marks the bookmark subscribed, cfg of "1" marks manageable content and cfg
				// of "F" sets visibility true.
				if(!inCatleaf){					
					String sub = atts.getValue(attrSubscribed);
					if(sub != null)
						bookmark.Subscribed = sub.equals("1");

					String cfg = atts.getValue(attrConfig);
					if(cfg != null){
						bookmark.setHasManageableContent(cfg.equals("1"));
						
						bookmark.setVisibility(cfg.equals(FIXED));
					}						
				}
					
				gCacheTemp.addBookmark(bookmark);

				currentBookmark = bookmark;
				
			} else if(name.equals(tagFeed)){				
					
				// Feeds inside a catleaf are not created; currentFeed is set to null so later
				// title text is dropped.
				if(!inCatleaf){
					String fID = atts.getValue(id);
					currentFeed = new Feed();
					if(currentBookmark != null) {
						currentFeed.BookmarkId = currentBookmark.Id;
						// A feed inherits its bookmark's id and attribute.
						currentFeed.setAttribute(currentBookmark.getAttribute());
					}
					
					String sub = atts.getValue(attrSubscribed);
					if(sub != null)
						currentFeed.Subscribed = sub.equals("1");

					currentFeed.Id = fID;
					
					/*Insert in the cache*/
					gCacheTemp.addFeed(currentFeed);
					
				} else {
					currentFeed = null;
				}
				inFeed = true;
				
			} else if(name.equals(tagBehavior)){
				if(currentBookmark!=null){
					currentBookmark.handleBehaviorAttributes(atts);
					// The catleaf state follows the current bookmark once its behavior element is
					// seen, and endElement restores it from the parent.
					inCatleaf = currentBookmark.isCatLeaf();
				}
				
			} else if (name.equals(tagTitle)){
				sbToken = new StringBuilder();
				
			} else if(name.equals(tagLink) && !inCatleaf){
				sbToken = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) throws SAXException {
			if(name.equals(tagBookmark)){
				if(currentBookmark != null){									
					// Moving up is done by looking the parent id up in the cache; if the lookup
					// finds nothing, currentBookmark becomes null and later elements are not
					// attached.
					currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());					
				} else {
					Diagnostics.w(TAG, "currentBookmark == null");
				}
				if (currentBookmark != null)
					inCatleaf = currentBookmark.isCatLeaf();
				
			} else if(name.equals(tagFeed)){
				// Feed ids are listed in the bookmark in the order the feeds close.
				if(!inCatleaf && currentBookmark != null)
					currentBookmark.addElement(currentFeed.Id);
				
				inFeed = false;
				
			} else if (name.equals(tagTitle)){
				if(sbToken != null){					
					if(inFeed){
						if(currentFeed != null){							
							// Feed labels lose every underscore and then outer spaces, so
							// "_My_Feed_ " becomes "MyFeed"; bookmark labels are only trimmed.
							currentFeed.Label = sbToken.toString().replaceAll("_", "").trim();							
						}
					} else if(currentBookmark != null){						
						currentBookmark.Label = sbToken.toString().trim();
					}					
				}
				
			} else if(name.equals(tagLink) && inFeed){
				if(sbToken != null)
					currentFeed.Link = sbToken.toString();
			}
			
			// Clearing the buffer at every end tag keeps text of other elements out of the next
			// title or link.
			sbToken = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if(sbToken != null){
				sbToken.append(ch, start, length);
			}
		}
	}
}
