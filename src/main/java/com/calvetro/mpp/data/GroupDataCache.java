/*
 * Keeps the app's bookmark tree and feed list in memory as one shared instance, and saves it to a
 * cache file through CacheFileTool and the Serialize/Deserialize pair. Each collection is held
 * twice, as an ordered list and an id-keyed map, and add, remove and clear update both together
 * under a lock on the list. Bookmarks form a tree through their comma-separated content, whose
 * entries name child bookmarks or feeds; the traversal methods walk it from "G000" down. Feed
 * tokens can be exported as one string and applied back later. A separate cache can be built with
 * getTempInstance, filled, and installed with replaceInstance.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class GroupDataCache implements ISerializable
{
	private final static String TAG = "GroupDataCache";
	private final static String FILENAME = "groupcache.dat";
	/**
	 * Shared instance; getInstance and replaceInstance only create or swap it while holding mLock.
	 */
	private static GroupDataCache _SingleInstance = null;
	private static final Object mLock = new Object();
	/**
	 * Notification flags are raised by their setters, read through isStructureModified and
	 * isIgnoreDefaltsSet, and cleared together by resetNotifications.
	 */
	private boolean mParentAccountChanged = false;
	private boolean mIgnoreDefaults = false;

	/**
	 * The list keeps insertion order for index access and serialization, and the map gives lookup
	 * by Id; both must hold the same objects.
	 */
	private final List<Bookmark> Bookmarks = new ArrayList<Bookmark>();
	private final HashMap<String,Bookmark> bookmarksMap = new HashMap<String,Bookmark>();
	private final List<Feed> Feeds = new ArrayList<Feed>();
	private final HashMap<String,Feed> feedMap = new HashMap<String,Feed>();

    private boolean _Dirty = false;

    private GroupDataCache()
    {
    }

    public boolean IsDirty() {
    	return _Dirty;
    }

    public void SetDirty() {
    	_Dirty = true;
    }

    public boolean isStructureModified() { return mParentAccountChanged; }
    public boolean isIgnoreDefaltsSet() { return mIgnoreDefaults; }

    public void resetNotifications() {
    	mParentAccountChanged = false;
    	mIgnoreDefaults = false;
    }

	public void setParentAccountModifiedFlag() { mParentAccountChanged = true; }
	public void setIgnoreDefaultsFlag() { mIgnoreDefaults = true; }

	/**
	 * Returns a fresh empty cache that is not the shared instance, for example to load into before
	 * passing it to replaceInstance.
	 */
	public static GroupDataCache getTempInstance() {	return new GroupDataCache(); }

	public static void replaceInstance(GroupDataCache gCache) {
		synchronized(mLock) {
			Diagnostics.d(TAG, "replaceInstance");
			// A cache that is not available, with at most one bookmark and no feeds, is ignored,
			// and the current instance stays in place.
			if(gCache.isAvailable()) {
				// Clears the previous singleton, if one exists, before swapping.
				if(_SingleInstance != null)
					_SingleInstance.Clear();
				_SingleInstance = null;
				_SingleInstance = gCache;
			}
		}
	}

    /**
     * Creates and loads the instance on first use, and also treats an instance whose bookmark list
     * is empty as lost, replacing it with a freshly loaded one.
     */
    public static GroupDataCache getInstance()
    {
    	synchronized(mLock) {
    		if(_SingleInstance == null) {
	            _SingleInstance = new GroupDataCache();
	            _SingleInstance.LoadFromCache();
    		} else if(_SingleInstance.Bookmarks.size() == 0) {
    			Diagnostics.e(TAG, "Singleton lost members !!!");
	            _SingleInstance = new GroupDataCache();
	            _SingleInstance.LoadFromCache();
    		}
    	}
		return _SingleInstance;
    }

    public ArrayList<Bookmark> getChildBookmarks(String bookmarkId) {
    	ArrayList<Bookmark> blist = new ArrayList<Bookmark>();
    	Bookmark bmark = getBookmarkById(bookmarkId);
    	if(bmark != null) {
	    	// Content is a comma-separated list of child ids; ids not found in the bookmark map,
	    	// such as feed ids, are skipped.
	    	String[] content = bmark.getContent().split(",");
	    	for (String bid : content)
	    	{
	    		Bookmark bookmark = null;
	    		if(bookmarksMap.containsKey(bid))
					bookmark = bookmarksMap.get(bid);
	    		if(bookmark != null) {
	    			boolean bAddToList = true;
	    			// The saved folder is hidden when its item list reports zero items, and its
	    			// label is reloaded from resources on every call.
	    			if(bid.equals("GSAVED")) {
						BookmarkItem savedBookmark = ItemsDataCache.getInstance().getBookmarkForSaved();
						if (null != savedBookmark) {
							if (0 == savedBookmark.getItemsCount()) {
								bAddToList = false;
							}
						}
	    				bookmark.Label = Configuration.getApplicationContext().getString(R.string.favorites); // ensure localization ok
	    			} else if(bookmark.isUpgrade()) {
	    				Diagnostics.i(TAG, "UPGRADE detected.");
	    				if(bookmark.isRequired())
	    					Configuration.setUpgradeFlag("REQUIRED");
	    				else
	    					Configuration.setUpgradeFlag("OPTIONAL");
	    				bAddToList = false;
	    			}
	
	    			if(bAddToList)
	    				blist.add(bookmark);
	    		}
	    	}
    	}
    	return blist;
    }

    public Bookmark getRootBookmark() { return getBookmarkById("G000"); }

    /**
     * Created on first request if absent; unlike createSavedFolder, this does not add it to the
     * root's content, so getChildBookmarks on the root does not list it.
     */
    public Bookmark getSearchBookmark() {
		Bookmark bookmark = getBookmarkById("GSEARCH");
		if(bookmark == null)
			bookmark = createSearchFolder();
		return bookmark;
    }

    public Bookmark getSavedBookmark() {
		Bookmark bookmark = getBookmarkById("GSAVED");
		if(bookmark == null)
			bookmark = createSavedFolder();
		return bookmark;
    }

    /**
     * This finder and the two below return the first match in list order, or null when none
     * matches.
     */
    public Bookmark getUpgradeBookmark() {
		int count = Bookmarks.size();
		for(int i = 0; i < count; ++i) {
			Bookmark bookmark = Bookmarks.get(i);
			if(bookmark.isUpgrade())
				return bookmark;
		}
		return null;
    }

    public Bookmark getMyFeedsBookmark() {
		int count = Bookmarks.size();
		for(int i = 0; i < count; ++i) {
			Bookmark bookmark = Bookmarks.get(i);
			if(bookmark.isFeed())
				return bookmark;
		}
		return null;
    }

	public Bookmark getAlertsBookmark() {
		int count = Bookmarks.size();
		for(int i = 0; i < count; ++i) {
			Bookmark bookmark = Bookmarks.get(i);
			if(bookmark.isAlert())
				return bookmark;
		}
		return null;
    }

    /**
     * Adds GSAVED under the root, links it into the root's content, and adds a non-browseable
     * FSAVED feed whose bookmark id points back to GSAVED.
     */
    public Bookmark createSavedFolder() {
		String savedLabel = Configuration.getApplicationContext().getString(R.string.favorites);

		Bookmark sBookmark = new Bookmark("GSAVED", savedLabel, "FSAVED");
		sBookmark.setAttribute("[saved]");
		sBookmark.setParentId("G000");
		addBookmark(sBookmark);

		Bookmark root = getRootBookmark();
		if(root != null)
			root.addElement("GSAVED");

		Feed sfeed = new Feed("FSAVED", savedLabel);
		sfeed.setAttribute("[saved]");
		sfeed.setBrowseable(false);
		sfeed.setBookmarkId("GSAVED");
		addFeed(sfeed);

		return sBookmark;
    }

    private Bookmark createSearchFolder() {
		String searchLabel = Configuration.getApplicationContext().getString(R.string.search);

		Bookmark sBookmark = new Bookmark("GSEARCH", searchLabel, "F100");
		sBookmark.setAttribute("[search]");
		sBookmark.setParentId("G000");
		sBookmark.setDisplayIndex(0);
		sBookmark.parseColor("cf3428");
		addBookmark(sBookmark);

		Feed sfeed = new Feed("F100", searchLabel);
		sfeed.setAttribute("[search]");
		sfeed.setBrowseable(false);
		sfeed.setBookmarkId("GSEARCH");
		addFeed(sfeed);

		return sBookmark;
    }

    public void createMoreFolder() {
        int navigator_layout = AppSettings.getInstance().navigator_layout();
        if (navigator_layout == 1 ||
            navigator_layout == 2)
        {
            String moreLabel = Configuration.getApplicationContext().getString(R.string.more);
            Bookmark mBookmark = new Bookmark("GMORE", moreLabel, "");
            mBookmark.setParentId("G000");
            addBookmark(mBookmark);
            Bookmark root = getRootBookmark();
            if(root != null)
                root.addElement("GMORE");
        }
    }

	public Bookmark getBookmarkWithAttribute(String attributes)
	{
		synchronized (Bookmarks)
		{
			Bookmark rGroup = null;
			// Expects one wrapper character on each side; for example "[saved,search]" becomes
			// "saved" then "search". Earlier attributes take priority over list order, and strings
			// shorter than two characters make substring throw.
			attributes = attributes.substring(1, attributes.length() - 1);
			String[] attrs = attributes.split(",");
			for(String attr : attrs) {
	            Iterator<Bookmark> bookmarkIter = Bookmarks.iterator();
	            while (bookmarkIter.hasNext())
	            {
	                Bookmark bmark = bookmarkIter.next();
	                if (bmark.containsAttribute(attr))
					{
						rGroup = bmark;
						break;
					}
	            }
	            if(rGroup != null)
	            	break;
			}

			return rGroup;
		}
	}

	/**
	 * For example, "News/Sports" finds the root child labelled News, ignoring case, then that
	 * folder's child labelled Sports, and returns its Id. It returns "" as soon as a segment has
	 * no match, or when there is no root.
	 */
	public String getBookmarkIdFromPath(String path)
	{
		String[] path_elements = path.split("/");
		Bookmark bookmark = getRootBookmark();

		if (bookmark != null)
		{
			for (String folder : path_elements)
			{
				// Children come from getChildBookmarks, so hidden entries such as upgrade
				// bookmarks or an empty saved folder can never match a segment.
				ArrayList<Bookmark> children = getChildBookmarks(bookmark.Id);

				bookmark = null;

				int count = children.size();
				for (int i = 0; i < count; ++i)
				{
					Bookmark child = children.get(i);
					if (child.Label.compareToIgnoreCase(folder) == 0)
					{
						bookmark = child;
						break;
					}
				}

				if (bookmark == null)
					return "";
			}
		}

		return (bookmark != null)? bookmark.Id : "";
	}

	public Bookmark getBookmarkWithLabel(String parentLabel, String label)
	{
		int count = Bookmarks.size();

		for (int i = 0; i < count; ++i)
		{
			Bookmark bookmark = Bookmarks.get(i);
			if (bookmark.Label.equals(label))
			{
				// With a non-empty parentLabel, a label match only counts if some bookmark
				// labelled parentLabel has an Id equal to its containerId; otherwise the first
				// label match wins.
				if (parentLabel.length() > 0)
				{
					for (int j = 0; j < count; ++j)
					{
						Bookmark pfolder = Bookmarks.get(j);
						if (pfolder.Label.equals(parentLabel))
						{
							if (bookmark.containerId.equals(pfolder.Id))
								return bookmark;
						}
					}
					continue;
				}
				return bookmark;
			}
		}

		return null;
	}

	public String getFeedsIds()
	{
		StringBuilder feeds = new StringBuilder();

		synchronized(Feeds)
		{
			for(Feed feed : Feeds)
			{
				if(feeds.length() > 0)
					feeds.append(",");
    			feeds.append(feed.Id);
			}
		}

		return feeds.toString();
	}

	public String getTokens()
	{
		StringBuilder feeds = new StringBuilder();
		// The format is the root token, then ";id,token" for each feed, for example "R;F1,a;F2,b";
		// saved and search feeds are left out. applyTokenList reads this same format back.
		feeds.append(AppSettings.getInstance().getRootToken());

		synchronized(Feeds)
		{
			for(Feed feed : Feeds)
			{
				if(!feed.isSaved() && !feed.isSearch()) {
	    			feeds.append(";");
	    			feeds.append(feed.Id);
	    			feeds.append(",");
	    			feeds.append(feed.getToken());
				}
			}
		}

		return feeds.toString();
	}

	public void clearTokens()
	{
		synchronized(Feeds)
		{
			for(Feed feed : Feeds)
				feed.setToken("");
		}
	}

	public void applyTokenList(String list)
	{
		Diagnostics.i(TAG, "applyTokenList="+list);
		if (list != null && list.length() > 0)
		{
			String[] arrList = list.split(";");
			// Element 0 is the root token and is skipped. Pairs that do not split into exactly two
			// parts are ignored.
			if (arrList.length > 1)
			{
				int count = arrList.length;
				for (int i = 1; i < count; ++i)
				{
					String pair = arrList[i];
					String[] arrPair = pair.split(",");
					if (arrPair.length == 2)
					{
						String feedid = arrPair[0];
						String ftoken = arrPair[1];
						Feed feed = null;
						if(feedMap.containsKey(feedid))
							feed = feedMap.get(feedid);

						// Only feeds whose token is still empty receive one, so tokens already set
						// are kept.
						if (feed != null && feed.getToken().length() == 0)
							feed.setToken(ftoken);
					}
				}
			}
		}
	}

	// Counts feeds in the bookmark and all of its nested bookmarks
	public int getFeedsCount(String bookmarkId)
	{
		int feedsCount = 0;

        // An explicit stack drives a depth-first walk: entries that are bookmarks are pushed,
        // feeds are counted, and unknown ids are ignored. For example, G1 = "F1,G2" and G2 = "F2"
        // gives 2.
        Stack<String> stack = new Stack<String>();
        stack.push(bookmarkId);

        while(stack.size() > 0)
		{
        	String id = stack.pop();
			Bookmark group = getBookmarkById(id);
	    	if(group != null) {
				String[] groups = group.getContent().split(",");
				for (int i = 0; i < groups.length; ++i)
				{
					String str = groups[i];
					if (str.length() > 0) {
						if (getBookmarkById(str) != null)
							stack.push(str);
						else if (getFeedById(str) != null)
							feedsCount += 1;
					}
				}
			}
		}

		return feedsCount;
	}

	// Collects feed ids from the bookmark and all of its nested bookmarks
	public String getFeedIds(String bookmarkId)
	{
		StringBuilder feeds = new StringBuilder();

        // Same walk as getFeedsCount. A folder's own feeds are appended before any nested folder
        // is popped, so G1 = "G2,F1" with G2 = "F2" yields "F1,F2".
        Stack<String> stack = new Stack<String>();
        stack.push(bookmarkId);

        while(stack.size() > 0)
		{
        	String id = stack.pop();
			Bookmark group = getBookmarkById(id);
	    	if(group != null) {
				String[] groups = group.getContent().split(",");
				for (int i = 0; i < groups.length; ++i)
				{
					String str = groups[i];
					if (str.length() > 0) {
						if (getBookmarkById(str) != null)
							stack.push(str);
						else if (getFeedById(str) != null)
						{
							Feed feed = getFeedById(str);
							feeds.append(feed.Id);
							feeds.append(",");
						}
					}
				}
			}
		}

		// Drops the trailing comma left by the loop.
		return feeds.length() > 0 ? feeds.deleteCharAt(feeds.length()-1).toString() : "";
	}

	/**
	 * A cache holding only one bookmark, such as the root alone, counts as unavailable; this
	 * blocks both replaceInstance and saving.
	 */
	public boolean isAvailable() { return (Bookmarks.size() > 1 || Feeds.size() > 0); }

	public void addBookmark(Bookmark bookmark)
	{
		synchronized(Bookmarks)
		{
			// A duplicate Id is ignored, and the first object stored under it stays.
			if(!bookmarksMap.containsKey(bookmark.Id)) {
				bookmarksMap.put(bookmark.Id, bookmark);
				Bookmarks.add(bookmark);
			} 
		}
	}

	public boolean removeBookmark(String id)
	{
		boolean bRet = false;
		// Looks up by Id, then removes that object from the list and the same key from the map.
		Bookmark group = getBookmarkById(id);

		synchronized(Bookmarks)
		{
			if(group != null && Bookmarks.remove(group)) {
				bookmarksMap.remove(id);
				bRet = true;
			}
		}

		return bRet;
	}

	public boolean removeFeed(String id)
	{
		boolean bRet = false;
		Feed category = getFeedById(id);

		synchronized(Feeds)
		{
			if(category != null && Feeds.remove(category)) {
				feedMap.remove(id);
				bRet = true;
			}
		}

		return bRet;
	}

	public void addFeed(Feed feed)
	{
		synchronized(Feeds)
		{
			if(!feedMap.containsKey(feed.Id)) {
				feedMap.put(feed.Id, feed);
				Feeds.add(feed);
			}
		}
	}

	public Bookmark getBookmarkById(String groupId)
	{
		Bookmark rGroup = null;

		if(groupId != null && groupId.length() > 0)
			rGroup = bookmarksMap.get(groupId);

		return rGroup;
	}

	public Feed getFeedById(String feedId)
	{
		Feed rGroup = null;

		synchronized(Feeds) {
			if(feedId != null && feedId.length() > 0 && feedMap.containsKey(feedId))
				rGroup = feedMap.get(feedId);
		}

		return rGroup;
	}

	public Feed getFeedByLink(String link)
	{
		synchronized(Feeds)
		{
			if(link != null && link.length() > 0)
			{
				int count = Feeds.size();
				for(int i=0;i<count;++i)
				{
					Feed feed = Feeds.get(i);
					if(feed != null)
					{
						if(feed.isStock() && feed.Link.startsWith(link)) {
							return feed;
						} else if(feed.Link.equals(link)) {
							return feed;
						}
					}
				}
			}
		}

		return null;
	}

	public void Clear()
	{
		clearBookmarks();
		clearFeeds();
	}

	public void clearBookmarks() {
		synchronized (Bookmarks)
		{
			Bookmark savedGroup = getBookmarkById("");
			bookmarksMap.clear();
			Bookmarks.clear();
			if(savedGroup != null)
				addBookmark(savedGroup);
		}
	}

	public void clearFeeds() {
		synchronized(Feeds)
		{
			Feed savedCategory = getFeedById("");
			Feeds.clear();
			feedMap.clear();
			if(savedCategory != null)
				addFeed(savedCategory);
		}
	}

	/**
	 * Merges the items of the argument into this cache by reference. An item with the same Id is
	 * replaced and moves to the end of the list; new items are appended.
	 */
	public void copyTo(GroupDataCache from)
	{
		int count = from.getBookmarkCount();
		for(int i=0;i<count;++i) {
			Bookmark b = from.getBookmarkItem(i);
			removeBookmark(b.Id);
			addBookmark(b);
		}

		count = from.getFeedCount();
		for(int i=0;i<count;++i) {
			Feed f = from.getFeedItem(i);
			removeFeed(f.Id);
			addFeed(f);
		}
	}

	public Bookmark getBookmarkItem(int position) { return Bookmarks.get(position); }
	public int getBookmarkCount() { return Bookmarks.size(); }
	private Feed getFeedItem(int position) { return Feeds.get(position); }
	private int getFeedCount() { return Feeds.size(); }

	/**
	 * Saves, then drops the instance, so the next getInstance reloads from the file.
	 */
	public static void Unload()
	{
		if(_SingleInstance != null)
		{
	        _SingleInstance.InternalSaveToCache();
	        _SingleInstance = null;
		}
	}

	protected void LoadFromCache() 
	{
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
		tool.Load(this);
    }

	public static boolean SaveToCache()
	{
		return (_SingleInstance != null)? _SingleInstance.InternalSaveToCache() : false;
	}
	
	protected boolean InternalSaveToCache() 
    {
    	boolean bRet = false;

    	// Writing is skipped when the cache is not available, so an emptied cache does not
    	// overwrite the file; in that case the result is false.
    	if(isAvailable())
		{
	    	Diagnostics.d(TAG, "InternalSaveToCache()");
	        CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
	    	bRet = tool.Save(this);
		} else {
			Diagnostics.w(TAG, "Cache is gone, recovering...");
        }

        return bRet;
    }

	/**
	 * Factory hooks used by Deserialize, letting a subclass read its own Bookmark and Feed types.
	 */
	protected Bookmark onCreateBookmark() { return new Bookmark(); }
	protected Feed onCreateFeed() { return new Feed(); }

	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		Bookmarks.clear();
		// Stream layout is bookmark count, bookmarks, feed count, feeds, which is the same order
		// Serialize writes.
		int count = reader.readInt();

		for(int i = 0; i < count; i++)
		{
			Bookmark item = onCreateBookmark();
			item.Deserialize(reader, version);
			bookmarksMap.put(item.Id, item);
			Bookmarks.add(item);
		}

		Feeds.clear();
		count = reader.readInt();

		for(int i = 0; i < count; i++)
		{
			Feed item = onCreateFeed();
			item.Deserialize(reader, version);
			feedMap.put(item.Id, item);
			Feeds.add(item);
		}

		return true;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		synchronized(Bookmarks)
		{
			int size = Bookmarks.size();
			// The count written first must equal the number of records that follow, so null
			// entries are subtracted here and skipped when writing.
			int count = size;
			for(int i = 0; i < size; i++)
			{
				Bookmark grp = Bookmarks.get(i);
				if(grp == null)
					count--;
			}

			writer.writeInt(count);
			for(int i = 0; i < size; i++)
			{
				Bookmark grp = Bookmarks.get(i);
				if(grp != null)
					grp.Serialize(writer);
			}
		}

		synchronized(Feeds)
		{
			int size = Feeds.size();
			int count = size;
			for(int i = 0; i < size; i++)
			{
				Feed cat = Feeds.get(i);
				if(cat == null)
					count--;
			}

			writer.writeInt(count);
			for(int i = 0; i < size; i++)
			{
				Feed cat = Feeds.get(i);
				if(cat != null)
					cat.Serialize(writer);
			}
		}

		return true;
	}
}
