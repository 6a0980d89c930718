/*
 * Builds a navigator with a row of radio-button tabs for the top-level bookmarks (or, as a
 * sub-navigator, a header showing one bookmark's label and icon) and a Gallery of the current
 * tab's child groups below it. onCreate sets up the header or tabs, then creates a
 * NavigatorAdapter for the current top bookmark and the gallery that shows it. Checking a tab
 * reloads that adapter with the tab's children, sets it on the gallery again, selects a start item
 * and notifies tab and group listeners. Gallery selections and setTopGroup restyle the items and
 * report group changes, with mActivePosition keeping the same position from being reported twice.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.drawable.VersionedBitmapDrawable;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

/*
 * Note: this implementation is using NavigatorAdapter to reload Gallery's data whenever a new top tag is selected.
 */
public class NavigatorLayout2 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener 
{
	private static final String TAG = "NavigatorLayout2";
	
	protected Gallery mSubGallery = null;
	protected RadioGroup mRadioGroup = null;
	protected View mSubNavigator = null;
	/**
	 * Gallery position last reported through notifyOnGroupChanged; it starts at -1, which matches
	 * no real position, so the first gallery selection is reported.
	 */
	private int mActivePosition = -1;
	
	public NavigatorLayout2(Context context) {
		this(context, null);
	}
	 	 
	public NavigatorLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	 
	 
	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		// The tab listener and onItemSelected do nothing while this is false; the sub-navigator
		// path keeps it false until the gallery exists, the top path sets it before the tabs are
		// added.
		mInitialized = false;
		if (isSubNavigator) {
			// An empty id means the saved top tab from AppSettings; a null id is passed on to the
			// cache lookup as it is.
			if (bookmarkId != null && bookmarkId.length() == 0) {
        		bookmarkId = AppSettings.getInstance().getTopTab();
        	}
            mCurTopBookmarkId = bookmarkId;
            // Drops the previous header so that calling onCreate again does not stack headers.
            if (mSubNavigator != null) {
            	removeView(mSubNavigator);
            }           
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
            mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_2, null);
            if (bookmark != null) {
            	// update label
            	TextView tvLabel = (TextView)mSubNavigator.findViewById(R.id.label);
            	tvLabel.setText(bookmark.Label);
            	
            	// update icon
            	Enclosure imageEnclosure = bookmark.getDefaultIcon();
            	if (imageEnclosure != null) {
            		ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
            		// The icon is requested as a square whose side is 30 converted by
            		// Utils.getPixels.
            		final int pixels = Utils.getPixels(getContext(), 30);
            		imageEnclosure.setImageSize(pixels, pixels);
            		Bitmap bitmap = imageEnclosure.getBitmap();
            		 
	    			// When no bitmap is ready yet, the view is tagged with the bookmark id and
	    			// this layout registers to be told when the image arrives, with mHandler
	    			// created first if absent.
	    			if (bitmap != null)	{
	    				ivIcon.setImageBitmap(bitmap);
	    			} else {
	    				if (mHandler == null) {
	    					mHandler = new Handler();
	    				}
	    				ivIcon.setTag(bookmark.Id);
	    				imageEnclosure.setImageReadyListener(this, ivIcon);
	    			}
            	} else {
            		// Without an icon enclosure, feed and saved bookmarks get built-in images and
            		// any other bookmark hides the image view.
            		if (bookmark.isFeed()) {
            			((ImageView)mSubNavigator.findViewById(R.id.image)).setImageResource(R.drawable.my_feeds);
            		} else if (bookmark.isSaved()) {
            			((ImageView)mSubNavigator.findViewById(R.id.image)).setImageResource(R.drawable.save_active);
            		} else {
            			((ImageView)mSubNavigator.findViewById(R.id.image)).setVisibility(View.GONE);
            		}    		
            	}
            }
            addView(mSubNavigator);
		} else {
			// The top navigator falls back to the root "G000" for an empty id, and that bookmark's
			// children become the tab list.
			if (bookmarkId != null && bookmarkId.length() == 0) {
        		bookmarkId = "G000";
        	}
	        mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks(bookmarkId);
	        // With no current top tab set yet, the first child becomes current; mCurTopBookmarkId
	        // must be non-null here.
	        if (mCurTopBookmarkId.length() == 0 && mTopBookmarks.size() > 0) {
	        	mCurTopBookmarkId = mTopBookmarks.get(0).Id;
	        }
			mInitialized = true;	
			addTopButtonsView();
		}
		// Both paths end here: the adapter lists the children of the current top bookmark, which
		// for a sub-navigator is the id passed in or the saved tab.
		mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
        addGalleryView();
        mInitialized = true;
	}
	
	/**
	 * Maps the checked radio id to a top bookmark: tab0 to tab3 take indices 0 to 3, and more_tab
	 * takes index 4 when there are exactly five, else the "GMORE" bookmark after refilling it. For
	 * example with seven top bookmarks, more_tab selects "GMORE" holding bookmarks 4 to 6.
	 */
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (mInitialized) {
				String bookmarkId = "";
				switch (checkedId) {
				case R.id.tab0:
					if (mTopBookmarks.size() > 0) {
						bookmarkId = mTopBookmarks.get(0).Id;
					}
					break;
				case R.id.tab1:
					if (mTopBookmarks.size() > 1) {
						bookmarkId = mTopBookmarks.get(1).Id;
					}
					break;
				case R.id.tab2:
					if (mTopBookmarks.size() > 2) {
						bookmarkId = mTopBookmarks.get(2).Id;
					}
					break;
				case R.id.tab3:
					if (mTopBookmarks.size() > 3) {
						bookmarkId = mTopBookmarks.get(3).Id;
					}
					break;
				case R.id.more_tab:
					if (mTopBookmarks.size() == 5) {
						bookmarkId = mTopBookmarks.get(4).Id;
					} else {
						bookmarkId = "GMORE";
						updateMoreBookmark();						
					}
					break;
				}
				
				// Nothing happens when no bookmark exists for the tab or the tab is already
				// current.
				if (mAdapter != null && bookmarkId.length() > 0 && !mCurTopBookmarkId.equals(bookmarkId)) {
					mCurTopBookmarkId = bookmarkId;
					mAdapter.updateAvailableItems(bookmarkId);
					// Setting the adapter again makes the gallery reload the new tab's children.
					mSubGallery.setAdapter(mAdapter);		
					notifyOnTabChanged(bookmarkId);
					
					// The start item is 0 unless defaults are honoured and the adapter reports a
					// default index; a default index of 2 selects item 2 and reports that child's
					// group.
					int position = 0;
					if (!mIgnoreDefaults) {
						int dfltindex = mAdapter.getDefaultItemIndex();
						if (dfltindex != -1) {
							position = dfltindex;
						}
					}
					
					mSubGallery.setSelection(position);
					// The selected child's group id is reported; if it is empty, the tab's own id
					// is reported instead.
					String subbookmarkId = mAdapter.getGroupId(position);
					if (subbookmarkId.length() != 0) {
						bookmarkId = subbookmarkId;
					}
					notifyOnGroupChanged(bookmarkId);		
					// Recorded so that an onItemSelected for this same position does not notify
					// again.
					mActivePosition = position;
				}
			}
		}	
	};
	
	/**
	 * Replaces any earlier tab row; the listener is attached before refreshButtons checks a
	 * button, so that check passes through onCheckedChanged. If no top tab is saved, the current
	 * one is stored.
	 */
	protected void addTopButtonsView() {
		if (mRadioGroup != null) {
            removeView(mRadioGroup);
		}
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRadioGroup = (RadioGroup) inflater.inflate(R.layout.navigator_layout_2, null);		
		mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener); 
		addView(mRadioGroup);	
		refreshButtons();
		
		String bookmarkid = AppSettings.getInstance().getTopTab();
		if (bookmarkid.length() == 0) {
			AppSettings.getInstance().setTopTab(mCurTopBookmarkId);
		}
	}
	
	/**
	 * Replaces any earlier gallery; unselected alpha 255 keeps unselected items fully opaque, and
	 * callbacks are off during a fling so selection is reported only when the gallery settles.
	 */
	protected void addGalleryView() {
		if (mSubGallery != null) {
			removeView(mSubGallery);
		}
		mSubGallery = new Gallery(getContext());	
		mSubGallery.setUnselectedAlpha(255);
		mSubGallery.setCallbackDuringFling(false);
		mSubGallery.setAdapter(mAdapter);
		mSubGallery.setOnItemSelectedListener(this);
		mSubGallery.setGravity(Gravity.CENTER_VERTICAL);
		mSubGallery.setSpacing(0);
		mSubGallery.setBackgroundResource(R.drawable.nav2_bottom_background);		
		addView(mSubGallery);
	}
	
	/**
	 * Every visible child is reset to the plain typeface and unfocused colour, then the selected
	 * view is rebound through the adapter and made bold in the focus colour. Each gallery child
	 * must be a TextView; a null v falls back to the child at index position.
	 */
	protected void updateSelectedView(View v, int position) {
		Diagnostics.d(TAG, "updateSelectedView position=" + position);
        
        int count = mSubGallery.getChildCount();  
        int defaultColor = getResources().getColor(R.color.color_subtab_text_not_focus);
        for (int i = 0; i < count; i++) {
        	TextView tView = (TextView) mSubGallery.getChildAt(i);
        	tView.setTypeface(Typeface.DEFAULT);
        	tView.setTextColor(defaultColor);     
        }
    
        if (v == null) 
            v = mSubGallery.getChildAt(position);            
        if (v != null) {
            v = mAdapter.getView(position, v, mSubGallery);
            int color = getResources().getColor(R.color.color_subtab_text_focus);
            ((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) v).setTextColor(color);      	
        }	
	}
	
	// Update buttons visibility based on the number of bookmarks and show the more button
	// if necessary. A more button will appear only if there are more than four children.
	protected void refreshButtons() {
		int count;		
		boolean bMoreRemoved = false;
		// Remove more tag from available tabs if fewer than seven tags are defined at top level.
		if (mTopBookmarks.size() < 7) {
			// Only the first "GMORE" entry is removed, and only from lists shorter than seven;
			// this changes mTopBookmarks, which the tab listener also indexes.
			for (int i = 0; i < mTopBookmarks.size(); i++) {
				Bookmark bItem = mTopBookmarks.get(i);
				if (bItem.Id.equals("GMORE")) {
					mTopBookmarks.remove(bItem);
					bMoreRemoved = true;
					break;
				} 
			}
		}
			
		// After removing "GMORE" every remaining bookmark gets a button, at most five since fewer
		// than seven were present; otherwise only the first four do. Six bookmarks including
		// "GMORE" leave five, so count is 5.
		if (bMoreRemoved) {
			count = mTopBookmarks.size();
		} else {
			count = Math.min(4, mTopBookmarks.size());
		}
		Bitmap bitmap;
		for (int i = 0; i < count; i++) {
			Bookmark bItem = mTopBookmarks.get(i);
			RadioButton button = (RadioButton) mRadioGroup.getChildAt(i);
			// A default bookmark becomes the current tab unless defaults are ignored, and the
			// saved top bookmark setting is cleared.
			if (!mIgnoreDefaults && bItem.isDefault()) {
				mCurTopBookmarkId = bItem.Id;
				AppSettings.getInstance().setTopBookmark("");
			}	
			if (bItem.Id.equals(mCurTopBookmarkId)) {
				button.setChecked(true);				
			}
			bitmap = null;
			Enclosure imageEnclosure = bItem.getDefaultIcon();
			if (imageEnclosure != null)	{
				final int thumb_size = Utils.getPixels(getContext(), 30);
				imageEnclosure.setImageSize(thumb_size, thumb_size);
				bitmap = imageEnclosure.getBitmap();
				button.setTag(bItem.Id);
			} else {
				if (bItem.isFeed()) {
					Drawable d = getContext().getResources().getDrawable(R.drawable.my_feeds);
					bitmap = ((BitmapDrawable)d).getBitmap();
				} else if (bItem.isSaved()){
					Drawable d = getContext().getResources().getDrawable(R.drawable.save_active);
					bitmap = ((BitmapDrawable)d).getBitmap();
				}
			}
			// A missing bitmap is shown as the blank drawable, and if an enclosure exists the
			// button, already tagged with the bookmark id, registers for the image when it is
			// ready.
			if (bitmap != null) {
				button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);					
			} else {
    			if (mHandler == null) {
    				mHandler = new Handler();
    			}	
    			Drawable d = getContext().getResources().getDrawable(R.drawable.blank);
				bitmap = ((BitmapDrawable)d).getBitmap();		
    			button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
	    		if (imageEnclosure != null) {
	    			imageEnclosure.setImageReadyListener(this, button);
	    		}
	    	}
			button.setText(bItem.Label);
		}	
		
		// When "GMORE" is current, the fifth button is checked.
		if (mCurTopBookmarkId.equals("GMORE")) {
			RadioButton button = (RadioButton) mRadioGroup.getChildAt(4);
			button.setChecked(true);
		}
		
		// Unused buttons are hidden from the end; three bookmarks give count 2, hiding children 4
		// and 3.
		if (mTopBookmarks.size() < 5) {
			count = 5 - mTopBookmarks.size();
			for (int i = 0; i < count; i++) {
				mRadioGroup.getChildAt(4 - i).setVisibility(View.GONE);
			}
		} else {
			RadioButton button = (RadioButton) mRadioGroup.getChildAt(4);
			button.setVisibility(View.VISIBLE);
			// count still holds the icon loop's value, so it is 4 only when "GMORE" was not
			// removed; then the fifth button becomes the More button, while a removal leaves it
			// showing the fifth bookmark.
			if (count == 4) {
				Drawable d = getContext().getResources().getDrawable(R.drawable.more_active);
				bitmap = ((BitmapDrawable)d).getBitmap();
				button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
				button.setText(R.string.more);
			}
		}
	}
	
	/**
	 * Refills the "GMORE" bookmark with the ids of the top bookmarks after the first four,
	 * skipping "GMORE" itself; nothing changes if the cache has no such bookmark.
	 */
	protected void updateMoreBookmark() {
		Bookmark moreBookmark = GroupDataCache.getInstance().getBookmarkById("GMORE");
		if (moreBookmark != null) {
			moreBookmark.clearElements();
			int count = mTopBookmarks.size();
			for (int i = 4; i < count; i++) {
				Bookmark bItem = mTopBookmarks.get(i);
				if (!bItem.Id.equals("GMORE")) {
					moreBookmark.addElement(bItem.Id);
				}
			}
		}
	}
	
	@Override
	public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG, "setTopGroup bookmarkId=" + bookmarkId);
		
		if (mSubGallery != null) {
			// Does nothing before the gallery exists. An empty id keeps the current position;
			// otherwise the adapter gives the id's index.
			final int currentPos = mSubGallery.getSelectedItemPosition();
			int idx = currentPos;

			if (bookmarkId.length() != 0) {
				idx = mAdapter.getGroupIndex(bookmarkId);
			}
			
			if (idx == currentPos) {
				// If onItemSelected is not being called because next Id is already
				// selected, must refresh ui because group selection frame might 
				// just have moved from tab to tab.
				View v = mSubGallery.getSelectedView();
				if (v != null)
		            updateSelectedView(v, idx);
			} else {
				mSubGallery.setSelection(idx);
			}		

			// The group is reported with bookmarkId as given, even when it is empty.
			notifyOnGroupChanged(bookmarkId);	
			mActivePosition = idx;
		}	
	}
		
	/**
	 * Restyles on every selection while initialized, reports a group only for a new position, and
	 * clears mIgnoreDefaults so that later tab changes use the adapter's default item.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		if (mInitialized) {
			Diagnostics.d(TAG, "onItemSelected position=" + position);
			updateSelectedView(v, position);	
			
			// Only notify when the selected position differs from the active one.
			if (mAdapter != null && position != mActivePosition) {
				notifyOnGroupChanged(mAdapter.getGroupId(position));
				mActivePosition = position;
			}
			mIgnoreDefaults = false;
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Diagnostics.d(TAG, "onNothingSelected");
	}	 
}
