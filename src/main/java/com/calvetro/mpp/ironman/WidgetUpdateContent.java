/*
 * Background job that refreshes one bookmark's content from the server for a single widget. On
 * success it reloads the bookmark's items, stamps the update time and redraws the widget through
 * UpdateService. If the server call fails and the widget has no stories yet, it puts a loading
 * layout with a retry message on the widget, and a tap on it sends ACTION_PLAY to UpdateService.
 * WidgetDataCache holds the per-widget state that both paths read and change.
 */
package com.calvetro.mpp.ironman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppRSS;

import java.io.EOFException;

public class WidgetUpdateContent implements Runnable
{
    private static final String TAG = "WidgetUpdateContent";
    
    Context mContext = null;
    Handler mHandler = null;
    String  mBookmarkId = "";
    int     appWidgetId = 0;
    
    public WidgetUpdateContent( Context context, int widget_id, String bookmarkId )
    {
        mContext = context;
        appWidgetId = widget_id;
        mBookmarkId = bookmarkId;
    }

    @Override
    public void run() 
    {
        Diagnostics.d(TAG, "Running update for bookmark: " + mBookmarkId);
        // Looper.prepare throws if the thread already has a Looper, so this runnable must run on
        // its own fresh worker thread, not on the main thread.
        Looper.prepare();
        
        WidgetDataCache dCache = WidgetDataCache.getInstance();
                      
        // Update the item, but don't download feed details....
        MppRSS rss = new MppRSS(null, mBookmarkId, true);

        try
        {
            // Perform updates of BookmarkItems only...
            if (rss.Process(false))
            {
                // The bookmark is looked up by id after processing; if the cache has no such item,
                // the widget is left as it is.
                BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
                if (bItem != null)
                {
                    bItem.LoadBookmarkItem(false);
                    bItem.setLastUpdatedNow();
                    // With no items there is nothing to show, so the server-updating flag and play
                    // mode are cleared before the redraw.
                    if (bItem.getItemsCount() == 0) 
                    {
                        Diagnostics.w(TAG, "WidgetUpdateContent - No content");
                        dCache.setServerUpdating( appWidgetId, false );
                        dCache.setIsPlayMode( appWidgetId, false );
                    }
                    
                    UpdateService.updateAppWidget(mContext, appWidgetId, 0, false );
                }
            }
            else
            {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                
                int count = dCache.getCount( appWidgetId );
                // The retry view is shown only when the widget has no stories cached; a widget
                // that already has some keeps showing them after a failed refresh.
                if (count == 0)
                {
                    int layoutId = R.layout.widget_loading;
                    String className = dCache.getClassName(appWidgetId);

                    // The layout must match the widget's size; the stored class name picks the
                    // large variant.
                    if (className.equals(NewsWidgetLarge.class.getName()))
                        layoutId = R.layout.widget_loading_large;

                    // Show the retry message in the loading view
                    RemoteViews views = new RemoteViews(mContext.getPackageName(), layoutId);
                    views.setTextViewText( R.id.loading, mContext.getResources().getString(R.string.widget_no_connection_retry) );
                    dCache.setIsPlayMode( appWidgetId, false );
                    
                    // make the widget forward play commands
                    Intent intent = new Intent("com.calvetro.mpp.ironman.ACTION_PLAY");
                    intent.setClass(mContext, UpdateService.class);
                    intent.putExtra("widgetId", appWidgetId);
                    // Using the widget id as the request code gives each widget its own
                    // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
                    // one.
                    views.setOnClickPendingIntent(R.id.story_layout,
                            PendingIntent.getService(
                                    mContext, 
                                    appWidgetId,
                                    intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT ) );

                    Diagnostics.w(TAG, "WidgetUpdateContent - No data returned from server");
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            }
        }
        catch(EOFException e) 
        {
            // An EOFException from processing is logged only; the widget is not changed.
            Diagnostics.e(TAG, e);
        }
        
    }        
}
