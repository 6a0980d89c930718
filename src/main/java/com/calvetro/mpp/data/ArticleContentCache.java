/*
 * Keeps downloaded article bytes keyed by URL in a single shared instance, holding recent content
 * in memory and optionally persisting it as files under an SD-card folder. contentMap finds items
 * by key and contentArray holds the same items for least-recently-accessed eviction; both, along
 * with the in-memory byte total, are only changed under the contentMap lock, apart from loading.
 * When memory use passes MAX_CACHE_SIZE, checkCacheSize drops the oldest in-memory bytes, and the
 * cache table is then saved. The saved table lists only persisted items accessed within a week, so
 * after a restart their bytes are reread from disk on demand by getItem.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ArticleContentCache implements ISerializable { 

    private static final String TAG = "ArticleContentCache";
    
    /**
     * 2,048,000 bytes triggers trimming; checkCacheSize then reduces the in-memory total to at
     * most 1,024,000.
     */
    private static final long MAX_CACHE_SIZE = 1024000 * 2;
    
    /**
     * The first call creates the instance and loads the saved table before returning it.
     */
    static public ArticleContentCache getInstance() {
        
        if (_SingleInstance == null) {

            _SingleInstance = new ArticleContentCache();
            _SingleInstance.LoadFromCache();
        }
        
        return _SingleInstance;
    }

    static private ArticleContentCache _SingleInstance= null;
    
    protected boolean LoadFromCache() {

        boolean isGood = false;
        
        // mCacheDir must be set before loading, because reading an old-format file calls addItem,
        // which writes files under this folder.
        mCacheDir = Configuration.getSDCardRoot() + Configuration.sdlocation() + content_folder;
        
        // Hands this object, as an ISerializable, to CacheFileTool for FILENAME and returns
        // whether Load succeeded.
        CacheFileTool cft = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
        isGood = cft.Load(this);

        return isGood;
    }

    /**
     * Returns false when no instance has been created yet, so nothing is written.
     */
    public static boolean SaveToCache() {
        
        boolean bResult = false;
        
        if (_SingleInstance != null) {
            
            bResult = _SingleInstance.InternalSaveToCache();
        }
        
        return bResult;
    }
    
    protected boolean InternalSaveToCache() {
        
        boolean result = true;

        if (Diagnostics.getInstance().isEnabled(3)) {
            Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
        } 

        // Saving holds the same lock as addItem and getItem, so Serialize walks contentArray while
        // no other thread is changing it.
        synchronized(contentMap) { 

            CacheFileTool cft = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
            result = cft.Save(this);
        }
        
        return result;
    }
    
    /**
     * Drops only the in-memory bytes. Entries, keys and SD files stay, so persisted items can
     * still be reread by getItem.
     */
    public void clear() {
        
        Diagnostics.d(TAG, "clear");
        
        synchronized(contentMap) {

            for (ContentItem item : contentArray) {
                
                if (item.bytes != null) {
                    mTotalBytesInCache -= item.bytes.length; 
                    item.bytes = null;
                }
            }

            Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);

            // After every item's bytes are subtracted the total should be zero; any remainder
            // means the counter drifted, and it is reset.
            if (mTotalBytesInCache != 0) {
                Diagnostics.e(TAG, "cache out of sync!");
                mTotalBytesInCache = 0;
            }
        }            
            
    } //clear()
    
    public void addItem(String url, byte[] bytes, boolean persist) {
        
        addItem(url, bytes, persist, false);
    }

    
    /**
     * With replace false, an entry that already holds bytes is kept as it is. An entry whose bytes
     * are null, such as one loaded from the saved table, is always replaced.
     */
    public void addItem(String url, byte[] bytes, boolean persist, boolean replace) {

        boolean bUpdateCache = false;

        synchronized(contentMap) {

            String key = getKey(url);
            if (contentMap.containsKey(key)) {

                // get old item
                ContentItem oldItem = contentMap.get(key);
                // The early return also leaves the old access time unchanged.
                if (oldItem.bytes != null && !replace) {
                    return;
                }

                // remove old item and add new item with new date and buffer
                contentMap.remove(key);
                contentArray.remove(oldItem);

                // Only bytes held in memory were counted, so only those are subtracted.
                if (oldItem.bytes != null) {
                    mTotalBytesInCache -= oldItem.bytes.length;
                }
            }

            ContentItem item = new ContentItem(bytes, persist);
            contentMap.put(key, item);
            contentArray.add(item);

            item.key = key;
            item.accessed = System.currentTimeMillis();
            
            if (bytes != null) {
                
                mTotalBytesInCache += bytes.length;
                
                if (Diagnostics.getInstance().isEnabled(3)) {
                    Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache); 
                }
                
                // The new item has the newest access time, so the sort in checkCacheSize puts it
                // last and it is evicted only after all older items.
                bUpdateCache = checkCacheSize(1);

                // Write failures are printed and ignored. The bytes stay in memory, but after
                // eviction the item cannot be reloaded.
                if (persist && Configuration.getSDCardStatus()) {

                    File sdDir = new File(mCacheDir);
                    if (!sdDir.exists()) {
                        sdDir.mkdirs();
                    }

                    try {

                        File sdFile = new File(mCacheDir + key);
                        DataOutputStream writer = new DataOutputStream(new FileOutputStream(sdFile));
                        writer.write(bytes);
                        writer.flush();
                        writer.close();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The save runs after the lock is released; InternalSaveToCache takes the lock itself.
        if (bUpdateCache) {
            
            InternalSaveToCache();
        }
    }

    /**
     * A key that is not in the table returns false even if its file exists on the SD card.
     */
    public boolean isContentAvailable(String url) {
        
        synchronized(contentMap) {

            String key = getKey(url);

            if (contentMap.containsKey(key)) {

                ContentItem item = contentMap.get(key);
                if (item.bytes != null) {
                    return true;
                }
                else if (Configuration.getSDCardStatus()) {
                    
                    File sdFile = new File(mCacheDir + key);
                    return (sdFile.exists());           
                }
            }

            return false;
        }            
    }
    
    public byte[] getItem(String url) {
        
        byte[] bytes = null;
        boolean bUpdateCache = false;

        synchronized(contentMap) {

            String key = getKey(url);

            if (contentMap.containsKey(key)) {

                ContentItem item = contentMap.get(key);
                // The access time is refreshed even if the disk read then fails, which moves the
                // item later in eviction order.
                item.accessed = System.currentTimeMillis();
                
                if (item.bytes == null) {
                    
                    if (Configuration.getSDCardStatus()) {

                        try {
                            
                            File sdFile = new File(mCacheDir + key);
                            if (sdFile.exists()) {

                                // The whole file is read into memory; its length is narrowed to
                                // int.
                                int byte_count = (int)sdFile.length();
                                item.bytes = new byte[byte_count];

                                DataInputStream reader = new DataInputStream(new FileInputStream(sdFile));
                                reader.readFully(item.bytes);
                                reader.close();

                                if (item.bytes != null) {

                                    mTotalBytesInCache += item.bytes.length;

                                    if (Diagnostics.getInstance().isEnabled(3)) {
                                        Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache); 
                                    }

                                    // Reloaded bytes count toward the total just like added ones,
                                    // so a reload can itself trigger trimming.
                                    bUpdateCache = checkCacheSize(1);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                bytes = item.bytes;
            }
        }

        if (bUpdateCache) {
            
            InternalSaveToCache();
        }

        return bytes;
    }

    private String getKey(String url) {
        
        //  use hashcode_length_lastslashsegement(16 chars) as key
        
        // get the min of 16 chars and url length

        int maxLen = url.length();
        int size = 16;
        if (size > maxLen) {
            size = maxLen;
        }
        
        // get the last slash position + 1
        int lastSlash = url.lastIndexOf("/") + 1;
        
        StringBuilder sb = new StringBuilder();
        sb.append(url.hashCode()).append("_");
        sb.append(maxLen).append("_");
        // The suffix is the last path segment or the last 16 characters, whichever is shorter.
        // With no slash, lastIndexOf gives −1 + 1 = 0, so only the 16-character limit applies.
        sb.append(url.substring(Math.max(lastSlash, maxLen - size)).replace("?","Q").replace("&","AMP"));
        
        return sb.toString();
    }

    private boolean checkCacheSize(int nPass) {

        boolean result = false;
        
        // A pass number above 1 forces another trim even below the limit; only the recursive call
        // uses it.
        if (mTotalBytesInCache > MAX_CACHE_SIZE || nPass > 1) {

            // Clean cache here
            Collections.sort(contentArray, new SortChron());

            int reduceto = 1024000;
            // contentArray is now sorted oldest access first, so the least recently used bytes are
            // dropped first, stopping once the total is at or below 1,024,000.
            for (int index = 0; mTotalBytesInCache > reduceto && index < contentArray.size(); ++index) {

                ContentItem item = contentArray.get(index);
                if (item.bytes != null) {
                    
                    mTotalBytesInCache -= item.bytes.length;
                    item.bytes = null;
                }
            }

            if (Diagnostics.getInstance().isEnabled(3)) {
                Diagnostics.i(TAG, "reduced to " + mTotalBytesInCache);
            }
            
            // Further passes recurse up to pass 4; after that the failure is only logged.
            if (mTotalBytesInCache > reduceto) {
                
                if (nPass < 4) {
                    
                    Diagnostics.w(TAG, "reduction insufficient, pass=" + nPass);
                    checkCacheSize(nPass + 1);
                }
                else {
                    
                    Diagnostics.e(TAG, "checkCacheSize failed to reduce cache");
                }
            }

            // Returns true whenever a trim ran, and addItem and getItem then save the table.
            result = true;
        }
        
        return result;
    }
    
    /*
     * ISerializable
     */

    @Override
    public boolean Deserialize(DataInputStream reader, int mpp_version) throws IOException {

        // Files written before version 200 hold the full content, not just the table.
        if (mpp_version < 200) {

            // version 1, contains content
            int count = reader.readInt();
            for (int i=0; i < count; i++) {

                String key = reader.readUTF();

                int byte_count = reader.readInt();
                byte[] bytes = new byte[byte_count];

                reader.readFully(bytes);

                // The stored key is passed as a URL, so addItem runs it through getKey again.
                // Because persist is true, each entry is also written to the SD card and counts
                // toward the memory limit.
                addItem(key, bytes, true);
            }
        }
        else {

            // version 2, read cache table
            int count = reader.readInt();
            for (int i=0; i < count; i++) {

                // Table-only entries start with null bytes and are filled by getItem from the SD
                // file named by the key.
                ContentItem item = new ContentItem(null, true);
                item.key = reader.readUTF();
                item.accessed = reader.readLong();
                
                contentMap.put(item.key, item);
                contentArray.add(item);
                    
            }
        }
        
        return true;
    }

    @Override
    public boolean Serialize(DataOutputStream writer) throws IOException {

        // save pointers to disk content
        long now = System.currentTimeMillis();
        // 7 × 86,400 × 1,000 = 604,800,000 ms, which still fits in int arithmetic before widening
        // to long.
        long oneweek = 7 * 86400 * 1000;
        ArrayList<ContentItem> items = new ArrayList<ContentItem>();
        
        for (ContentItem item : contentArray) {

            // Items that are not persisted are never saved. Persisted items not accessed for a
            // week are left out and their SD files deleted, so they disappear after the next load.
            if (item.persist) {
                
                if (now - item.accessed < oneweek) {
                    
                    items.add(item);
                }
                else {
                    
                    File sdFile = new File(mCacheDir + item.key);
                    sdFile.delete();
                }
            }
        }

        writer.writeInt(items.size());
        for (ContentItem item : items) {

            writer.writeUTF(item.key);
            writer.writeLong(item.accessed);
        }

        return true;
    }

    private static final String FILENAME = "articlecache.dat";
    private static final String content_folder = "content/";

    /**
     * One cache entry. Null bytes mean the content is not held in memory; it may still exist on
     * disk if persist is true.
     */
    class ContentItem {

        public ContentItem(byte[] bytes, boolean bPersist) {
            
            this.bytes = bytes;
            this.persist = bPersist;
        }

        public String toString() {
            
            StringBuilder sb = new StringBuilder();
            
            sb.append(key).append(" ");
            if (bytes != null) {
                sb.append(bytes.length);
            }
            else {
                sb.append("0");
            }
            
            return sb.toString();
        }
        
        public byte[] bytes = null;
        public boolean persist = false;
        public String key = "";
        public long accessed = 0;
    }

    /**
     * Both collections hold the same ContentItem objects. The map gives lookup by key, and the
     * list's order is rearranged for eviction.
     */
    private HashMap<String, ContentItem> contentMap = new HashMap<String, ContentItem>();
    private ArrayList<ContentItem> contentArray = new ArrayList<ContentItem>();
    private String mCacheDir;

    /**
     * Counts only bytes held in memory, not the size of files on disk.
     */
    private long mTotalBytesInCache = 0;
    
    /**
     * Orders items by ascending access time, oldest first, for eviction.
     */
    class SortChron implements Comparator<ContentItem> {

        public int compare(ContentItem object1, ContentItem object2) {

            return (object1.accessed > object2.accessed ? 1 : 
                    (object1.accessed < object2.accessed ? -1 : 0));
        }
    }
}
