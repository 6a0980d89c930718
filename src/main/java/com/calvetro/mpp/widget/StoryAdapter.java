/*
 * Supplies one detail page view per item of a bookmark. The constructor reads the detail layout
 * choice from AppSettings and fills mItems from a comma-separated id list, or through the base
 * class when no list is given. getView resolves duplicates and tries a custom detail view first.
 * It then tries a view for specific content, then a regular story view in the configured layout,
 * reusing convertView when it has the needed class. Any ItemView result gets setNewsItem before
 * initialize. getBackgroundDrawable picks the detail background from custom attributes, the sports
 * type, or the article default.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

/**
 * Adapter that creates the detail views for the items of a bookmark.
 */
public class StoryAdapter extends BaseItemsAdapter {

    private static final String TAG = "StoryAdapter";

    /**
     * 2 selects StoryView2; 1 and any other value select StoryView1.
     */
    private int ItemDetailViewer = 1;

    public StoryAdapter(String bookmarkId, String itemsOrder) {
        super(bookmarkId,null,0);
        ItemDetailViewer = AppSettings.getInstance().detailviewer_layout();
        updateAvailableItems(itemsOrder, false);
    }

    /**
     * indexOf would give -1 for a missing item, so the contains check maps a missing item to 0,
     * the same as the first position.
     */
    public int getItemPosition(BaseItem item) {
        int position = 0;
        if(mItems.contains(item))
        {
            position = mItems.indexOf(item);
        }
        return position;
    }

    @Override
    public Drawable getBackgroundDrawable(Context context){
        Drawable drawable;
        // The search order is the custom drawable, then the football or soccer key, then the
        // sports key, then the article key. An empty property moves on to the next key, but a
        // non-empty one ends the search with whatever Utils.getDrawable returns. Example: soccer
        // content with an empty soccer_detail_background falls through to
        // sports_detail_background.
        if(mItemsCache!=null) {
            if(mItemsCache.isCustom()) {
                drawable = CustomDataManager.getInstance().
                        getDetailBackgroundDrawable(mItemsCache.getAttributes(),context);
                if(drawable!=null) {
                    return drawable;
                }
            }
            if(mItemsCache.isSportsContent())
            {
                if(mItemsCache.isFootballContent()) {
                    String name = Configuration.getProperty("football_detail_background");
                    if(name.length()>0) {
                        drawable = Utils.getDrawable(context,name);
                        return drawable;
                    }
                } else if(mItemsCache.isSoccerContent()) {
                    String name = Configuration.getProperty("soccer_detail_background");
                    if(name.length()>0) {
                        drawable = Utils.getDrawable(context,name);
                        return drawable;
                    }
                }
                String name = Configuration.getProperty("sports_detail_background");
                if(name.length()>0) {
                    drawable = Utils.getDrawable(context,name);
                    return drawable;
                }
            }
        }
        // Returns null when no article background is configured.
        String name = Configuration.getProperty("article_detail_background");
        if(name.length()>0)
            drawable = Utils.getDrawable(context,name);
        else
            drawable = null;
        return drawable;
    }

    public void updateAvailableItems(String itemsOrder, boolean bInsertAds) {

        // A non-empty order list rebuilds mItems from its ids. Otherwise the base class refreshes
        // the items and bInsertAds applies.
        if(itemsOrder!=null&&itemsOrder.length()>0) {
            // Create the list of items from items order
            mAds.clear();
            mItems.clear();

            Diagnostics.d(TAG,"update Available items:"+mBookmarkId);
            BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
            if(bookmarkItem!=null) {
                // The cache monitor may have cleared the folder's items; getItem does not load them.
                bookmarkItem.LoadBookmarkItem(false);
                // Ids keep the given order, and ids not found are skipped; "a,x,b" with no item x
                // gives [a, b]. A repeated id is added once per occurrence.
                String[] itemids = itemsOrder.split(",");
                for(String id : itemids) {
                    BaseItem item = bookmarkItem.getItem(id);
                    if(item!=null) mItems.add(item);
                }
            }

            Diagnostics.d(TAG,"update Available items:"+mItems.size());
            // When no id matched, onEmptyBookmarkItem is called.
            if(mItems.size()==0) onEmptyBookmarkItem();
        } else {
            super.updateAvailableItems(false,bInsertAds);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Market and stock items are type 1, all others 0. Commodity and currency items count as
        // type 1 here, though getView gives them a regular story view.
        BaseItem story = (BaseItem)getItem(position);
        if(story.isMarket()||story.isStock()) {
            return 1;
        } else {
            return 0;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        Object item = getItem(position);
        // A null item is only logged; it is not a BaseItem, so getView returns null for it.
        if(item==null) {
            Diagnostics.e(TAG,"Item is null at position:"+position);
        }

        View newView = null;
        if (item instanceof BaseItem) {
            BaseItem story = (BaseItem) item;
            // A duplicate is swapped for the item it resolves to, and all later checks and the
            // view use that item.
            if(story.isDupItem()) story = story.resolveDupItem();

            // Try create view via custom data
            if(story.isCustom()) {
                // A custom view may be null, and then the content checks below decide the view.
                newView = CustomDataManager.getInstance().
                        getDetailView(story.getAttributes(),context,story,convertView);
            }

            // Create view for specific content
            if(newView == null) {
                if(story.isStore()) {
                    if (convertView != null && convertView instanceof StoreView) {
                        newView = convertView;
                    }
                    else {
                        newView = new StoreView(context);
                    }
                } else if (story.isSoccerContent()) {
                    if (convertView != null && convertView instanceof SoccerMatchView) {
                        newView = convertView;
                    }
                    else {
                        newView = new SoccerMatchView(context);
                    }
                } else if (story.isFootballContent()) {
                    if (convertView != null && convertView instanceof FootballGameView) {
                        newView = convertView;
                    }
                    else {
                        newView = new FootballGameView(context);
                    }
                } else if (story.isTwitter()) {
                    if (convertView != null && convertView instanceof StoryView1) {
                        newView = convertView;
                    }
                    else {
                        newView = new StoryView1(context);
                    }
                } else if ((story.isMarket()||story.isStock())&&!(story.isCommodity()||
                        story.isCurrency())) {
                    if (convertView != null && convertView instanceof StockView) {
                        newView = convertView;
                    }
                    else {
                        newView = new StockView(context);
                    }
                } else if(story.isPhoto()) {
                    if(convertView!=null&&convertView instanceof PhotoView) {
                        newView = convertView;
                    } else {
                        newView = new PhotoView(context);
                    }
                }

            }

            // Create view for regular story
            if(newView == null) {
                // Reached for plain stories and for custom items whose custom view was null.
                switch (ItemDetailViewer) {
                    case 1: {
                        if (convertView != null && convertView instanceof StoryView1) {
                            newView = (StoryView1) convertView;
                        }
                        else {
                            newView = new StoryView1(context);
                        }
                        break;
                    }
                    case 2: {
                        if (convertView != null && convertView instanceof StoryView2) {
                            newView = (StoryView2) convertView;
                        }
                        else {
                            newView = new StoryView2(context);
                        }
                        break;
                    }
                    default: {
                        if (convertView != null && convertView instanceof StoryView1) {
                            newView = (StoryView1) convertView;
                        }
                        else {
                            newView = new StoryView1(context);
                        }
                        break;
                    }
                }
            }

            // setNewsItem must come before initialize, which reads the story it sets. Views that
            // are not ItemViews, such as custom ones, are returned unchanged. initialize gets an
            // empty story id and the total item count.
            if(newView instanceof ItemView) {
                ((ItemView)newView).setNewsItem(story);
                ((ItemView)newView).initialize(mBookmarkId,"",position,mItems.size());
            }
        }

        return newView;
    }
}
