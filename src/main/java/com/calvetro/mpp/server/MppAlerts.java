package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;

/**
 * Catalog request that loads the alerts bookmark.
 */
public class MppAlerts extends MppCatalog
{
    public MppAlerts(ISupportProgress iP) 
    {
        super(iP, true);
        mAlerts = true;
    }
    
    /*
     * Look up all the feed ids in the alerts bookmark item.  For each id located,
     * determine the Feed URL and construct a list of Feed Urls, then add each
     * feed with its own request (the array constructor sends no add for several URLs).
     */
    public static void addAll()
    {
        Thread mThread = new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
                MppAlerts ps = new MppAlerts(null);
                ps.run();
                
                if (!ps.isResponeError())
                {
                    // Get alerts feeds
                    GroupDataCache cache = ps.getCatalogCache();

                    Bookmark bookmark = cache.getAlertsBookmark();
                    if (bookmark != null && bookmark.feedsExist())
                    {
                        // Feed id's are stored as a , delimited list.  
                        // Convert to an array...
                        String[] feedIds = bookmark.getContent().split(",");

                        // Now iterate the list of feed ids and create a list of URLS...
                        int count = 0;
                        // Sized to all ids; ids with no feed leave null entries at the end.
                        String urlList[] = new String[feedIds.length];    
                        for(String id : feedIds)
                        {
                            // Ids are looked up exactly as split, so spaces after commas are kept.
                            Feed feed = cache.getFeedById(id);
                            if (feed != null)
                            {
                                urlList[count++] = feed.Link;
                            }
                        }
                        
                        for (int i = 0; i < count; i++)
                            new MppRSSFeedAdd(null, urlList[i]).run();
                    }
                }    
            }
        });
        
        mThread.start();
    }
}
