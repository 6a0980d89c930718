/*
 * Mirrors a NavigatorAdapter's items as pages, one per bookmark or feed, each rendered as a
 * content list, grid or linear layout. updateAvailableItems copies the navigator's items, or, when
 * the navigator is empty, only the bookmark it names. getView picks a layout from the bookmark's
 * items-viewer setting, falling back to the app-wide one. notifyOnChanged pushes changes straight
 * to the registered observers.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;

public class ContentAdapter extends BaseCustomListAdapter {
	private static final String TAG = "ContentAdapter";
	
	private Context mContext = null;
	private NavigatorAdapter mNavAdapter = null;
	
	public ContentAdapter(Context ctx, NavigatorAdapter navAdapter) {
		mContext = ctx;
		mNavAdapter = navAdapter;

		updateAvailableItems();
	}

    /**
     * Linear search by id. An unknown id returns 0, the same result as a match at the first
     * position.
     */
    public int getCategoryIndex( String catID ) {
    	int count = mItems.size();
    	for( int i=0; i<count; i++) {
    		String id = getBookMarkId(i);
    		if(id.equals(catID))
    			return i;
    	}
    	return 0;
    }
    
    /**
     * Gives an empty string for out-of-range positions and for items that are neither Bookmark nor
     * Feed.
     */
    public String getBookMarkId( int position ) {
    	String id = "";
    	Object item = getItem(position);
    	if (item instanceof Bookmark) {
    		id = ((Bookmark)item).Id;
    	} else if (item instanceof Feed) {
    		id = ((Feed)item).Id;
    	}  	
    	return id;
    }
	
    /**
     * Only navigator layouts 1 and 2 allow an ad; any other value gives false.
     */
    private boolean supportsAdOnFolderOnlyView()
    {
		boolean supportsAd = false;
		AppSettings config = AppSettings.getInstance();
		int nNavigator = config.navigator_layout();	
		
		switch (nNavigator) {
		case 1: 
		case 2:
			supportsAd = true;
			break;
		}
		
		return supportsAd;
    }
    
    /**
     * Rebuilds from scratch on every call and notifies no observers itself; with no navigator the
     * list stays empty.
     */
    public void updateAvailableItems() {
    	mItems.clear();
    	if (mNavAdapter != null) {
    		if (mNavAdapter.isEmpty()) {
    			String id = mNavAdapter.getBookmarkId();
    			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);
    			if (bookmark != null) {
    				mItems.add(bookmark);
    			}
    		} else {
    			int count = mNavAdapter.getCount();
    			for (int i = 0; i  < count; i++) {
    				mItems.add(mNavAdapter.getItem(i));
    			}
    		}
    	}
    }
    
    /**
     * Calls onChanged on each inherited observer in list order; a null observers list is skipped.
     */
    public void notifyOnChanged() {
		if (observers != null) {
			int count = observers.size();
			for (int i = 0; i < count; i++) {
				observers.get(i).onChanged();
			}
		}
    }
    
    /**
     * All pages share one view type, so any recycled view may come back; getView checks its class
     * before reusing it.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    
	@Override
	public int getViewTypeCount() {
		return 1;
	}

    @Override
    public int getCount() {
    	return mItems.size();
    }
    
    @Override
    public Object getItem(int position) {
    	Object item = null;
    	if (position >= 0 && position < mItems.size()) {
    		item = mItems.get(position);
    	}
    	return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
    	Object item = getItem(position);
    	String contentId = "";
    	Bookmark bookmark = null;
    	View newView = null;
    	if (item instanceof Bookmark) {
    		bookmark = (Bookmark)getItem(position);
        	contentId = bookmark.Id; 
    	} else if (item instanceof Feed) {
    		Feed feed = (Feed)item;
        	contentId = feed.Id;
    	}  	

        // get item_viewer layout
    	int newsItemsViewer = 0;
    	// Feed items have no per-item setting, so they, and bookmarks whose setting is 0, use the
    	// app-wide value.
    	if (bookmark != null) {
    		newsItemsViewer = bookmark.itemsviewer_layout();
    	}
    	
    	// Computed for every page, but the linear layout ignores it and always passes false.
    	boolean bInitialzeAd = supportsAdOnFolderOnlyView();
    	
    	// no bookmark specific setting
    	if (newsItemsViewer == 0) {
    		newsItemsViewer = AppSettings.getInstance().itemsviewer_layout();
    	}
    	
    	ContentListLayout listLayout;
    	ContentGridLayout gridView;
    	ContentLinearLayout genLayout;
    	
    	// Viewer values 0, 1, 3, 7 and 8 share the list layout, 2, 4 and 6 the grid, and 5 the
    	// linear layout. A bookmark with viewer 4, for example, gets a ContentGridLayout, reusing
    	// convertView only if it already is one.
    	switch (newsItemsViewer) {
    	// list layouts
    	case 0:
    	case 1:
    	case 3:
    	case 7:
    	case 8:
			if (convertView != null && convertView instanceof ContentListLayout) { 
				listLayout = (ContentListLayout)convertView; 
	    	} else { 
	    		listLayout = new ContentListLayout(mContext); 
	    	}			
			// initialize also runs on reused views, rebinding them to this page's id before
			// invalidateViews redraws them.
			listLayout.initialize(contentId, bInitialzeAd);
			listLayout.invalidateViews();
			newView = listLayout;
			break;
    	// grid layouts
        case 2:
		case 4:
		case 6:
			if (convertView != null && convertView instanceof ContentGridLayout) { 
				gridView = (ContentGridLayout)convertView; 
	    	} else { 
	    		gridView = new ContentGridLayout(mContext); 
	    	}			
	    	gridView.initialize(contentId, bInitialzeAd);
	    	gridView.invalidateViews();
	    	newView = gridView;
	    	break;
		// linear layout, never with an ad
		case 5:
			if (convertView != null && convertView instanceof ContentLinearLayout) { 
				genLayout = (ContentLinearLayout)convertView; 
	    	} else { 
	    		genLayout = new ContentLinearLayout(mContext); 
	    	}			
	    	genLayout.initialize(contentId, false);
	    	genLayout.invalidateViews();
	    	newView = genLayout;
	    	break;

        // An unknown value is logged, and the method returns null.
        default: // we should never get here
    		Diagnostics.e(TAG, "UNKNOWN ItemsViewer! = " + newsItemsViewer);
        	break;
        }        	
    	
    	return newView;
    }

}
