/*
 * Keeps one folder's BaseItem entries as an ordered list plus an id map. It loads them from and
 * saves them to a per-folder cache file named after Id, and decides when the folder is stale and
 * needs a refresh. Getters call LoadBookmarkItem(false) first, so the cache is read lazily the
 * first time the contents are needed. Every change sets _Dirty, and SaveBookmarkItem writes only
 * while the folder is both loaded and dirty. The class registers itself as a DataSetObserver on
 * each item, so a change reported by an item also marks the folder dirty. Serialize writes fields
 * in a fixed order, and Deserialize reads them back with version checks for older files.
 */
package com.calvetro.mpp.data;

import android.database.DataSetObserver;
import android.graphics.Bitmap;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Extends DataSetObserver only so it can register on its items; onChanged then flags the folder
 * dirty.
 */
public class BookmarkItem extends DataSetObserver implements ISerializable
{
    protected static final String TAG = "BookmarkItem";
    private static final int SECS_PER_MINUTE = 60;
	/**
	 * itemsMap gives lookup by item id and Items gives display order; most methods change both
	 * together while holding the Items lock.
	 */
	protected HashMap<String, BaseItem> itemsMap = new HashMap<String, BaseItem>();
	protected ArrayList<BaseItem> Items = new ArrayList<BaseItem>();
    /**
     * Filled by setAttribute from the attrs string; the isSoccerContent, isFootballContent,
     * isCustom and isPhoto checks all test this list.
     */
    protected final ArrayList<Group.Attributes> attributes = new ArrayList<Group.Attributes>();
	public String Id="";
	public String Label="";
	// one hour
	public long StaleLimit = 1000L*SECS_PER_MINUTE*60;
	protected Bitmap Image = null;
	protected boolean _Dirty = false;
	protected boolean _loaded = false;
    /**
     * While true, isStale reports false whatever the timestamps say.
     */
    protected boolean _updatePending = false;
  	protected int _unread = 0;
	protected int _total = 0;

	protected boolean _Sorted = false;
    protected boolean _Exact = false;
    protected boolean _SortByPosition = false;
    protected String attrs = "";
    private String topParentId = "";
    private long _lastUpdated = 0;
	/**
	 * Seconds, since isStale multiplies it by 1000; 0 means no ttl has been set.
	 */
	private int _ttl = 0;

	public BookmarkItem(String ID)
	{
        // max_items is static and shared by all folders; -1 means the configured limit has not
        // been read yet, so it is read once by the first constructor.
        if (max_items == -1) {
            max_items = Configuration.max_items_per_folder();
        }
		Id = ID;
	}

    /**
     * Strips spaces, drops the first and last characters, then splits on commas; for example "[A,
     * B]" becomes "[A,B]", then "A,B", giving the keys A and B. Keys that Group does not recognise
     * are skipped, and repeated calls add to the existing list rather than replace it.
     */
    public void setAttribute(String attr)
    {
        attrs = attr;
        if (0 < attrs.length()) {
            attrs = attrs.replace(" ", "");
            String[] arr = attrs.substring(1, attrs.length() - 1).split(",");
            for (String ele : arr) {
                Group.Attributes attribute = Group.attributeFromKey(ele);
                if (null != attribute) {
                    attributes.add(attribute);
                }
            }
        }
    }
    public String getAttributes()
    {
        return attrs;
    }
	/**
	 * Sums the item sizes under the list lock.
	 */
	public int sizeof()
	{
		int size_in_bytes = 0;
		synchronized(Items)
		{
			for (BaseItem item : Items)
			{
			    size_in_bytes += item.sizeof();
			}
		}

	  return size_in_bytes;
	}

    @Override
    public String toString()
    {
    	return "BookmarkItem:"+Label;
    }

	public boolean IsLoaded()
	{//Public
		return _loaded;
	}
	
	public boolean IsDirty()
	{//Public
		return _Dirty;
	}

    public boolean isSportsContent()
    {
        return isSoccerContent() || isFootballContent();
    }

    public boolean isSoccerContent()
    {
        return attributes.contains(Group.Attributes.SoccerTeams) ||
                attributes.contains(Group.Attributes.SoccerMatchesTeam) ||
                attributes.contains(Group.Attributes.SoccerMatchesStage) ||
                attributes.contains(Group.Attributes.SoccerMatchesWeek);
    }

    public boolean isFootballContent()
    {
        return attributes.contains(Group.Attributes.FootballTeams) ||
                attributes.contains(Group.Attributes.FootballSchedule) ||
                attributes.contains(Group.Attributes.FootballGame) ||
                attributes.contains(Group.Attributes.FootballRoster) ||
                attributes.contains(Group.Attributes.FootballDepth) ||
                attributes.contains(Group.Attributes.FootballStatsTeam) ||
                attributes.contains(Group.Attributes.FootballStatsPlayer);
    }

    public boolean isSoccerTeams()
    {
        return attributes.contains(Group.Attributes.SoccerTeams);
    }

    public boolean isFootballTeams()
    {
        return attributes.contains(Group.Attributes.FootballTeams);
    }

    public boolean isUpgrade()
    {
        return attributes.contains(Group.Attributes.Upgrade);
    }

    public boolean isCustom()
    {
        return attributes.contains(Group.Attributes.Custom);
    }

    public boolean isPhoto()
    {
        return attributes.contains(Group.Attributes.Photo);
    }

    public boolean isExact()
    {
		return _Exact;
	}
    public void setExact(boolean exact) { _Exact = exact; }

	public void SetDirty()
	{//Public
		_Dirty=true;
	}
	
	/**
	 * Saves first, because SaveBookmarkItem writes only while _loaded is true; clearing afterwards
	 * and resetting _loaded makes the next getter reload from the cache file.
	 */
	public void SaveAndClear()
	{//Public
		if (Diagnostics.getInstance().isEnabled(4))
		{
			Diagnostics.d(TAG, "SaveAndClear");
		}
		
		SaveBookmarkItem();
		synchronized(Items)
		{
			itemsMap.clear();
			Items.clear();
			_loaded=false;
		}
	}

    public int getTTL() {
        return _ttl;
    }

    /**
     * Keeps the smallest ttl: an unset value (0) takes any new value, and a positive value only
     * gets lower. For example, 300 then 600 stays 300, while 600 then 300 ends at 300.
     */
    public void setTTL(int ttl)
	{
		if (_ttl == 0 || (_ttl > 0 && ttl < _ttl))
			_ttl = ttl;
    }

    public long getLastUpdated() {
        return _lastUpdated;
    }

    /**
     * Also clears the pending flag and marks the folder dirty, so the new timestamp is written on
     * the next save.
     */
    public void setLastUpdatedNow() {
        _lastUpdated = System.currentTimeMillis();
        _updatePending = false;
        SetDirty();
    }

    public boolean isStillPending() {
        return _updatePending;
    }

    public void setLastUpdatedPending() {
        _updatePending = true;
    }

    public void resetLastUpdated() {
        _lastUpdated = 0;
        _updatePending = false;
        SetDirty();
    }

	public void setSortByPosition() {
		_SortByPosition = true;
	}

	/**
	 * Stops at the first item that reports images.
	 */
	public boolean hasImages()
	{
	  boolean result = false;
	  synchronized(Items)
	  {
	    for (BaseItem item : Items)
	    {
          result = item.hasImages();
          if (result)
          {
            break;
          }
	    }
	  }

	  return result;
	}

	private static int max_items = -1;

	/**
	 * Expiration is the ttl when the folder has been updated and has a ttl. Otherwise the GSAVED
	 * folder uses one minute if it holds a sports event that is live or has status 1, and every
	 * other case uses StaleLimit.
	 */
	public boolean isStale()
	{//Public
		long expiration = StaleLimit;

	    if(_updatePending)
	    {
	    	if (Diagnostics.getInstance().isEnabled(3))
            {
	    	    Diagnostics.i(TAG, Label+" staleness check -- _updatePending=true");
            }
	    	return false;
	    }

		if (_lastUpdated > 0 && _ttl != 0) {
			expiration = _ttl * 1000L;
		} else if (Id.equals("GSAVED")) {
			synchronized (Items) {
				for (BaseItem item : Items) {
					if (item.isSportsContent()) {
						Object parsed = item.getParsedContent();
						if (parsed instanceof SportsEvent) {
							SportsEvent event = (SportsEvent) parsed;
							if (event.isLive() || event.getEventStatus() == 1) {
								expiration = 1000*SECS_PER_MINUTE;
								break;
							}
						}
					}
				}
			}
		}

	    boolean stale = false;

        long now = System.currentTimeMillis();
	    // A timestamp in the future is reset to 0, which makes remain negative below, so the
	    // folder counts as stale if the network is up.
	    if (_lastUpdated > now) {
	    	Diagnostics.e(TAG, "isStale found item with last update in future, reset");
	    	_lastUpdated = 0;
		}

        // Custom folders ignore the timestamps and ask CustomDataManager, passing the raw attrs
        // string.
        if (this.isCustom()) {
            stale = Utils.isNetworkConnected(Configuration.getApplicationContext()) && CustomDataManager.getInstance().isContentStale(attrs);
        } else {
            long remain = 0;
            // Example: a ttl of 300 gives an expiration of 300000; an update 240000 ms ago leaves
            // remain=60000, so the folder is not stale.
            remain = expiration -(now-_lastUpdated);

            // A remainder under one second, including a negative one, counts as expired; even then
            // the folder is stale only while the network is connected.
            if (remain < 1000)
                remain = 0;

            if (Diagnostics.getInstance().isEnabled(3)) {
                Diagnostics.i(TAG, Label + " staleness check -- remain=" + remain);
            }

            if (remain == 0) {
                stale = Utils.isNetworkConnected(Configuration.getApplicationContext());
            }
        }

		return stale;
	}

	/**
	 * An item whose id is already present replaces the old one at the same index, and the old item
	 * stops being observed; a new id is appended at the end.
	 */
	public void AddItem(BaseItem story)
	{//Public
		boolean bSaved = false;
		int idx = -1;
		synchronized(Items)
		{
			if (itemsMap.containsKey(story.getId())) 
			{
				BaseItem item = itemsMap.get(story.getId());
				item.unregisterDataSetObserver(this);
				idx = Items.indexOf(item);
				itemsMap.remove(story.getId());	
				Items.remove(item);
				bSaved = item.isSaved();
			}
			
			if (idx == -1) {
				Items.add(story);
			}
			else {
				Items.add(idx, story);
			}
			
			story.registerDataSetObserver(this);
			itemsMap.put(story.getId(), story);
			// Forces the next Sort call to run InternalSort again.
			_Sorted = false;
		}
		
		// If the replaced item was saved, the new version is passed to ContentUtils.SaveStory with
		// this folder's Id, except in GSAVED itself.
		if (bSaved && !Id.equals("GSAVED")) {
			ContentUtils.SaveStory(null, story, Id);
		}
		
		SetDirty();
	}

	public void purgeInvalidFeeds(String content)
	{
		// split drops trailing empty strings, so the array is empty only when content holds
		// nothing but commas, such as ",,". An empty content string gives one empty id.
		String []feeds = content.split(",");
		synchronized(Items)
		{
			if (feeds.length == 0) {
				itemsMap.clear();
				Items.clear();
				// Also marks the folder dirty and records the update time.
				setLastUpdatedNow();
			} else {
				// Items whose feed id is not in the list are collected first and removed
				// afterwards, so the list is not changed while it is being scanned.
				ArrayList<String> fItems = new ArrayList<String>();
				for (String id : feeds) {
					fItems.add(id);
				}
				ArrayList<BaseItem> removeItems = new ArrayList<BaseItem>();
				int count = Items.size();
				for (int i = 0; i < count; i++) {
					BaseItem item = Items.get(i);
					if (item != null && !fItems.contains(item.getFeedId())) {
						removeItems.add(item);
					}
				}
				for (BaseItem item : removeItems) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "removing id:" + item.getId());
					}
					item.unregisterDataSetObserver(this);
					itemsMap.remove(item.getId());
					Items.remove(item);
					_Dirty = true;
				}
			}
		}
	}
	
	/**
	 * Sets _Exact, which turns off sorting in Sort and the story cap in Serialize. For non-sports
	 * folders the list is rebuilt in the order of articleIds, and feedId is not used. For sports
	 * folders only items from feedId whose ids are not listed are removed.
	 */
	public void purgeInvalidArticles(String feedId, String articleIds)
	{//Public
		if (Diagnostics.getInstance().isEnabled(4))
		{
			Diagnostics.d(TAG, "purgeInvalidArticles:"+articleIds);
		}
		
		String []ids = articleIds.split(",");
		_Exact = true;
        if (!isSportsContent()) {
            synchronized(Items)
            {
                ArrayList<BaseItem> fItems = new ArrayList<BaseItem>();
                for (String id : ids) 
                {
                    // Ids not present in the folder are skipped, and any current item not named in
                    // articleIds is dropped, whatever its feed.
                    BaseItem item = getItem(id);
                    if (item!=null)
                        fItems.add(item);
                }
                itemsMap.clear();
                Items.clear();
                Items.addAll(fItems);

                for (BaseItem item : Items) {
                    itemsMap.put(item.getId(), item);
                }
                // The order now follows articleIds, so the folder is marked sorted.
                _Sorted = true;
                _Dirty = true;
            }
        } else {
            // Used as a set of the ids to keep; the values are null.
            HashMap<String, Object> validIds = new HashMap<String, Object>();
            for (int i = 0; i < ids.length; i++)             
                validIds.put(ids[i], null);

            synchronized(Items)
            {
                ArrayList<BaseItem> fItems = new ArrayList<BaseItem>();
                int count = Items.size();
                for (int i = 0; i < Items.size(); i++) 
                {
                    BaseItem item = Items.get(i);
                    if (item.getFeedId().equals(feedId)) {
                        fItems.add(item);
                    }
                }
                count = fItems.size();
                for (int i = 0; i < count; i++)
                {
                    BaseItem item = fItems.get(i);
                    if (!validIds.containsKey(item.getId())) {
                        if (Diagnostics.getInstance().isEnabled(4))
                        {
                            Diagnostics.d(TAG, "removing id:"+item.getId());
                        }
                        item.unregisterDataSetObserver(this);
                        itemsMap.remove(item.getId());
                        Items.remove(item);
                        _Dirty = true;
                    } else {
                        validIds.remove(item.getId());
                    }
                }
            }
        }
	}


	public void RemoveItem(BaseItem story)
	{//Public
		if (story == null)
			return;
		
		RemoveItem(story.getId());
	}

	/**
	 * Loads the folder first, so the removal applies to the cached contents and is written on the
	 * next save.
	 */
	public void RemoveItem(String itemId)
	{//Public
		LoadBookmarkItem(false);
		
		synchronized(Items)
		{
			if (itemsMap.containsKey(itemId))
			{
				BaseItem item = itemsMap.remove(itemId);
				Items.remove(item);
				item.unregisterDataSetObserver(this);
				SetDirty();
			}
		}
	}

	public void clear()
	{//Public
		synchronized(Items)
		{
			itemsMap.clear();
			Items.clear();
			SetDirty();
		}
	}

	public void MarkAllRead()
	{//Public
		synchronized(Items)
		{
			int count = Items.size();
			for (int i=0;i<count;i++)
			{
				Items.get(i).setStoryRead(true);
			}
		}
	}


	/**
	 * The cache file is read at most once until bForce is passed or SaveAndClear resets _loaded.
	 * _loaded is set even when the load fails, so a bad file is not read again on every call.
	 */
	public boolean LoadBookmarkItem(boolean bForce)
	{//Public, Load from cache file
		if (bForce)
			_loaded=false;
		
		if (!_loaded)
		{
			if (Diagnostics.getInstance().isEnabled(4))
			{
				Diagnostics.d(TAG, "BookmarkItem.LoadBookmarkItem:"+Id);
			}
			
			String cachefile = Id+".dat";
			CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
			
			boolean bSuccess = true;
			
			synchronized(Items)
			{//Lock for items
				// Only the list is cleared before loading; itemsMap keeps its entries.
				Items.clear();
				bSuccess = tool.Load(this);
				
				if (Diagnostics.getInstance().isEnabled(3))
				{	
					Diagnostics.i(TAG, "Items in cache:"+Items.size());
				}		
			}
			
			// On a failed load of a non-custom folder, an MppRSS loader for this Id is started on
			// a new thread.
			if (!bSuccess && !isCustom()) 
			{//Possible cache corruption
				Diagnostics.w(TAG, "corrupt cache:"+Id);
				MppRSS feedLoader = new MppRSS(null, Id, false);
				new Thread(feedLoader).start();
			}
			_loaded=true;
		}

		// Runs on every call, whether or not the cache file was just read.
		CacheMonitor.getInstance().EnforceLimits(this);
		return _loaded;
	}
	public boolean SaveBookmarkItem()
	{//Public, Save to cache file
		boolean bRet=false;
		
		synchronized(Items)
		{	
			try
			{
				// Writes only when the folder is both loaded and dirty.
				if ((_loaded) && (_Dirty))
				{
					if (Diagnostics.getInstance().isEnabled(4))
					{
						Diagnostics.d(TAG, "BookmarkItem.SaveBookmarkItem:"+Id);
					}
					
					String cachefile = Id+".dat";
					CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
					bRet=tool.Save(this);
					// The flag is cleared whatever Save returned; only an exception thrown before
					// this line leaves it set.
					_Dirty=false;
				}
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, "BookmarkItem.SaveCategory failed");
				Diagnostics.e(TAG, e);
			}
		}

		return bRet;
	}

	public void Sort()
	{//Public
		// Exact and sports folders keep their order, but they are still marked sorted.
		if ((!_Sorted) && (!_Exact) && (!isSportsContent()))
		{
			InternalSort();
		}
		_Sorted=true;
	}

	public int getItemsCount()
	{//Public
	  LoadBookmarkItem(false);
	  synchronized(Items)
	  {
		return Items.size();
	  }
	}

	public ArrayList<BaseItem> getItems()
	{//Public
		LoadBookmarkItem(false);
		synchronized(Items)
		{
			ArrayList<BaseItem> rItems = new ArrayList<BaseItem>();
			
			rItems.addAll(Items);
			return rItems;
	  }
	}

	/**
	 * An out-of-range position returns null.
	 */
	public BaseItem getItem(int position)
	{
		BaseItem item = null;
		synchronized(Items)
		{
		  if ((position >=0) && (position < Items.size()))
		  {
		    item = Items.get(position);
		  }
	    }
		return item;
	}
  
	/**
	 * Reads the map without taking the Items lock.
	 */
	public BaseItem getItem(String id)
	{
		BaseItem item = null;
		if (itemsMap.containsKey(id))
		{
			item = itemsMap.get(id);
		}

		return item;
	}

	/**
	 * A missing item gives 0, the same result as the first item.
	 */
	public int getItemPosition(Object item)
	{//Public
		synchronized(Items)
		{
			int index = Items.indexOf(item);		
			if (index == -1)
				index = 0;
			
			return index;
		}
	}

	/**
	 * Sorts light id/key pairs and then rebuilds Items from itemsMap by id. In position mode the
	 * order is ascending by position plus a feed offset; otherwise it is descending by timestamp,
	 * so the newest item comes first.
	 */
	private void InternalSort()
	{
	  synchronized(Items)
	  {
		if (Items.size() > 1)
		{
			if (Diagnostics.getInstance().isEnabled(3))
			{	
				Diagnostics.i(TAG, "Sorting:" + Id + ":" + Label);
				Diagnostics.i(TAG, "Original # of items:"+ Items.size());
			}
			
			class X
			{
				String id;
				long ts;
				public X(String id, long ts)
				{
					this.id = id;
					this.ts = ts;
				}
			};
			
			class XComparator implements Comparator<X>
			{
				@Override
				public int compare(X object1, X object2)
				{
					if (_SortByPosition) {
						return (object1.ts < object2.ts) ? -1 : (object1.ts > object2.ts) ? 1 : 0;
					}
					else {
						return (object1.ts > object2.ts) ? -1 : (object1.ts < object2.ts) ? 1 : 0;
					}
				}
			}
			
			XComparator mComparator = new XComparator ();
			ArrayList<X> xItems = new ArrayList<X>(Items.size());
			HashMap <String, Integer> feedOffsets = new HashMap<String, Integer>();
			for (BaseItem s : Items)
			{
				if (_SortByPosition) {
					int feedAdd = 0;
					if (feedOffsets.containsKey(s.getFeedId())) {
						feedAdd = feedOffsets.get(s.getFeedId());
					}
					else {
						// Each feed gets 10000 times its order of first appearance. For example,
						// feed A gets 0 and feed B gets 10000, so A at position 3 sorts at 3 and B
						// at position 1 sorts at 10001. All A items then come before B items while
						// positions stay below 10000.
						feedAdd = feedOffsets.size()*10000;
						feedOffsets.put(s.getFeedId(), feedAdd);
					}					
					xItems.add(new X(s.getId(),s.getPosition()+feedAdd));
				}
				else {
					xItems.add(new X(s.getId(),s.getTimestampLong()));
				}
			}
			
			Collections.sort(xItems, mComparator);			
			Items.clear();
			for (X x : xItems)
			{
				// Because the list is rebuilt from the map, two list entries with the same id both
				// become the mapped item.
				BaseItem s = itemsMap.get(x.id);				
				Items.add(s);
			}			
			xItems.clear();
			
			if (Diagnostics.getInstance().isEnabled(3))
			{	
				Diagnostics.i(TAG, "Collections.sort(Items, mComparator) COMPLETED");
			}		
		}
	
		if (Diagnostics.getInstance().isEnabled(3))
		{
			Diagnostics.i(TAG, "Removing duplicates:" + Id + ":" + Label);
		}
		
		// Items with the same title id are removed, keeping the first one in the sorted order.
		HashMap<String, String> storiesHash = new HashMap<String, String>();
		ArrayList <BaseItem> removeItems = new ArrayList<BaseItem>();
		Iterator<BaseItem> iterator = Items.iterator();
		while (iterator.hasNext())
		{
			BaseItem story = iterator.next();
			if (!storiesHash.containsKey(story.getTitleId()))
			{
				//not in yet, add to items hashmap
				storiesHash.put(story.getTitleId(), story.getId());
				itemsMap.put(story.getId(), story);
			}
			else
			{
				//its already in the list, mark it for removal
				removeItems.add(story);
			}
		}
		
		iterator = removeItems.iterator();
		
		while (iterator.hasNext())
		{
			BaseItem dup = iterator.next();
			Items.remove(dup);
		}

	  	// Trims from the end of the list: the oldest items in timestamp mode, or the highest keys
	  	// in position mode.
	  	if (max_items > 0) {
			int count = max_items;
			while (Items.size() > count) {
				Items.remove(Items.size() - 1);
			}
		}

		if (Diagnostics.getInstance().isEnabled(3))
		{	
			Diagnostics.i(TAG, "New # of items:" + Items.size());
		}

		SetDirty();
	  }
	}
	
	/**
	 * Deletes the cache file only; the items in memory are left as they are.
	 */
	public void clearDeviceCache()
	{
		String cachefile = Id+".dat";
		CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);	
		tool.DeleteCacheFile();
	}
	
	/**
	 * Called when a registered item reports a change.
	 */
	@Override
	public void onChanged() 
	{
		SetDirty();
	}

	@Override
	public void onInvalidated() 
	{
		
	}

    /**
     * Files older than version 201 store no class name, so every item is an RssItem. Newer files
     * give the class name, which is loaded by reflection and needs a public no-argument
     * constructor. Any failure returns null, and Deserialize turns that into an IOException.
     */
    protected BaseItem onCreateItem(DataInputStream reader, int version) throws IOException
    {
        BaseItem item;

        if (version < 201) {
            item = new RssItem();
        }
        else {
            String classname = reader.readUTF();
            if ((classname.length() == RSSITEM_CLASSNAME.length()) && classname.equals(RSSITEM_CLASSNAME)) {
                item = new RssItem();
            }
            else {
                item = null;
                try {
                    Class<?> theclass = Class.forName(classname);
                    if (null != theclass) {
                        item = (BaseItem) theclass.newInstance();
                    }
                } catch (ClassNotFoundException e) {
                    Diagnostics.w(TAG, "ClassNotFoundException: " + e.getMessage());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        return item;
    }

	private static final String RSSITEM_CLASSNAME = "com.calvetro.mpp.data.RssItem";
	/**
	 * Reads Id, topParentId, Label, total, unread and the exact flag, then from version 70 the
	 * update time and ttl, from version 95 the attrs string, and finally the item count and the
	 * items. The order must match Serialize.
	 */
	@Override
	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException
	{
		Id = reader.readUTF();
		topParentId = reader.readUTF();
		Label = reader.readUTF();
		_total = reader.readInt();
		_unread = reader.readInt();
		_Exact = reader.readBoolean();
		if (version >= 70) {
			// A stored time in the future is clamped to now.
			_lastUpdated = Math.min(reader.readLong(), System.currentTimeMillis());
			_ttl = reader.readInt();
		}
        if (version >= 95) {
            String attr = reader.readUTF();
            setAttribute(attr);
        }
		int count = reader.readInt();
		for (int i=0;i<count;i++)
		{
            BaseItem item = onCreateItem(reader, version);
			if (null == item) {
			    // deserialize failed
                throw new IOException("Unable to deserialize bookmarkItem");
            }

			item.Deserialize(reader, version);

			item.registerDataSetObserver(this);
			itemsMap.put(item.getId(), item);
			Items.add(item);
		}

		// The order read from the file is treated as already sorted.
		_Sorted=true;
		return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		// Always writes the newest layout, including the time, ttl and attrs fields and a class
		// name before each item.
		writer.writeUTF(Id);
		writer.writeUTF(topParentId);
		writer.writeUTF(Label);
		writer.writeInt(_total);
		writer.writeInt(_unread);
		writer.writeBoolean(_Exact);
		writer.writeLong(_lastUpdated);
		writer.writeInt(_ttl);
        writer.writeUTF(attrs);
		int count = Items.size();
		// Non-exact, non-sports folders cap the stories written at the number-of-stories setting
		// times the feed count, or at the setting alone for a custom folder with no feeds. For
		// example, a setting of 20 with 3 feeds gives 60, so only the first 60 of 75 items are
		// written.
		if (!_Exact && !isSportsContent()) {
			int feedsCount = GroupDataCache.getInstance().getFeedsCount(Id);
			int numOfStories = AppSettings.getInstance().getNumStories();
			if (feedsCount > 0) {
				numOfStories *= feedsCount;
				if (count > numOfStories)
					count = numOfStories;
			} else if (this.isCustom()) {
				if (count > numOfStories)
					count = numOfStories;
			}
		}

		writer.writeInt(count);
		for (int i=0;i<count;i++)
		{
			BaseItem item = Items.get(i);
			writer.writeUTF(item.getClassName());
			item.Serialize(writer);
			// Each item that is written stops being observed by this folder; items past the cap
			// stay registered.
			item.unregisterDataSetObserver(this);
		}

		return true;
	}
}
