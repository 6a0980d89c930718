/*
 * Keeps one shared, in-memory set of bookmark items, each holding stories. The set is backed by a
 * cache file of item ids, and per-item usage counters are kept in shared preferences. Lookups by
 * id create items on demand from GroupDataCache, and adding or removing an item sets a dirty flag
 * that notifyPossibleChanges turns into observer callbacks. Two worker threads share this state: a
 * prepare thread queues stories that need full text, and a processing thread fetches them one at a
 * time, posting progress to a Handler. A search thread scans every loaded story for a query and
 * posts each match. requestBoardingCall must run, and its preparation must finish queuing, before
 * startBoardingCall has anything to fetch.
 */
package com.calvetro.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppContent;
import com.calvetro.mpp.server.MppSearch;
import com.calvetro.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ISerializable so that CacheFileTool can write and read the item list through
 * Serialize and Deserialize.
 */
public class ItemsDataCache implements ISerializable {
    
    private static final String TAG = "ItemsDataCache";
    /**
     * Name of the cache file holding the ordered list of bookmark item ids.
     */
    private static final String FILENAME = "itemsdatacache.dat";
    /**
     * Shared preferences file that holds the report counters, stored as parallel comma-separated
     * strings.
     */
    private static final String PREFS_NAME = "reports";
    /**
     * Created lazily by getInstance and then reused; SaveToCache does nothing for items while this
     * is still null.
     */
    protected static ItemsDataCache _SingleInstance = null;
    private List<DataSetObserver> observers = null;

    /**
     * Items and ItemsMap must always hold the same bookmark items. The list keeps display order
     * and the map gives lookup by Id. Both are changed only under the Items lock.
     */
    protected ArrayList<BookmarkItem> Items = new ArrayList<BookmarkItem>();
    protected HashMap<String, BookmarkItem> ItemsMap = new HashMap<String, BookmarkItem>();
    /**
     * Report counters keyed by bookmark id. They persist only through saveReports, so increments
     * made after the last save are lost if the process ends first.
     */
    protected HashMap<String, ReportItem> reportMap = new HashMap<String, ReportItem>();
    /**
     * The bookmark most recently passed to MarkAllRead, kept so that repeated calls for the same
     * id skip the lookup.
     */
    protected BookmarkItem mCurrentBookmark = null;

    /**
     * Query-string prefixes that getReports uses for its parallel value lists, one per counter
     * plus TBN for tab paths.
     */
    static final String TB0 = "&tb0=";
    static final String TB1 = "&tb1=";
    static final String TB2 = "&tb2=";
    static final String TB3 = "&tb3=";
    static final String TB4 = "&tb4=";
    static final String TB5 = "&tb5=";
    static final String TBN = "&tbn=";
    
    /**
     * The first call builds the instance and loads reports and the cache file before returning it,
     * so every caller sees the data already loaded.
     */
    public static ItemsDataCache getInstance() {
        if (_SingleInstance == null) {
            _SingleInstance = new ItemsDataCache();
            _SingleInstance.LoadFromCache();
        }
        return _SingleInstance;
    }
    
    public void setDirty() {
        iDirty = true;
    }
    
    /**
     * Reports are loaded first. Deserialize then rebuilds items through getBookmarkItemById, which
     * consults GroupDataCache.
     */
    protected boolean LoadFromCache() {
        loadReports();
        CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
        return tool.Load(this);
    }
    
    public static boolean SaveToCache() {
        // The enclosure image cache is saved on every call, even when no instance exists and the
        // method returns false.
        EnclosureImageCache.SaveToCache();
        return (_SingleInstance != null) ? _SingleInstance.InternalSaveToCache() : false;
    }

    protected boolean InternalSaveToCache() {
        boolean bRet = false;
        
        Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
        
        // The file is written only when more than one item exists, so a set of zero or one items
        // never overwrites an earlier cache file. The reports are still saved in that case.
        if (Items.size() > 1) {
            CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
            bRet = tool.Save(this);
        } else {
            Diagnostics.w(TAG, "Cache is gone, recovering...");
        }
        
        saveReports();
        return bRet;
    }
        
    /**
     * Calls resetLastUpdated on every item under the Items lock, so that each one counts as out of
     * date.
     */
    public void markAllStale() {
        synchronized (Items) {
            int count = Items.size();
            for (int i = 0; i < count; i++) {
                BookmarkItem bItem = Items.get(i);
                bItem.resetLastUpdated();
            }
        }
    }
    
	/**
	 * Returns story 0 of the first item whose isUpgrade is true, loading that item first. Returns
	 * null when no item qualifies.
	 */
	public BaseItem getUpgradeItem() {
		synchronized (Items) {
			for (BookmarkItem bItem : Items) {
				if (bItem.isUpgrade()) {
					bItem.LoadBookmarkItem(false);
					return bItem.getItem(0);
				}
			}
		}
		return null;
	}

    /**
     * Returns the list itself, not a copy. The lock covers only reading the reference, so callers
     * that iterate it are outside the lock.
     */
    public ArrayList<BookmarkItem> getAllBookmarkItems() {
        synchronized (Items) {
            return Items;
        }
    }
    
    /**
     * Each id is followed by a comma, so "A" and "B" give "A,B," and an empty set gives "".
     */
    public String getAllBookmarkItemsIds() {
        synchronized (Items) {
            StringBuilder bmarkIds = new StringBuilder();
            for (BookmarkItem fItem : Items) {
               bmarkIds.append(fItem.Id);
               bmarkIds.append(",");
            }
            return bmarkIds.toString();
        }
    }
    
    /**
     * Returns false without changing anything when an item with the same Id is already present.
     * Otherwise it adds the item to both the map and the list and sets the dirty flag.
     */
    public boolean AddBookmarkItem(BookmarkItem bItem) {
        synchronized(Items) {
            if (ItemsMap.containsKey(bItem.Id)) {
                return false;
            }
            else {
                ItemsMap.put(bItem.Id, bItem);
                Items.add(bItem);
                setDirty();
                return true;
            }
        }
    }
    
    /**
     * Only acts when the Id is known. It removes the item from both containers, then clears the
     * item's device cache and its in-memory contents, and sets the dirty flag.
     */
    public void removeBookmarkItem(BookmarkItem bItem) {
    	synchronized(Items) {
            if (ItemsMap.containsKey(bItem.Id)) {
            	ItemsMap.remove(bItem.Id);
            	Items.remove(bItem);
            	bItem.clearDeviceCache();
            	bItem.clear();
                setDirty();
            }
        }
    }
    
    /**
     * Set by setDirty, AddBookmarkItem and removeBookmarkItem. Nothing in this class sets it back
     * to false, so once it is set, every notifyPossibleChanges call notifies observers.
     */
    private boolean iDirty = false;
    /**
     * Stores the tab in AppSettings. Observers are notified only when the caller asks for it,
     * whatever the dirty flag holds.
     */
    public void setTopTab(String value, boolean notifyObservers) {
        AppSettings.getInstance().setTopTab(value);
        if (notifyObservers)
            onChanged();
    }
   
    public void setTopBookmark(String value, boolean notifyObservers) {
        AppSettings.getInstance().setTopBookmark(value);
        if (notifyObservers)
            onChanged();
    }
    
    /**
     * Notifies observers only when the dirty flag is set, letting callers batch several changes
     * into one notification.
     */
    public void notifyPossibleChanges() {
        if (iDirty)
            onChanged();
    }
    
    public int getBookmarksItemsCount() {
        synchronized(Items) {
            return Items.size();
        }
    }
    
    /**
     * Indexes outside 0 to size minus one return null instead of throwing.
     */
    public BookmarkItem getBookmarkItem(int ndx) {
        synchronized(Items) {
            if (ndx >= 0 && ndx < Items.size()) {
                BookmarkItem bItem = Items.get(ndx);
                return bItem;
            }
            return null;
        }
    }
    
    public String getBookmarkItemId(int ndx) {
        synchronized(Items) {
            if (ndx >= 0 && ndx < Items.size()) {
                BookmarkItem bItem = Items.get(ndx);
                return bItem.Id;
            }
            return null;
        }
    }
    
    /**
     * The favorites item has the fixed id GSAVED. It is created with the localized label when
     * absent, and it is always loaded before it is returned.
     */
    public BookmarkItem getBookmarkForSaved() {
        BookmarkItem savedBookmark = getBookmarkItemById("GSAVED");
        if (savedBookmark == null) {
            savedBookmark = new BookmarkItem("GSAVED");
            savedBookmark.Label = Configuration.getApplicationContext().getString(R.string.favorites);
            AddBookmarkItem(savedBookmark);
        }
        savedBookmark.LoadBookmarkItem(false);
        return savedBookmark;
    }
    
    /**
     * Same pattern as getBookmarkForSaved, using the fixed id GSEARCH. requestSearch clears this
     * item and fills it with matches.
     */
    public BookmarkItem getBookmarkForSearch() {
        BookmarkItem searchBookmark = getBookmarkItemById("GSEARCH");
        if (searchBookmark == null) {
            searchBookmark = new BookmarkItem("GSEARCH");
            searchBookmark.Label = Configuration.getApplicationContext().getString(R.string.search);
            AddBookmarkItem(searchBookmark);
        }
        searchBookmark.LoadBookmarkItem(false);
        return searchBookmark;
    }
    
    /**
     * A null id gives null. An id already held is returned from the map. Otherwise the item is
     * built only if GroupDataCache knows that bookmark: its label and attribute are copied, it is
     * added, and it is marked dirty so it will be written. Unknown ids give null. The nested
     * AddBookmarkItem call takes the same lock again, which Java allows.
     */
    public BookmarkItem getBookmarkItemById(String id) {
        synchronized(Items) {
            if (id == null)
                return null;
    
            BookmarkItem bItem = null;
            if (ItemsMap.containsKey(id))
                bItem = ItemsMap.get(id);
            else {
                Bookmark bMark = GroupDataCache.getInstance().getBookmarkById(id);
                if (bMark != null) {
                    bItem = new BookmarkItem(id);
                    bItem.Label = bMark.Label;
                    bItem.setAttribute(bMark.getAttribute());
                    AddBookmarkItem(bItem);
                    bItem.SetDirty();
                }
            }
            return bItem;
        }
    }

    /**
     * Reuses mCurrentBookmark when the id matches. Otherwise it looks the item up, loads it if
     * needed, and makes it the current one before marking every story read.
     */
    public void MarkAllRead(String ID) {
        if (mCurrentBookmark != null && mCurrentBookmark.Id.equals(ID)) {
            if (! mCurrentBookmark.IsLoaded()) {
                mCurrentBookmark.LoadBookmarkItem(false);
            }
            mCurrentBookmark.MarkAllRead();
        }
        else {
            BookmarkItem bItem = getBookmarkItemById(ID);
            if (bItem != null) {
                if (! bItem.IsLoaded()) {
                    bItem.LoadBookmarkItem(false);
                }
                mCurrentBookmark = bItem;
                bItem.MarkAllRead();
            }
        }
    }
    
    /**
     * Per-bookmark counters t0 to t4. They are raised one at a time by the outer addT methods and
     * persisted by saveReports.
     */
    class ReportItem {
        public String id = "";
        private int t0 = 0;
        private int t1 = 0;
        private int t2 = 0;
        private int t3 = 0;
        private int t4 = 0;
        
        public ReportItem(String id) {
            this.id = id;
        }
        
        public ReportItem(String id, int t0, int t1, int t2, int t3, int t4) {
            this.id = id;
            this.t0 = t0;
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
        }
        
        public String getId() {
            return id;
        }
        
        /**
         * Gives "/" followed by the bookmark's full folder path, or "" when GroupDataCache no
         * longer knows the id.
         */
        public String getTab() {
            Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);
            return (bookmark != null) ? "/" + bookmark.getFullFolderPath() : "";
        }
        
        public int getT0() {
            return t0;
        }
        
        public int getT1() {
            return t1;
        }
        
        public int getT2() {
            return t2;
        }
        
        public int getT3() {
            return t3;
        }
        
        public int getT4() {
            return t4;
        }
        
        public void addT0() {
            t0++;
        }
        
        public void addT1() {
            t1++;
        }
        
        public void addT2() {
            t2++;
        }
        
        public void addT3() {
            t3++;
        }
        
        public void addT4() {
            t4++;
        }
    }
    
    /**
     * Empties the per-id counters and zeroes the totals t0, t1 and t2, then writes the now-empty
     * lists to preferences.
     */
    public void resetReports() {
        reportMap.clear();
        t2 = t1 = t0 = 0;
        saveReports();
    }
    
    /**
     * The six preference strings are parallel lists split by position. The entry count is the
     * smaller of the stored size and the number of ids, so a size of 3 with ids "a,b" loads two
     * entries. A counter list that is shorter than the ids leaves the missing values at 0.
     */
    private void loadReports() {
        try {
            SharedPreferences settings =
                Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String[] t0Array = settings.getString("reports_t0", "").split(",");
            String[] t1Array = settings.getString("reports_t1", "").split(",");
            String[] t2Array = settings.getString("reports_t2", "").split(",");
            String[] t3Array = settings.getString("reports_t3", "").split(",");
            String[] t4Array = settings.getString("reports_t4", "").split(",");
            String[] idArray = settings.getString("reports_id", "").split(",");
            int count = settings.getInt("reports_size", 0);
            count = Math.min(idArray.length, count);
            for (int i = 0; i < count; i++) {
                int t0 = 0, t1 = 0, t2 = 0, t3 = 0, t4 = 0;
                if (i < t0Array.length) t0 = Utils.ParseInteger(t0Array[i]);
                if (i < t1Array.length) t1 = Utils.ParseInteger(t1Array[i]);
                if (i < t2Array.length) t2 = Utils.ParseInteger(t2Array[i]);
                if (i < t3Array.length) t3 = Utils.ParseInteger(t3Array[i]);
                if (i < t4Array.length) t4 = Utils.ParseInteger(t4Array[i]);
                ReportItem group = new ReportItem(idArray[i], t0, t1, t2, t3, t4);
                reportMap.put(group.getId(), group);
            }
        } catch (NumberFormatException e) {
            Diagnostics.w(TAG, e);
        }
    }
    
    /**
     * Writes each counter and the id in one pass over the map, so position i in every string
     * belongs to the same bookmark. The order follows the map's iteration order. commit writes
     * synchronously before returning.
     */
    public void saveReports() {
        SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        StringBuilder idBuilder = new StringBuilder();
        StringBuilder t0Builder = new StringBuilder();
        StringBuilder t1Builder = new StringBuilder();
        StringBuilder t2Builder = new StringBuilder();
        StringBuilder t3Builder = new StringBuilder();
        StringBuilder t4Builder = new StringBuilder();
        boolean addComma = false;
        for (ReportItem group : reportMap.values()) {
            if (addComma) {
                t0Builder.append(",");
                t1Builder.append(",");
                t2Builder.append(",");
                t3Builder.append(",");
                t4Builder.append(",");
                idBuilder.append(",");
            }
            t0Builder.append(group.getT0());
            t1Builder.append(group.getT1());
            t2Builder.append(group.getT2());
            t3Builder.append(group.getT3());
            t4Builder.append(group.getT4());
            idBuilder.append(group.getId());
            addComma = true;
        }
        editor.putString("reports_t0", t0Builder.toString());
        editor.putString("reports_t1", t1Builder.toString());
        editor.putString("reports_t2", t2Builder.toString());
        editor.putString("reports_t3", t3Builder.toString());
        editor.putString("reports_t4", t4Builder.toString());
        editor.putString("reports_id", idBuilder.toString());
        editor.putInt("reports_size", reportMap.size());
        editor.commit();
    }
    
    /**
     * Builds a URL query fragment from the counters and, as a side effect, sets the totals t0 to
     * t4 to the sums over all bookmarks. For bookmark a with t0=2, t1=1 and bookmark b with t0=0,
     * t1=3, tb0 is "0,0", tb1 is "1,3", tb5 is "2,0", and the totals become t0=2, t1=4.
     */
    public String getReports() {
        StringBuilder t0Builder = new StringBuilder();
        StringBuilder t1Builder = new StringBuilder();
        StringBuilder t2Builder = new StringBuilder();
        StringBuilder t3Builder = new StringBuilder();
        StringBuilder t4Builder = new StringBuilder();
        StringBuilder t5Builder = new StringBuilder();
        StringBuilder tnBuilder = new StringBuilder();
        boolean addComma = false;
        t0 = t1 = t2 = t3 = t4 = 0;
        for (ReportItem group : reportMap.values()) {
            if (addComma) {
                tnBuilder.append(",");
                t0Builder.append(",");
                t1Builder.append(",");
                t2Builder.append(",");
                t3Builder.append(",");
                t4Builder.append(",");
                t5Builder.append(",");
            }
            // The tb0 list always carries zeros. Each bookmark's own t0 count is sent under tb5
            // instead.
            t0Builder.append(0);
            t1Builder.append(group.getT1());
            t2Builder.append(group.getT2());
            t3Builder.append(group.getT3());
            t4Builder.append(group.getT4());
            t5Builder.append(group.getT0());
            tnBuilder.append(group.getTab());
            addComma = true;
            t0 += group.getT0();
            t1 += group.getT1();
            t2 += group.getT2();
            t3 += group.getT3();
            t4 += group.getT4();
        }
        StringBuilder reports = new StringBuilder();
        // When every total is zero the result is "", so nothing is reported. URLEncoder turns the
        // separating commas into %2C.
        if (t0 + t1 + t2 + t3 + t4 > 0) {
            reports.append(TB0);
            reports.append(URLEncoder.encode(t0Builder.toString()));
            Diagnostics.i(TAG, "TB0=" + t0Builder.toString());
            reports.append(TB1);
            reports.append(URLEncoder.encode(t1Builder.toString()));
            Diagnostics.i(TAG, "TB1=" + t1Builder.toString());
            reports.append(TB2);
            reports.append(URLEncoder.encode(t2Builder.toString()));
            Diagnostics.i(TAG, "TB2=" + t2Builder.toString());
            reports.append(TB3);
            reports.append(URLEncoder.encode(t3Builder.toString()));
            Diagnostics.i(TAG, "TB3=" + t3Builder.toString());
            reports.append(TB4);
            reports.append(URLEncoder.encode(t4Builder.toString()));
            Diagnostics.i(TAG, "TB4=" + t4Builder.toString());
            reports.append(TB5);
            reports.append(URLEncoder.encode(t5Builder.toString()));
            Diagnostics.i(TAG, "TB5=" + t5Builder.toString());
            reports.append(TBN);
            reports.append(URLEncoder.encode(tnBuilder.toString()));
            Diagnostics.i(TAG, "TBN=" + tnBuilder.toString());
        }
        return reports.toString();
    }

    /**
     * Totals from the last getReports call. They read zero until getReports runs, and getT0 to
     * getT4 return them.
     */
    private int t0 = 0;
    private int t1 = 0;
    private int t2 = 0;
    private int t3 = 0;
    private int t4 = 0;
    
    /**
     * Gets or creates the bookmark's counter record and increments it in memory only. The log says
     * TB5 because getReports sends this counter under tb5.
     */
    public void addT0(String id) {
        if (Diagnostics.getInstance().isEnabled(3))
            Diagnostics.e(TAG, "Reporting TB5-" + id);
        ReportItem group = reportMap.get(id);
        if (group == null) {
            group = new ReportItem(id);
        }
        if (group != null) {
            group.addT0();
            reportMap.put(id, group);
        }
    }
    
    /**
     * Same get-or-create and increment as addT0, for the t1 counter sent under tb1.
     */
    public void addT1(String id) {
        if (Diagnostics.getInstance().isEnabled(3))
            Diagnostics.e(TAG, "Reporting TB1-" + id);
        ReportItem group = reportMap.get(id);
        if (group == null) {
            group = new ReportItem(id);
        }
        if (group != null) {
            group.addT1();
            reportMap.put(id, group);
        }
    }
    
    /**
     * Same get-or-create and increment, for the t2 counter sent under tb2.
     */
    public void addT2(String id) {
        if (Diagnostics.getInstance().isEnabled(3))
            Diagnostics.e(TAG, "Reporting TB2-" + id);
        ReportItem group = reportMap.get(id);
        if (group == null) {
            group = new ReportItem(id);
        }
        if (group != null) {
            group.addT2();
            reportMap.put(id, group);
        }
    }
    
    /**
     * Same get-or-create and increment, for the t3 counter sent under tb3.
     */
    public void addT3(String id) {
        if (Diagnostics.getInstance().isEnabled(3))
            Diagnostics.e(TAG, "Reporting TB3-" + id);
        ReportItem group = reportMap.get(id);
        if (group == null) {
            group = new ReportItem(id);
        }
        if (group != null) {
            group.addT3();
            reportMap.put(id, group);
        }
    }
    
    /**
     * Same get-or-create and increment, for the t4 counter sent under tb4.
     */
    public void addT4(String id) {
        if (Diagnostics.getInstance().isEnabled(3))
            Diagnostics.e(TAG, "Reporting TB4-" + id);
        ReportItem group = reportMap.get(id);
        if (group == null) {
            group = new ReportItem(id);
        }
        if (group != null) {
            group.addT4();
            reportMap.put(id, group);
        }
    }

    public int getT0() {
        return t0;
    }

    public int getT1() {
        return t1;
    }
    
    public int getT2() {
        return t2;
    }
    
    public int getT3() {
        return t3;
    }
    
    public int getT4() {
        return t4;
    }
    
    @Override
    public boolean Deserialize(DataInputStream reader, int version) throws IOException {
        reader.readUTF();
        reader.readUTF();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            try {
                String itemId = reader.readUTF();
                getBookmarkItemById(itemId);
    
            } catch (IOException e) {
                Diagnostics.w(TAG, e);
            }
        }
        return true;
    }

    @Override
    public boolean Serialize(DataOutputStream writer) throws IOException {
        // Writes two empty strings, the count and each id in list order, and also saves each
        // item's own data. With zero items nothing is written, yet true is still returned.
        synchronized (Items) {
            int count = Items.size();
            if (count > 0) {
                writer.writeUTF("");
                writer.writeUTF("");
                writer.writeInt(count);
                for (int i = 0; i < count; i++) {
                    BookmarkItem bItem = Items.get(i);
                    writer.writeUTF(bItem.Id);
                    bItem.SaveBookmarkItem();
                }
            } else
                Diagnostics.e(TAG, "ATEMPT TO SAVE INVALID ITEMS CACHE!");
        }
        return true;
    }
    
    /* =================
     * Background Thread
     * ================= */

    class BoardingCallItem {
        public String Id = "";
        public String BookmarkId = "";
        public boolean FailedOnceAlready = false;
        
        public BoardingCallItem(String bookmarkid, String storyid) {
            BookmarkId = bookmarkid;
            Id = storyid;
        }
    }
    
    /**
     * Queue of stories still to fetch, guarded by its own lock. The Handler, the current category,
     * both threads, the progress counters and the interrupt flag below are shared by the prepare
     * thread, the fetch thread and the caller's thread.
     */
    protected List<BoardingCallItem> boardingCallItems = new ArrayList<BoardingCallItem>();
    protected Handler boardingCallListener = null;
    protected BookmarkItem bcNewsCategory = null;
    protected Thread activeBoardingCall = null;
    protected Thread activePrepare = null;
    protected int bc_totalstories = 0;
    protected int bc_currentstory = 0;
    protected boolean bc_interrupt = false;
    
    /**
     * Message codes sent to the boarding-call Handler as Message.what.
     */
    public static final int bc_initialize = 0;
    public static final int bc_nextcategory = 1;
    public static final int bc_nextstory = 2;
    public static final int bc_complete = 3;
    public static final int bc_noitems = 4;
    public static final int bc_alreadyrunning = 5;
    public static final int bc_ready = 6;
    public static final int bc_unavailable = 7;

    /**
     * Message codes sent to the search Handler. srch_complete reuses the value 3.
     */
    public static final int srch_initialize = 0;
    public static final int srch_newresult = 1;
    public static final int srch_complete = 3;

    private int getBoardingCallItemsCount() {
        synchronized(boardingCallItems) {
            int count = boardingCallItems.size();
            return count;
        }
    }
    
    /**
     * Removes and returns the head of the queue, in FIFO order, or null when the queue is empty.
     */
    private BoardingCallItem getBoardingCallItem() {
        BoardingCallItem item = null;
        synchronized(boardingCallItems) {
            if (boardingCallItems.size() > 0)
                item = boardingCallItems.remove(0);
            return item;
        }
    }
    
    /**
     * Every add raises bc_totalstories, re-queued retries included. Ten stories with one timeout
     * retry give a total of 11.
     */
    private void putBoardingCallItem(BoardingCallItem item) {
        synchronized(boardingCallItems) {
            boardingCallItems.add(item);
            bc_totalstories++;
        }
    }
    
    /**
     * Walks every item still known to GroupDataCache, loads it, and queues stories that are not
     * duplicates, still need the full story and have a link.
     */
    Runnable boardingCallPrepare = new Runnable() {
        public void run() {
            int count = Items.size();
            Message msg = null;
            Handler listener;
            for (int i = 0; i < count; i++) {
                BookmarkItem nCat = ItemsDataCache.this.getBookmarkItem(i);
                if (nCat != null) {
                    if (GroupDataCache.getInstance().getBookmarkById(nCat.Id) != null) {
                        // queue every story that still needs its full text
                        nCat.LoadBookmarkItem(false);
                        List<BaseItem> items = nCat.getItems();
                        int size = items.size();
                        if (size > 0) {
                            for (BaseItem story : items) {
                                if (! story.isDupItem() && story.needsFullStory() && story.getFullStoryLink() != null) {
                                    ItemsDataCache.this.putBoardingCallItem(new BoardingCallItem(story.getBookmarkId(), story.getId()));
                                }
                            }
                            // msg is null only before the first send, so bc_ready goes out once,
                            // after the first category with stories. bc_initialize follows after
                            // each such category with the running total.
                            synchronized(boardingCallItems) {
                                listener = ItemsDataCache.this.boardingCallListener;
                                if (listener != null && msg == null) {
                                    msg = listener.obtainMessage(bc_ready, null);
                                    listener.sendMessage(msg);
                                }
                                BoardingCallState state = new BoardingCallState();
                                state.bItem = null;
                                state.cur_progress = ItemsDataCache.this.bc_currentstory;
                                state.max_progress = ItemsDataCache.this.bc_totalstories;
                                listener = ItemsDataCache.this.boardingCallListener;
                                if (listener != null) {
                                    msg = listener.obtainMessage(bc_initialize, state);
                                    listener.sendMessage(msg);
                                }
                            }
                        }
                    }
                }
            }
            listener = ItemsDataCache.this.boardingCallListener;
            // Sent only when no category queued anything, so the caller learns that there is
            // nothing to fetch.
            if (ItemsDataCache.this.bc_totalstories == 0 && listener != null) {
                msg = listener.obtainMessage(bc_noitems, null);
                listener.sendMessage(msg);
            }
        }
    };
    
    /**
     * Drains the queue until it is empty or bc_interrupt is set. One BoardingCallState object is
     * reused for every message, so a receiver holding it sees later values.
     */
    Runnable boardingCallProcMpp = new Runnable() {
        public void run() {
            BoardingCallState state = new BoardingCallState();
            state.cur_progress = ItemsDataCache.this.bc_currentstory;
            state.max_progress = ItemsDataCache.this.bc_totalstories;
            Message msg;
            Handler listener;

            listener = ItemsDataCache.this.boardingCallListener;
            if (listener != null) {
                msg = listener.obtainMessage(bc_initialize, state);
                listener.sendMessage(msg);
            }
            String bookmarkId = "";
            while (ItemsDataCache.this.getBoardingCallItemsCount() > 0 && !bc_interrupt) {
                BoardingCallItem item = ItemsDataCache.this.getBoardingCallItem();

                // Stories from one category are queued together. On a category change the previous
                // category is saved once before the next one is loaded, instead of after every
                // story.
                if (! item.BookmarkId.equals(bookmarkId)) {
                    if (ItemsDataCache.this.bcNewsCategory != null) {
                        ItemsDataCache.this.bcNewsCategory.SaveBookmarkItem();
                    }
                    ItemsDataCache.this.bcNewsCategory = ItemsDataCache.getInstance().getBookmarkItemById(item.BookmarkId);
                    state.bItem = ItemsDataCache.this.bcNewsCategory;
                    bookmarkId = item.BookmarkId;

                    listener = ItemsDataCache.this.boardingCallListener;
                    if (listener != null) {
                        msg = listener.obtainMessage(bc_nextcategory, state);
                        listener.sendMessage(msg);
                    }
                }

                MppContent ps = null;
                if (ItemsDataCache.this.bcNewsCategory != null) {
                    ItemsDataCache.this.bcNewsCategory.LoadBookmarkItem(false);
                    BaseItem sItem = ItemsDataCache.this.bcNewsCategory.getItem(item.Id);
                    ps = new MppContent(null, sItem);
                }
                if (ps != null) {
                    // Read timeout of 5000 ms for the full-story request.
                    ps.setReadTimeout(5000);
                    ps.run();
                    if (ps.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Progress is taken before the counter is incremented, so the first
                        // successful story reports cur_progress 0.
                        state.cur_progress = ItemsDataCache.this.bc_currentstory;
                        state.max_progress = ItemsDataCache.this.bc_totalstories;
                        ItemsDataCache.this.bc_currentstory++;
                        listener = ItemsDataCache.this.boardingCallListener;
                        if (listener != null) {
                            msg = listener.obtainMessage(bc_nextstory, state);
                            listener.sendMessage(msg);
                        }
                    } else if (ps.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                        if (! item.FailedOnceAlready) {
                            item.FailedOnceAlready = true;
                            ItemsDataCache.this.putBoardingCallItem(item);
                        }
                        else {
                            listener = ItemsDataCache.this.boardingCallListener;
                            if (listener != null) {
                                state.cur_progress = ItemsDataCache.this.bc_currentstory;
                                state.max_progress = ItemsDataCache.this.bc_totalstories;
                                ItemsDataCache.this.bc_currentstory++;
                                msg = listener.obtainMessage(bc_nextstory, state);
                                listener.sendMessage(msg);
                            }
                        }
                    } else if (ps.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                        ItemsDataCache.this.putBoardingCallItem(item);
                        bc_interrupt = true;
                        listener = ItemsDataCache.this.boardingCallListener;
                        if (listener != null) {
                            msg = listener.obtainMessage(bc_unavailable, null);
                            listener.sendMessage(msg);
                        }
                    }
                }
            }
            if (ItemsDataCache.this.bcNewsCategory != null) {
                ItemsDataCache.this.bcNewsCategory.SaveBookmarkItem();
            }
            listener = ItemsDataCache.this.boardingCallListener;
            // bc_complete is sent only when the queue really drained, not when the loop was
            // interrupted.
            if (ItemsDataCache.this.boardingCallItems.size() == 0 && listener != null) {
                msg = listener.obtainMessage(bc_complete, null);
                listener.sendMessage(msg);
            }
        }
    };

    public class BoardingCallState {
        public BookmarkItem bItem = null;
        public int max_progress = 0;
        public int cur_progress = 0;
    }
    
    /**
     * Dead thread references are cleared first. A live fetch thread only gets the new listener and
     * a snapshot of progress. With neither thread alive, the queue and counters are reset and
     * preparation starts. While preparation is still running, nothing happens.
     */
    public void requestBoardingCall(Handler listener) {
        if (activeBoardingCall != null && !activeBoardingCall.isAlive())
            activeBoardingCall = null;

        if (activePrepare != null && !activePrepare.isAlive())
            activePrepare = null;
        
        if (activeBoardingCall != null) {
            Message msg = listener.obtainMessage(bc_alreadyrunning, null);
            listener.sendMessage(msg);
            boardingCallListener = listener;
            BoardingCallState state = new BoardingCallState();
            state.bItem = bcNewsCategory;
            state.cur_progress = bc_currentstory;
            state.max_progress = bc_totalstories;
            msg = listener.obtainMessage(bc_initialize, state);
            listener.sendMessage(msg);
        } else if (activePrepare == null) {
            boardingCallListener = listener;
            boardingCallItems.clear();
            bc_totalstories = 0;
            bc_currentstory = 0;
            bc_interrupt = false;
            activePrepare = new Thread(boardingCallPrepare);
            activePrepare.start();
        }
    }

    /**
     * Does nothing until preparation has queued at least one story, and does not start a second
     * fetch thread while one is alive.
     */
    public void startBoardingCall(Handler listener) {
        boardingCallListener = listener;
        if (bc_totalstories > 0) {
            bc_interrupt = false;
    
            if (activeBoardingCall == null || !activeBoardingCall.isAlive()) {
                activeBoardingCall = new Thread(boardingCallProcMpp);
                activeBoardingCall.start();
            }
        }
    }

    /**
     * Detaches whatever listener is set, whatever Handler is passed. The workers check for null
     * before each send, so they keep running silently.
     */
    public void removeBoardingCallListener(Handler listener) {
        boardingCallListener = null;
    }
    
    /**
     * The fetch loop checks the flag only between stories, so a request already in progress
     * completes first.
     */
    public void stopBoardingCall(Handler listener) {
        boardingCallListener = null;
        if (activeBoardingCall != null) {
            bc_interrupt = true;
        }
    }

    /* Observer stuff */
    
    public void registerDataSetObserver(DataSetObserver observer) {
        if (observers == null)
            observers = new ArrayList<DataSetObserver>();
        synchronized(observers) {
            if (!observers.contains(observer))
                observers.add(observer);
        }
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observers != null) {
            synchronized(observers) {
                observers.remove(observer);
            }
        }
    }
    
    /**
     * An exception from one observer is logged and stops the loop, so the observers after it are
     * not called for this change.
     */
    protected void onChanged() {
        if (observers != null) {
            synchronized(observers) {
                try {
                    int count = observers.size();
                    for (int i = 0; i < count; i++) {
                        observers.get(i).onChanged();
                    }
                } catch (Exception e) {
                    Diagnostics.e(TAG, e);
                }
            }
        }
    }

    /* ====== */
    /* SEARCH */
    /* ====== */

    protected Thread activeSearch = null;
    /**
     * Shared with the search thread, which reads the query and handler from it. requestSearch
     * replaces it when no search is alive.
     */
    protected SearchContext searchContext = null;
    protected BookmarkItem srchBookmark = null;
    
    /**
     * Words dropped from multi-word queries during token matching, built on first use.
     */
    static ArrayList<String> excludeTokens = null;
    
    public class SearchResult {
        /**
         * 0 means a title match and 1 means a match in the HTML or abstract text. mPartial marks a
         * token match instead of a whole-query match.
         */
        public int mResultType = 0;
        public boolean mPartial = false;
        public String mBookmarkId = "";
        public String mStoryId = "";
        public BaseItem mStory = null;
        public ArrayList<SearchOffset> mOffsets = new ArrayList<SearchOffset>();
    }

    public class SearchOffset {
        public int offset;
        public String word;
        
        public SearchOffset(int o, String w) {
            offset = o;
            word = w;
        }
    }
    
    public class SearchContext {
        public String mQuery = "";
        public Handler mHandler = null;
        public ArrayList<SearchResult> mResults = new ArrayList<SearchResult>();
    }

    /**
     * Runs the server search synchronously first, then scans every non-sports item. Each story
     * tries its title, then HTML, then abstract, and moves on after the first posted match.
     */
    Runnable searchProc = new Runnable() {
        public void run() {
            SearchContext context = searchContext;
            String fullquery = context.mQuery.toLowerCase();
            // The server's matches (channel F100) land in the search folder, which is searched too.
            new MppSearch(null, context.mQuery, true).run();

            boolean bAbortSearch = false;

            for (int i = 0; i < ItemsDataCache.this.Items.size() && !bAbortSearch; i++) {
                BookmarkItem nCat = ItemsDataCache.this.getBookmarkItem(i);
                if (nCat != null && ! nCat.isSportsContent()) {
                    nCat.LoadBookmarkItem(false);
                    int story_count = nCat.Items.size();

                    if (nCat.Items.size() > 0) {
                        for (int s = 0; s < story_count; s++) {
                            BaseItem story = nCat.Items.get(s);

                            // Checked before each story, so removeSearchListener or a null handler
                            // stops the scan at the next story.
                            if (ItemsDataCache.this.searchContext.mHandler == null) {
                                bAbortSearch = true;
                                break;
                            }
                            
                            if (findMatch(context, fullquery, story.getTitleRaw().toLowerCase(), story, 0))
                                continue;
                            if (findMatch(context, fullquery,story.getHtmlText().toLowerCase(), story, 1))
                                continue;
                            if (findMatch(context, fullquery, story.getAbstractText().toLowerCase(), story, 1))
                                continue;
                        }
                    }
                }
            }
            
            // When the handler was removed, srch_complete is not sent.
            Handler handler = ItemsDataCache.this.searchContext.mHandler;
            if (handler != null) {
                Message msg = handler.obtainMessage(srch_complete, context);
                handler.sendMessage(msg);
            }
        }
    };
    
    /**
     * Tries the whole lowered query as a substring first, so an empty query matches at offset 0.
     * Otherwise it splits on single spaces, drops and, the and or, and requires every remaining
     * token to occur, recording each token's first position. For "red or blue" against "blue sky,
     * red car", the whole query fails, and the tokens give red at 10 and blue at 0.
     */
    private boolean findMatch(SearchContext context, String querylower, String contentlower, BaseItem story, int rsltType) {
        int idx = contentlower.indexOf(querylower); // full query match
        if (idx != -1) {
            SearchResult rslt = new SearchResult();
            rslt.mBookmarkId = story.getBookmarkId();
            rslt.mStoryId = story.getId();
            rslt.mResultType = rsltType;
            rslt.mStory = story;
            rslt.mPartial = false;
            rslt.mOffsets.add(new SearchOffset(idx, querylower));

            context.mResults.add(rslt);
            srchBookmark.AddItem(story);

            Handler handler = context.mHandler;
            if (handler != null) {
                Message msg = handler.obtainMessage(srch_newresult, rslt);
                handler.sendMessage(msg);
                return true;
            }
            return false;
        } else {
            if (excludeTokens == null) {
                excludeTokens = new ArrayList<String>();
                excludeTokens.add("and");
                excludeTokens.add("the");
                excludeTokens.add("or");
            }
            
            ArrayList<String> srchTokens = new ArrayList<String>();

            String[] segments = querylower.split(" ");
            for (int j = 0; j < segments.length; j++) {
                String query = segments[j];
                if (! excludeTokens.contains(query)) {
                    srchTokens.add(query);
                }
            }
            if (srchTokens.size() != 0) {
                SearchResult rslt = new SearchResult();
                rslt.mBookmarkId = story.getBookmarkId();
                rslt.mStoryId = story.getId();
                rslt.mResultType = rsltType;
                rslt.mStory = story;
                rslt.mPartial = true;

                for (int t = 0; t < srchTokens.size(); t++) {
                    String token = srchTokens.get(t);
                    idx = contentlower.indexOf(token);
                    // One missing token rejects the story, so tokens act as AND.
                    if (idx == -1)
                        return false;
                    rslt.mOffsets.add(new SearchOffset(idx, token));
                }
                
                srchBookmark.AddItem(story);

                Handler handler = context.mHandler;
                if (handler != null) {
                    Message msg = handler.obtainMessage(srch_newresult, rslt);
                    handler.sendMessage(msg);
                    // In this branch the result joins mResults only when a handler is present.
                    context.mResults.add(rslt);
                    return true;
                }
                return false;
            } else
                return false;
        }
    }

    /**
     * While a search thread is alive, the new query is ignored. The running context just gets the
     * new handler and a fresh srch_initialize. Otherwise a new context is sent, the search
     * bookmark is made sure to exist and is emptied, and a thread starts. The method always
     * returns true.
     */
    public boolean requestSearch(Handler listener, String query) {
        if (activeSearch != null && !activeSearch.isAlive())
            activeSearch = null;
        
        if (activeSearch != null && searchContext != null) {
            searchContext.mHandler = listener;
            Message msg = listener.obtainMessage(srch_initialize, searchContext);
            listener.sendMessage(msg);
        } else {
            searchContext = new SearchContext();
            searchContext.mQuery = query;
            searchContext.mHandler = listener;
            Message msg = listener.obtainMessage(srch_initialize, searchContext);
            listener.sendMessage(msg);
            
            GroupDataCache.getInstance().getSearchBookmark();
            srchBookmark = getBookmarkForSearch();
            srchBookmark.clear();

            activeSearch = new Thread(searchProc);
            activeSearch.start();
        }
        
        return true;
    }

    /**
     * Clearing the handler makes a running search stop at its next story without sending
     * srch_complete.
     */
    public void removeSearchListener(Handler listener) {
        if (searchContext != null)
            searchContext.mHandler = null;
    }
}
