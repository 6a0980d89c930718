/*
 * Tracks, per bookmark id, when and how often an item was used, and evicts one other entry once
 * the number of tracked ids reaches a limit. EnforceLimits records an access while holding the
 * lock on the map, then calls FreeUpCacheSpace. FreeUpCacheSpace scans for the least recently or
 * least frequently used entry other than the one just touched, asks the matching bookmark to
 * SaveAndClear, and drops that entry from the map. The limit and the rule come from configuration
 * when getInstance first creates the shared instance.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CacheMonitor {
	private static final String TAG="CacheMonitor";
	private static CacheMonitor _SingleInstance=null;
	
	public static final int LeastRecentlyUsed=0;
	public static final int LeastFrequentlyUsed=1;
	
	public int CacheAlgorithm=LeastRecentlyUsed;
	private HashMap<String,CacheItem> Cache=new HashMap<String,CacheItem>();
	/**
	 * Starting limit from configuration; the constructor may replace it with the "cachelimit"
	 * property, and a result of zero becomes 5.
	 */
	private int CacheLimit=Configuration.cache_monitor_limit();

	public static CacheMonitor getInstance() {
		if (_SingleInstance==null) {
			_SingleInstance=new CacheMonitor();
		}
		return _SingleInstance;
	}

	private CacheMonitor() {
		// load settings:
		String value = Configuration.getProperty("cachelimit");
		// An empty property keeps the value set above; otherwise Utils.ParseInteger decides the
		// new limit.
		if (value.length() > 0) {
			CacheLimit = Utils.ParseInteger(value);
		}
		value = Configuration.getProperty("cacherule");
		// Values other than "lru" or "lfu" leave the algorithm at its least-recently-used default.
		if (value.length() > 0) {
			// setting is either lru or lfu
			if ("lru".equals(value)) {
				CacheAlgorithm = LeastRecentlyUsed;
			} else if ("lfu".equals(value)) {
				CacheAlgorithm = LeastFrequentlyUsed;
			}
		}
		// Runs after both sources are read, so a zero from either one still ends up as 5.
		if (CacheLimit == 0) {
			CacheLimit = 5; // default
		}
	}	
	
	/**
	 * Call on each use of a bookmark item: the first call for an id creates its entry, and every
	 * call stamps the current time, adds one to the count and may evict another entry.
	 */
	public void EnforceLimits(BookmarkItem bItem) {
		if(Diagnostics.getInstance().isEnabled(4)){
			Diagnostics.d(TAG, "EnforceLimits");
		}
		synchronized (Cache) {
			CacheItem item = null;
			String id = bItem.Id;
			if (Cache.containsKey(id)) item=Cache.get(id);
			if (item==null) {
				item=new CacheItem(id);
				Cache.put(id,item);
			}
			item.accessed=System.currentTimeMillis();
			item.count += 1;
			// FreeUpCacheSpace takes no lock of its own and relies on this caller already holding
			// the lock on Cache.
			FreeUpCacheSpace(id);
		}
	}
	
	protected void FreeUpCacheSpace(String id) {
		// With a limit of 5, the fifth id triggers one eviction and leaves 4, so after each call
		// the map holds fewer than the limit.
		if (Cache.size() >= CacheLimit) {
			// Both thresholds start at their maximum, so the first eligible entry always becomes a
			// candidate; because the test is <=, ties go to the entry met later in iteration.
			long leastUsedTimeStamp = Utils.MaximumDate.getTime();
			int leastUsedAccessCount = Integer.MAX_VALUE;
			CacheItem purgeCandidate = null;
			final Set keySet = Cache.keySet();
			final Iterator itr = keySet.iterator();
			while(itr.hasNext())
			{
				final String key = (String)itr.next();
				CacheItem item = Cache.get(key);
				// Skips the id just recorded so a new entry is never chosen as its own victim.
				if (item == null || item.Id.equals(id)) // protect the one that's already come in
					continue;
				switch (CacheAlgorithm) {
					case LeastRecentlyUsed:
						if (item.accessed <= leastUsedTimeStamp) {
							leastUsedTimeStamp = item.accessed;
							purgeCandidate = item;
						}
					break;
					case LeastFrequentlyUsed:
						if (item.count <= leastUsedAccessCount) {
							leastUsedAccessCount = item.count;
							purgeCandidate = item;
						}
					break;
					default:
					break;
				}
			}
			if (purgeCandidate != null) {
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(purgeCandidate.Id);
					if (bItem != null) {
						if(Diagnostics.getInstance().isEnabled(4)){
							Diagnostics.d(TAG, "FreeUpCacheSpace purged="+purgeCandidate.toString());
						}
						bItem.SaveAndClear();
					}
				// The entry leaves the map even when no bookmark is found for its id.
				Cache.remove(purgeCandidate.Id);
			}
		}
	}

	/**
	 * Orders cache items by access time, oldest first.
	 */
	class SortChron implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			CacheItem f1 = (CacheItem)o1;
			CacheItem f2 = (CacheItem)o2;
			if (f1.accessed>f2.accessed) {
				return 1;
			} else if (f1.accessed<f2.accessed) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	
	/**
	 * Bookkeeping for one id: last access time in milliseconds and number of accesses.
	 */
	private class CacheItem {
		public String Id="";
		public long accessed=0;
		public int count=0;
		public int size=0;
		public CacheItem(String id) {
			Id=id;
		}		
		public String toString(){
			return Id+"-"+size;
		}
	}

}
