/*
 * Builds a flat, expandable catalog tree for a ListView from a GroupDataCache. setContent must
 * come first: it stores the cache and, when the list is empty, seeds it with the children of root
 * bookmark "G000". insertContentAtPosition splices a node's comma-separated child ids into the
 * list, and removeContentAtPosition drops the following rows down to a shallower level. Each row's
 * Level sets its left indent. onChanged refreshes favorite flags from the cache, and getView draws
 * group, feed/leaf and action rows, wiring the star icon to handlers that call back into the
 * BrowseActivity.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.BrowseActivity;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.Group;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class BrowseAdapter extends BaseCustomListAdapter {
	private static final String TAG = "BrowseAdapter";
	
	/**
	 * Read once from Configuration at construction. In getView it chooses between showing a
	 * category icon and hiding the icon for feed and leaf rows.
	 */
	private boolean mDisplayCatImg = false; 
	/**
	 * Null until setContent runs. onCollapse dereferences it directly, so setContent must have set
	 * it first.
	 */
	private GroupDataCache mCatalogCache = null;
	/**
	 * The click listeners cast this to BrowseActivity and also synchronize on it.
	 */
	private Context mContext = null;
		
	public BrowseAdapter(Context ctx) {
		super();
		mContext = ctx;
		mDisplayCatImg = Configuration.categoryImagesEnabled();
	}
	
	public void setContent(GroupDataCache catalogCache) {
		if (catalogCache != null) {
			mCatalogCache = catalogCache;
			// Seeds the root only on the first load. A later call with a new cache keeps the
			// current expansion state and only refreshes the view.
			if (mItems.size() == 0) {
				Bookmark rootBookmark = mCatalogCache.getBookmarkById("G000");
				if (rootBookmark != null) 
					insertContentAtPosition(rootBookmark.getContent(), mItems.size(), 0, null);
			}
			internalOnChanged();
		}
	}
	
	/**
	 * Inserts each non-empty id in order, starting at position. For example, "A,,B" at position 3
	 * puts A at 3 and B at 4, and the empty token is skipped. Afterwards, position points just
	 * past the last insert, which is where any add-action row goes.
	 */
	public void insertContentAtPosition(String content, int position, int level, ContentWrapper parent) {
		String[] contentIds = content.split(",");
		for (String id : contentIds) {
			if (id.length() > 0) {
				mItems.add(position++, new ContentWrapper(mCatalogCache, id, level));
			}
		}
		
		// A feed parent takes precedence; the stock attribute is checked only when the parent is
		// not a feed.
		if (parent != null && parent.IsFeed) {
			ContentWrapper cItem = new ContentWrapper("ActionAddFeed",
					mContext.getResources().getString(R.string.feed_add_header), R.drawable.add_action_item, level);
			mItems.add(position++, cItem);			
		} else if (parent != null && parent.Attrs.contains("stock")) {
			ContentWrapper cItem = new ContentWrapper("ActionAddItem",
					mContext.getResources().getString(R.string.addstocks), R.drawable.add_action_item, level);
			mItems.add(position++, cItem);						
		}
		internalOnChanged();
	}
	
	/**
	 * Removal shifts later rows down, so position never advances. With levels [0,1,2,1,0] and a
	 * call at position 1, level 1, the rows at levels 1, 2 and 1 go and the loop stops at level 0.
	 * A Group at position is removed and ends the loop, as does any other object or the end of the
	 * list.
	 */
	public void removeContentAtPosition(int position, int level) {
		boolean bContinue = true;
		while (bContinue) {
			Object item = null;
			if (position < mItems.size()) {
				item = getItem(position);
			} else {
				bContinue = false;
			}
			
			if (bContinue && item instanceof ContentWrapper) {
				ContentWrapper wItem = (ContentWrapper) item;
				if (wItem.Level >= level) {
					mItems.remove(position);
				} else {
					bContinue = false;
				}
			} else if (bContinue && item instanceof Group) {
				mItems.remove(position);
				bContinue = false;
			} else {
				bContinue = false;
			}
		}
		internalOnChanged();
	}
	
	/**
	 * Uses equals, so the first equal element's index is returned; an absent item gives -1.
	 */
	public int getItemPosition(Object item) {
		return (mItems.contains(item)) ? mItems.indexOf(item) : -1;
	}
	
	/**
	 * Rebuilds the whole tree as the root's children at level 0, discarding all expansion state.
	 */
	public void onCollapse() {
		mItems.clear();
		Bookmark rootBookmark = mCatalogCache.getBookmarkById("G000");
		if (rootBookmark != null) 
			insertContentAtPosition(rootBookmark.getContent(), mItems.size(), 0, null);
		internalOnChanged();
	}
	
    @Override
    public void onChanged() {
    	// Feed rows take their feed's Subscribed flag. A feed row flagged IsFeed but missing from
    	// the cache counts as a favorite. Leaf rows take their bookmark's Subscribed flag, and the
    	// flag is left unchanged when the bookmark is absent.
    	int count = mItems.size();
    	for (int i=0; i<count; i++) {
    		Object item = getItem(i);
    		if (item instanceof ContentWrapper) {
    			ContentWrapper cItem = (ContentWrapper)item;
    			if (cItem.Type == ContentWrapper.ItemType.Feed) {
    				Feed feed = mCatalogCache.getFeedById(cItem.Id);
    	            if (feed != null) {
    	            	cItem.IsFavorite = feed.Subscribed;
    	            } else if (cItem.IsFeed) {
    	            	cItem.IsFavorite = true;
    	            } 
    			} else if (cItem.Type == ContentWrapper.ItemType.Leaf) {
    				Bookmark bookmark = mCatalogCache.getBookmarkById(cItem.Id);
		            if (bookmark != null) {
		            	cItem.IsFavorite = bookmark.Subscribed;
		            }
    			}
    		}
    	}
    	internalOnChanged();
    }
	
    /**
     * Maps the tapped star back to its row through the ListView's position lookup, logs the event
     * and asks the activity to add the feed. Any exception, such as a failed cast, is caught and
     * dropped.
     */
    View.OnClickListener mOnClickAddFavorites = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		if (v != null) {
    			synchronized (mContext) {
    				try {
    					BrowseActivity activity = (BrowseActivity)mContext;
    					ListView vList = (ListView)activity.findViewById(R.id.content);
    					int mSelectedPosition = vList.getPositionForView(v);
    					ContentWrapper item = (ContentWrapper)getItem(mSelectedPosition);
    					EventLog.trackEvent("catalog_content_add", item.Label, "folder");
    					activity.AddFeed(item);
    				} catch (Exception e) {
    				}
    			}
    		}
    	}
    };
 
    /**
     * Mirrors the add handler, but logs a removal and calls RemoveFeed on the activity.
     */
    View.OnClickListener mOnClickDeleteFavorites = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (v != null) {
        		synchronized (mContext) {
	        		try {
	        			BrowseActivity activity = (BrowseActivity)mContext;
	        			ListView vList = (ListView)activity.findViewById(R.id.content);
						int mSelectedPosition = vList.getPositionForView(v);
						ContentWrapper item = (ContentWrapper)getItem(mSelectedPosition);
						EventLog.trackEvent("catalog_content_remove", item.Label, "folder");
	        			activity.RemoveFeed(item);
	        		} catch (Exception e) {
	        		}
        		}
        	}
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Object item = getItem(position);
    	View newView = null;
    	if (item instanceof ContentWrapper) {
    		ContentWrapper wItem = (ContentWrapper)item;
    		// A recycled view is reused only when its root id matches the layout this row needs;
    		// otherwise a fresh one is inflated.
    		if (convertView != null) {
    			if (wItem.LayoutId == R.layout.browse_group && convertView.getId() == R.id.browse_group) {
    				newView = convertView;
    			} else if (wItem.LayoutId == R.layout.browse_category && convertView.getId() == R.id.browse_category) {
    				newView = convertView;
    			} else if (wItem.LayoutId == R.layout.action_item && convertView.getId() == R.id.action_item) {
    				newView = convertView;
    			}
    		}
    		if (newView == null) {
    			LayoutInflater layout = LayoutInflater.from(mContext);
    			newView = layout.inflate(wItem.LayoutId, null);            			
    		}
    		if (wItem.Type == ContentWrapper.ItemType.Group) {
    			ImageView image = (ImageView)newView.findViewById(R.id.browse_image);
    			TextView label = (TextView)newView.findViewById(R.id.browse_title);
    			label.setText(wItem.Label);
    			image.setImageResource(wItem.Expanded ? 
    					R.drawable.group_expanded : R.drawable.group_collapsed);
    			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
    			// The indent is one 20-unit step per level plus one, so at level 2 the margin is
    			// three times Utils.getPixels(mContext, 20).
    			params.leftMargin = Utils.getPixels(mContext, 20) * (wItem.Level + 1);
    			image.setLayoutParams(params);
    		} else if (wItem.Type == ContentWrapper.ItemType.Feed || wItem.Type == ContentWrapper.ItemType.Leaf) {
    			ImageView image = (ImageView)newView.findViewById(R.id.browse_image);
    			TextView label = (TextView)newView.findViewById(R.id.browse_title);
    			label.setText(wItem.Label);
    			// With category images on, the icon carries the indent and shows the category
    			// drawable. Otherwise the label takes the indent and the icon is hidden.
    			if (mDisplayCatImg) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
		            params.leftMargin = Utils.getPixels(mContext, 20) * (wItem.Level + 1);
		            image.setLayoutParams(params);
					image.setImageDrawable(
							Utils.getDrawableFromCategory(mContext, wItem.Id, false));
    			} else {
		            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)label.getLayoutParams();
		            params.leftMargin = Utils.getPixels(mContext, 20) * (wItem.Level + 1);
		            label.setLayoutParams(params);
    				image.setVisibility(View.GONE);
    			}
    			
    			ImageView favImage = (ImageView)newView.findViewById(R.id.favorites_image);
    			// A pending add or delete shows a requested icon and takes no taps. Otherwise a
    			// selected star is wired to delete and an unselected one to add.
    			if (wItem.IsRequestedAdd) {
    				favImage.setImageResource(R.drawable.favorite_requested_add);
                    favImage.setOnClickListener(null);
    			} else if (wItem.IsRequestedDelete) {
    				favImage.setImageResource(R.drawable.favorite_requested_delete);
                    favImage.setOnClickListener(null);
    			} else if (wItem.IsFavorite) {
                    favImage.setImageResource(R.drawable.favorite_selected);
                    favImage.setOnClickListener(mOnClickDeleteFavorites);
    			} else {
                    favImage.setImageResource(R.drawable.favorite_unselected);
                    favImage.setOnClickListener(mOnClickAddFavorites);
    			}
    		} else if (wItem.Type == ContentWrapper.ItemType.Custom) {
    			ImageView iView = (ImageView)newView.findViewById(R.id.icon);
    			iView.setImageResource(wItem.IconRes);
    			TextView label = (TextView)newView.findViewById(R.id.label);
	            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)label.getLayoutParams();
	            params.leftMargin = Utils.getPixels(mContext, 20) * (wItem.Level + 1);
	            label.setLayoutParams(params);
    			label.setText(wItem.Label);
    		}
    	} else {
    		Diagnostics.d(TAG, "Invalid object in listView");
    	}
    	return newView;
    }

}
