/*
 * Builds a two-level tab navigator. In top mode, a Gallery of top bookmarks with icons sits above
 * a Gallery of the current top bookmark's groups. In sub-navigator mode, a header with one
 * bookmark's label and icon replaces the top gallery. onCreate must run first; it clears
 * mInitialized while building, so selection callbacks fired during setup are ignored. Choosing a
 * top tab reloads the shared NavigatorAdapter, picks a group and calls notifyOnTabChanged and
 * notifyOnGroupChanged, while choosing a group only reports the group change, with mActivePosition
 * suppressing repeat reports for the same position. Icons not yet loaded are filled in later by
 * onImageReady, which posts a setThumbnail runnable to mHandler.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.ContentListActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.Group;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.drawable.VersionedBitmapDrawable;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class NavigatorLayout6 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener{
    private static final String TAG = "NavigatorLayout6";
    
	protected Gallery mTopGallery = null;
    protected Gallery mSubGallery = null;
    protected View mSubNavigator = null;
    protected TopAdapter mTopAdapter = null;
    /**
     * Sub gallery position last reported through notifyOnGroupChanged. It stays -1 until one is
     * reported, so the first group selection is always reported.
     */
    private int mActivePosition = -1;
    
	public NavigatorLayout6(Context context) {
		this(context, null);
	}
	public NavigatorLayout6(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		// Cleared before rebuilding, so onItemSelected ignores selections the new galleries fire
		// during setup.
		mInitialized = false;
		
        if(isSubNavigator){
        	if (mSubNavigator != null) {
                removeView(mSubNavigator);
            }
        	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
    		mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_6, null);
    		
    		// If the bookmark is not found, the header stays blank and the current top id is left
    		// unchanged.
    		if ( bookmark != null ) {
                mCurTopBookmarkId = bookmark.Id;
                
				TextView tvLabel = (TextView) mSubNavigator.findViewById(R.id.label);
				tvLabel.setText(bookmark.Label);
								
				Enclosure imageEnclosure = bookmark.getDefaultIcon();
                if (imageEnclosure != null){
                	ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image); 
					// Icons are requested at 40 dp converted to pixels.
					int pixels = Utils.getPixels(getContext(), 40);
					imageEnclosure.setImageSize(pixels, pixels);
					Bitmap bitmap = imageEnclosure.getBitmap();
					if (bitmap != null) {
						ivIcon.setImageBitmap(bitmap);
					} else {
						// onImageReady posts through mHandler, so the handler is created before
						// the listener is registered.
						if (mHandler == null) {
							mHandler = new Handler();
						} 
						ivIcon.setTag(bookmark.Id);
                		imageEnclosure.setImageReadyListener(this, ivIcon);
                	}
                    
                } else if (bookmark.isFeed()) {
                	((ImageView) mSubNavigator.findViewById(R.id.image)).setImageResource(R.drawable.my_feeds);
                } else if (bookmark.isSaved()) {
                	((ImageView) mSubNavigator.findViewById(R.id.image)).setImageResource(R.drawable.saved_on);
                }
    		}
    		
            addView(mSubNavigator);
        } else {
        	// A null or empty id falls back to the children of "G000".
        	String firstBookmarkId = bookmarkId; 
    		if ( bookmarkId == null || bookmarkId.length() == 0 ) {
    			firstBookmarkId = "G000";
    		}
        	mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks(firstBookmarkId);
            // The stored top tab is used first; when none is stored, the first top bookmark is
            // used.
            mCurTopBookmarkId = AppSettings.getInstance().getTopTab();
            if(mCurTopBookmarkId.length() ==0 && mTopBookmarks.size() > 0){
            	mCurTopBookmarkId = mTopBookmarks.get(0).Id;
            }
            // Must follow the loading of mTopBookmarks and mCurTopBookmarkId, because TopAdapter
            // reads that list and the selection logic matches tabs against the current id.
            addTopGalleryView();
        }
        
        // Built after addTopGalleryView, which may replace mCurTopBookmarkId with the default tab,
        // so the sub gallery lists that tab's groups. The top gallery's own selection callback
        // cannot do this yet, because mInitialized is still false.
        mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
        addSubGalleryView();
        
        mInitialized = true;
	}
	
	protected void addTopGalleryView() {
		if(mTopGallery != null){
			removeView(mTopGallery);
		}
        mTopAdapter = new TopAdapter();
		mTopGallery = new Gallery(getContext());
        mTopGallery.setUnselectedAlpha(255f);
        mTopGallery.setCallbackDuringFling(false);
        mTopGallery.setAdapter(mTopAdapter);
        mTopGallery.setOnItemSelectedListener(this);
        mTopGallery.setGravity(Gravity.CENTER_VERTICAL);
        mTopGallery.setSpacing(0);
        mTopGallery.setBackgroundResource(R.drawable.tab_bg);
        mTopGallery.setPadding(0, 0, 0, 0);
        
        addView(mTopGallery);
        
        // A default tab is used unless defaults are ignored; otherwise the tab matching
        // mCurTopBookmarkId is selected. If nothing matches, the gallery keeps its initial
        // selection. For example, bookmarks [A, B(default), C] give index 1, so B becomes current
        // and is selected.
        int dfltIdx = mTopAdapter.getDefaultItemIndex();
        if (dfltIdx == -1 || mIgnoreDefaults) {
        	for (int i = 0; i < mTopAdapter.getCount(); ++i) {
        		Bookmark bItem = (Bookmark)mTopAdapter.getItem(i);
        		if (bItem.Id.equals(mCurTopBookmarkId)) {
        			mTopGallery.setSelection(i);
        			break;
        		}
        	}
        } else {
        	Bookmark bItem = (Bookmark)mTopAdapter.getItem(dfltIdx);
        	mCurTopBookmarkId = bItem.Id;
        	mTopGallery.setSelection(dfltIdx);
        	AppSettings.getInstance().setTopBookmark("");
        }
        // Stores the current id as the top tab only when none is stored yet, so an existing stored
        // tab is not overwritten here.
        String bookmarkid = AppSettings.getInstance().getTopTab();
        if(bookmarkid.length() == 0){
        	AppSettings.getInstance().setTopTab(mCurTopBookmarkId);
        }
        
	}

	/**
	 * The sub gallery shares mAdapter with updateSelectedView and onItemSelected. Removing the old
	 * gallery first keeps repeated calls from stacking galleries.
	 */
	protected void addSubGalleryView() {
		if(mSubGallery != null){
			removeView(mSubGallery);
		}
		
        mSubGallery = new Gallery(getContext());
        mSubGallery.setUnselectedAlpha(255f);
        mSubGallery.setCallbackDuringFling(false);
        mSubGallery.setAdapter(mAdapter);
        mSubGallery.setOnItemSelectedListener(this);
        mSubGallery.setGravity(Gravity.CENTER_VERTICAL);
        mSubGallery.setSpacing(0);
        mSubGallery.setBackgroundResource(R.drawable.nav6_bottom_background);
        mSubGallery.setPadding(0, 0, 0, 0);
        
        

        addView(mSubGallery);
	}
	
	/**
	 * Restores every visible child to the inactive tab style, then gives the selected one the
	 * active background, bold type and focus color. Children are cast to TextView, so mAdapter
	 * must produce TextViews. A null v falls back to the child at index position among the visible
	 * children. The selected view is rebound through mAdapter.getView before it is styled.
	 */
	protected void updateSelectedView(View v, int position) {
		Diagnostics.d(TAG, "updateSelectedView position="+position);
        int count = mSubGallery.getChildCount();
        Resources resources = getResources();
        int defaultColor = resources.getColor(R.color.color_subtab_text_not_focus);
        for (int i = 0; i < count; ++i) {
        	TextView tView = (TextView)(mSubGallery.getChildAt(i));
        	tView.setPadding(0, 0, 0, 0);
        	tView.setBackgroundResource(R.drawable.subtab6_background);
        	
        	tView.setTypeface(Typeface.DEFAULT);
        	tView.setTextColor(defaultColor);
        }
        
        if (v == null) {
        	v = mSubGallery.getChildAt(position);
        }
        if(v != null){
        	v = mAdapter.getView(position, v, mSubGallery);
        	v.setPadding(0, 0, 0, 0);
        	v.setBackgroundResource(R.drawable.sub_tab_active);
        	
        	((TextView)v).setTypeface(Typeface.DEFAULT_BOLD);
	        ((TextView)v).setTextColor(getResources().getColor(R.color.color_subtab_text_focus));
		}
	}

	/**
	 * Unlike onItemSelected, this always calls notifyOnGroupChanged with the given id, even an
	 * empty one.
	 */
	public void setTopGroup( String bookmarkId ) {
		Diagnostics.d(TAG,"setTopGroup bookmarkId="+bookmarkId);
		
		int currentPos = mSubGallery.getSelectedItemPosition();
		int idx = bookmarkId.length() == 0 ? currentPos : mAdapter.getGroupIndex(bookmarkId);
		// An unchanged position produces no new selection, so the tab is restyled here instead of
		// by the listener.
		if(idx == currentPos){
			View v = mSubGallery.getSelectedView();
			if(v != null){
				updateSelectedView(v,idx);
			}
		} else {
			mSubGallery.setSelection(idx);
		}
		notifyOnGroupChanged(bookmarkId);
		// Recording idx stops the sub gallery's own callback for that position from reporting the
		// same group again.
		mActivePosition = idx;
	}

	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if(mInitialized){
			Diagnostics.d(TAG,"onItemSelected position="+position);
			// Both galleries share this listener, so the parent tells a top tab from a group tab.
			if (parent.equals(mTopGallery)) {
				int first = mTopGallery.getFirstVisiblePosition(),
					last = mTopGallery.getLastVisiblePosition();
				// Rebinds every visible top tab in place, because TopAdapter.getView styles a tab
				// by comparing it against the gallery's selected position. For example, first 2
				// and last 4 rebind children 0 to 2.
				for (int i = first; i <= last; ++i) {
					mTopAdapter.getView(i, mTopGallery.getChildAt(i-first), mTopGallery);
				}				
				String bookmarkId = "";
				Bookmark bItem = (Bookmark)mTopAdapter.getItem(position);
				if (bItem != null) {
					bookmarkId = bItem.Id;
				}
				// A top bookmark with the Home attribute restarts ContentListActivity with
				// CLEAR_TOP and finishes the hosting context, which must be a BaseActivity.
				if ( bItem.hasAttribute(Group.Attributes.Home) ) {
					Intent intent = new Intent(getContext(), ContentListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(intent);
					((BaseActivity)getContext()).finish();
				} else {
					// Only a different, non-empty id switches tabs; reselecting the current tab
					// changes nothing.
					if (bookmarkId.length() > 0 && !mCurTopBookmarkId.equals(bookmarkId)) {
						mCurTopBookmarkId = bookmarkId;
						// The sub adapter is reloaded for the new tab and reattached, so the sub
						// gallery rebuilds its items.
						mAdapter.updateAvailableItems(bookmarkId);
						mSubGallery.setAdapter(mAdapter);
						notifyOnTabChanged(bookmarkId);
						// The first group is selected unless defaults apply and one exists. For
						// example, a default at index 2 selects and reports index 2.
						int i = 0;
						if (!mIgnoreDefaults) {
							int dfltindex = mAdapter.getDefaultItemIndex();
							if (dfltindex != -1) {
								i = dfltindex;
							}
						}
						mSubGallery.setSelection(i);
						String subbookmarkId = mAdapter.getGroupId(i);
						// When the chosen position has no group id, the top bookmark's id is
						// reported instead.
						if ( subbookmarkId.length() != 0 ) {
							bookmarkId = subbookmarkId;
						}						
						notifyOnGroupChanged(bookmarkId);
						// Recording the position stops the sub gallery's callback for it from
						// reporting the same group twice.
						mActivePosition = i;
					}
				}				
			} else {
				updateSelectedView(v,position);
				
				// Only a position different from the last reported one is reported.
				if (mAdapter != null && position != mActivePosition) {
					notifyOnGroupChanged(mAdapter.getGroupId(position));
					mActivePosition = position;
				}
				// A group selection clears mIgnoreDefaults, so later tab switches pick default
				// groups again.
				mIgnoreDefaults = false;
			}
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	
	/**
	 * Adapter over mTopBookmarks for the top gallery. It reads the outer list directly, so that
	 * list must be loaded before the adapter is used.
	 */
	class TopAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		
		public TopAdapter() {
			mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
	    /**
	     * Index of the first default bookmark, or -1 when none is default or defaults are ignored.
	     */
	    public int getDefaultItemIndex() {
	    	int itemIndex = -1;
	    	if (!mIgnoreDefaults) {
	    		int count = mTopBookmarks.size();
		    	for (int i = 0; i < count; ++i) {
		    		Bookmark bItem = (Bookmark)getItem(i);
		    		if (bItem != null && bItem.isDefault()) {
		    			itemIndex = i;
		    			break;
		    		}
		    	}
	    	}
	    	return itemIndex;
	    }
	    
	    /**
	     * Linear search by bookmark id, giving -1 when the id is absent.
	     */
	    public int getPositionFromId(String itemId) {
	    	int itemIndex = -1;
	    	
	    	int count = mTopBookmarks.size();
	    	for (int i = 0; i < count; ++i) {
	    		Bookmark bookmark = mTopBookmarks.get(i);
	    		if (bookmark.Id.equals(itemId)) {
	    			itemIndex = i;
	    			break;
	    		}
	    	}
	    	
	    	return itemIndex;
	    }
	    
	    
	    @Override
		public int getCount() {
			return mTopBookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null rather than throwing.
			return (position >= 0 && position < mTopBookmarks.size()) ? mTopBookmarks.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bookmark bItem = (Bookmark)getItem(position);
			
			
			// Styling depends on the gallery's current selection, which is why onItemSelected
			// rebinds the visible tabs after it changes.
			boolean isSelected = mTopGallery.getSelectedItemPosition() == position;
			
			Context context = getContext();
			View layout;
			// Only a RelativeLayout is reused as a tab; any other view is replaced by a freshly
			// inflated tab sized 80 by 67 dp.
			if (convertView != null && convertView instanceof RelativeLayout) {
				layout = convertView;
			} else {
				layout = mInflater.inflate(R.layout.nav6_top_button, null);
				Gallery.LayoutParams params = new Gallery.LayoutParams(
						Utils.getPixels(getContext(), 80), 
						Utils.getPixels(getContext(), 67));
				layout.setLayoutParams(params);
			}
			
			
			Bitmap bmpDefault = null;
			Bitmap bmpFocus = null;
			Enclosure imageEnclosure = bItem.getDefaultIcon();
			
			ImageView icon = (ImageView)layout.findViewById(R.id.icon);
			
			// The default icon is requested at 40 dp. The icon is tagged with the bookmark id only
			// when an icon enclosure exists.
			if ( imageEnclosure != null ) {
				int pixels = Utils.getPixels(context, 40);
				imageEnclosure.setImageSize(pixels, pixels);
				bmpDefault = imageEnclosure.getBitmap();
				icon.setTag(bItem.Id);
			}
			
			// While no bitmap is loaded, a blank placeholder is used. An enclosure registers for
			// onImageReady so the tab can be rebound later, and bookmarks without one use the
			// feeds artwork or the unfocused saved artwork.
			if ( bmpDefault == null) {
				if (mHandler == null) {
					mHandler = new Handler();
				} 				
				Drawable d  = context.getResources().getDrawable(R.drawable.blank);
				bmpDefault = ((BitmapDrawable)d).getBitmap();
				
				if ( imageEnclosure != null ) {
					imageEnclosure.setImageReadyListener(NavigatorLayout6.this, icon);				
				}
				else if ( bItem.isFeed() ) {
					d = context.getResources().getDrawable(R.drawable.my_feeds);
					bmpDefault = ((BitmapDrawable)d).getBitmap();
				} else if ( bItem.isSaved() ) { 
					d = context.getResources().getDrawable(R.drawable.saved_off); 
					bmpDefault = ((BitmapDrawable)d).getBitmap();
				}
			}
			
			// The focus icon follows the same steps, but uses the focused saved artwork.
			imageEnclosure = bItem.getFocusIcon();
			if (imageEnclosure != null) {
    			int pixels = Utils.getPixels(context, 40);
				imageEnclosure.setImageSize(pixels, pixels);
				bmpFocus = imageEnclosure.getBitmap();
				icon.setTag(bItem.Id);
			}
			
			if ( bmpFocus == null) {
				if (mHandler == null) {
					mHandler = new Handler();
				} 
				
				Drawable d  = context.getResources().getDrawable(R.drawable.blank);
				bmpFocus = ((BitmapDrawable)d).getBitmap();
				
				if ( imageEnclosure != null ) {
					imageEnclosure.setImageReadyListener(NavigatorLayout6.this, icon);				
				}
				else if ( bItem.isFeed() ) {
					d = context.getResources().getDrawable(R.drawable.my_feeds);
					bmpFocus = ((BitmapDrawable)d).getBitmap();
				} else if ( bItem.isSaved() ) { 
					d = context.getResources().getDrawable(R.drawable.saved_on); 
					bmpFocus = ((BitmapDrawable)d).getBitmap();
				}
			}
			
			TextView label = (TextView)layout.findViewById(R.id.label);
			label.setText(bItem.Label);
						
			// A selected tab shows the focus icon directly, with the active text color and
			// background.
			if ( isSelected ) {
				if (bmpFocus != null)
					icon.setImageBitmap(bmpFocus);
				else
					icon.setImageBitmap(bmpDefault);
				
				label.setTextColor(getResources().getColor(R.color.color_tab_text_focus));
				layout.setBackgroundResource(R.drawable.tab6_active);
			} else {
				// Unselected tabs switch icons when pressed. The pressed state is added first
				// because StateListDrawable uses the first matching entry, and a pressed view is
				// also enabled.
				StateListDrawable iconDrawable = new StateListDrawable();
				if (bmpFocus != null) {
					iconDrawable.addState(new int[] { android.R.attr.state_pressed }, 
							VersionedBitmapDrawable.newInstance(getContext(), bmpFocus));
				}
				iconDrawable.addState(new int[] { android.R.attr.state_enabled }, 
						VersionedBitmapDrawable.newInstance(getContext(), bmpDefault));
				
				
				icon.setImageDrawable(iconDrawable);				
				
				label.setTextColor(getResources().getColor(R.color.color_tab_text_not_focus));
				layout.setBackgroundResource(R.drawable.tab6_background);
			}
			return layout;
		}
	}


	/**
     * Refreshes the visible top tab whose icon has finished loading
     *
     */
    class setThumbnail implements Runnable {
        /**
         * Enclosure whose image has finished loading.
         */
        Enclosure mEnclosure ;

        setThumbnail(Enclosure item) {
        	mEnclosure = item;
        }

        public void run() {
        	if (mEnclosure != null && (mTopAdapter == null || mTopGallery == null)) {
        		// Sub-navigator mode has no top gallery; the header icon is set directly.
        		Bitmap bitmap = mEnclosure.getBitmap();
        		if (mSubNavigator != null && bitmap != null) {
        			((ImageView) mSubNavigator.findViewById(R.id.image)).setImageBitmap(bitmap);
        		}
        	} else if (mEnclosure != null) {
        		// The loaded item's tab is found by id and converted to a child index relative to
        		// the first visible tab; for example, position 5 with first visible 3 gives child
        		// 2. Tabs that are off screen or not found give a null child and are skipped.
        		int position = mTopAdapter.getPositionFromId(mEnclosure.getItemId());
        		
        		int indexOfFirst = mTopGallery.getFirstVisiblePosition(); 
            	View view = mTopGallery.getChildAt(position - indexOfFirst);
            	if ( view != null ) {
                	mTopAdapter.getView(position, view, mTopGallery);
            	}
        	}
        
        }
    }

	/**
	 * Called when an enclosure image finishes loading. Posting to mHandler runs the refresh on the
	 * handler's thread, so each path that registers this listener creates mHandler first.
	 */
	@Override
	public void onImageReady(Enclosure item) {		
		mHandler.post(new setThumbnail(item));
	}
}
