/*
 * Backs a Gallery-style strip of navigator tabs, one plain text label per child of a chosen
 * bookmark. updateAvailableItems looks the bookmark up in GroupDataCache and fills the shared item
 * list with its child feeds or child bookmarks, and getView turns each entry into a centred
 * single-line TextView. The constructor loads the items before it picks colours, padding and
 * sizes, because the layout number it switches on comes from the bookmark. The lookup helpers map
 * between list positions and group ids over that same list.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NavigatorAdapter extends BaseAdapter {
    private final static String TAG = "NavigatorAdapter";
    
    /**
     * Holds Feed and Bookmark objects together. Every lookup below checks each entry's type before
     * casting.
     */
    protected final List<Object>   mItems = new ArrayList<Object>();
    protected Context   mContext = null;
    protected String    mBookmarkId = "";
    protected int       defaultColor = 0;
    protected float     textSize = 12;
    protected int       mWidth = Gallery.LayoutParams.WRAP_CONTENT;
    protected int       mHeight = Gallery.LayoutParams.MATCH_PARENT;
    protected int       mTopPadding = 0;
    protected int       mBotPadding = 0;
    protected int       mHorPadding = 0;
    protected int       mBackground = 0;
    protected int       mNavigatorLayout = 4;
    
    /**
     * updateAvailableItems runs first so that mNavigatorLayout already holds the bookmark's
     * navigator_layout() when the switch reads it. If the bookmark is missing, the field keeps its
     * initial 4. A layout number with no case leaves defaultColor 0, all paddings 0 and textSize
     * 12.
     */
    public NavigatorAdapter(Context context, String bookmarkID) {
        mContext = context;
        updateAvailableItems(bookmarkID);

        switch (mNavigatorLayout)
        {
        case 5:
            defaultColor = context.getResources().getColor(R.color.color_tab_text_not_focus);
            mTopPadding = mBotPadding = Utils.getPixels(mContext, 8);
            mHorPadding = Utils.getPixels(mContext, 10);
            textSize = 12;
            break;
        case 4:
            defaultColor = context.getResources().getColor(R.color.color_nav4_text_not_focus);
            mTopPadding = mBotPadding = Utils.getPixels(mContext, 8);
            mHorPadding = Utils.getPixels(mContext, 10);
            textSize = 12;
            break;
        case 2:
            defaultColor = context.getResources().getColor(R.color.color_subtab_text_not_focus);
            mTopPadding = mBotPadding = Utils.getPixels(mContext, 10);
            mHorPadding = Utils.getPixels(mContext, 10);
            textSize = 14;
            break;
        case 1:
            defaultColor = context.getResources().getColor(R.color.color_subtab_text_not_focus);
            mTopPadding = mBotPadding = Utils.getPixels(mContext, 8);
            mHorPadding = Utils.getPixels(mContext, 10);
            textSize = 12;
            break;
        case 6:
            defaultColor = context.getResources().getColor(R.color.color_subtab_text_not_focus);
            mTopPadding = Utils.getPixels(mContext, Configuration.getPropertyInt("nav6_subtab_padding_top"));
            mBotPadding =  Utils.getPixels(mContext, Configuration.getPropertyInt("nav6_subtab_padding_bottom"));
            mHorPadding = Utils.getPixels(mContext, 0);
            textSize = 12;
            mWidth = Utils.getPixels(mContext, 107); // fixed width for nav 6
            mBackground = R.drawable.subtab6_background;    
            break;            
        }
    }
    public void updateAvailableItems() {
        updateAvailableItems(mBookmarkId);
    }

    /**
     * The list is cleared on every call. An unknown bookmark or the "GMORE" id therefore leaves
     * the adapter empty. Styling is set only in the constructor, so a later call that changes
     * mNavigatorLayout does not restyle the views.
     */
    public void updateAvailableItems(String bookmarkId) {
   	    Diagnostics.i(TAG, "updateAvailableItems " + bookmarkId);
   	    
   	    // keep for later validation
   	    mBookmarkId = bookmarkId;
        
        mItems.clear();
        Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
        if (bookmark != null) {
            mNavigatorLayout = bookmark.navigator_layout();

            if (!bookmarkId.equals("GMORE")) {           
                
                // A flattened bookmark lists its child feeds, and any other bookmark lists its
                // child bookmarks. The two kinds are never mixed.
                if (bookmark.isFlatten()) {
                    ArrayList<Feed> feeds = bookmark.getChildFeeds();
                    for (Feed feed : feeds) {
                        Diagnostics.i(TAG,  feed.toString());
                        mItems.add(feed);
                    }
                } else {                
                    ArrayList<Bookmark> bookmarks = bookmark.getChildBookmarks();
                    for (Bookmark bItem : bookmarks) {
                        Diagnostics.i(TAG,  bItem.toString());
                        mItems.add(bItem);
                    }
                }
            }
        }
    }

    /**
     * getGroupIndex returns 0 both for a match at index 0 and for no match. Only a nonzero index
     * is removed.
     */
    public void removedSavedItems() {
        int position = getGroupIndex("GSAVED");
        if (position != 0) {
            mItems.remove(position);
        }
    }
   
    public String getBookmarkId() {
        return mBookmarkId;
    }    
   
    /**
     * Gets the list index for Default item
     * 
     * @return the group Position or -1 if no item was marked as default
     */
    public int getDefaultItemIndex() {
        // Only Bookmark entries can be default, so feeds are skipped. The first default bookmark
        // found wins.
        int count = mItems.size();
        Object obj = null;
        for (int i = 0; i < count; i++) {
            obj = mItems.get(i);
            if (obj instanceof Bookmark) {
                Bookmark bookmark = (Bookmark)obj;
                if (bookmark.isDefault()) {
                    return i;
                }           
            }
        }
        return -1;
    }
    
    /**
     * Returns the index of the first matching entry, or 0 when nothing matches. A caller cannot
     * tell "not found" apart from a match at position 0.
     */
    public int getGroupIndex(String groupId) {
        int retVal = 0;
        int count = mItems.size();
        Object obj = null;
        boolean bFound = false;
        for (int i = 0; (!bFound) && (i < count); i++) {
            obj = mItems.get(i);
            if (obj instanceof Bookmark) {
                Bookmark bookmark = (Bookmark)obj;
                if (bookmark.Id.equals(groupId)) {
                    bFound = true;
                    retVal = i;                    
                } else if (("," + bookmark.getContent() + ",").contains("," + groupId + ",")) {
                    bFound = true;
                    retVal = i;
                }
            } else if (obj instanceof Feed) {
                Feed feed = (Feed)obj;
                if (feed.Id.equals(groupId)) {
                    bFound = true;
                    retVal = i;                    
                } 
            }
        }
        return retVal;
    }
    
    /**
     * Gets the groupID for a given List position.
     * 
     * @param position - index in the list
     * @return the valid group Id or empty if not found
     */
    public String getGroupId(int position) {
        String groupId = "";
        // An out-of-range position, or an entry that is neither a Bookmark nor a Feed, yields the
        // empty string.
        if (position >= 0 && position < mItems.size()) {
            Object item = mItems.get(position);
            if (item instanceof Bookmark) {
                Bookmark bookmark = (Bookmark)item;
                groupId = bookmark.Id;
            } else if (item instanceof Feed) {
                Feed feed = (Feed)item;
                groupId = feed.Id;
            }
        }
        return groupId;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing, which lets getView fall back to
        // an empty label.
        return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id, so ids change whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        String label = "";
        if (item instanceof Bookmark) {
            Bookmark bookmark = (Bookmark)item;
            label = bookmark.Label;
        } else if (item instanceof Feed) {
            Feed feed = (Feed)item;
            label = feed.Label;
        }
        
        // try to reuse
        TextView itemView = null;
        // A recycled TextView keeps the background and layout params it got when it was created.
        // Only the settings applied below are refreshed on each call.
        if (convertView != null && convertView instanceof TextView) {
            itemView = (TextView)convertView;
        } else {
            //Create the text view
            itemView = new TextView(mContext);
                       
            // A zero resource id means no background. Only layout 6 sets one.
            if (mBackground != 0) itemView.setBackgroundResource(mBackground);
            
            //Hard coded layout attributes right now ...
            Gallery.LayoutParams params = new Gallery.LayoutParams(mWidth, mHeight);
            itemView.setLayoutParams(params);
        }
        
        // Padding, colour, size and text are applied on every call, including for reused views, so
        // no label keeps another position's state.
        itemView.setPadding(mHorPadding, mTopPadding, mHorPadding, mBotPadding);
        itemView.setTextColor(defaultColor);
        itemView.setTextSize(textSize);
        itemView.setText(label);
        itemView.setGravity(Gravity.CENTER);
        itemView.setMaxLines(1);
        return itemView;
    }
}
