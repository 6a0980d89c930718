/*
 * Builds a two-level navigator: a top row of radio-button tabs (or, as a sub-navigator, a header
 * showing the parent bookmark's label and icon) above a horizontal Gallery of child groups fed by
 * NavigatorAdapter. onCreate must run first: it fills mTopBookmarks and mCurTopBookmarkId, creates
 * the adapter, then the gallery, and sets mInitialized only at the end. Checking a tab swaps the
 * adapter's items and selects a gallery position. Gallery selections and setTopGroup report the
 * chosen group through notifyOnGroupChanged, and mActivePosition keeps the same position from
 * being reported twice.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class NavigatorLayout1 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener {
	
	private static final String			TAG				= "NavigatorLayout1";
	
	protected Gallery					mSubGallery		= null;
	protected RadioGroup				mRadioGroup		= null;
	protected View						mSubNavigator	= null;
	
	/**
	 * Gallery position last reported through notifyOnGroupChanged; -1 means nothing has been
	 * reported yet, so the first real selection always notifies.
	 */
	private int							mActivePosition	= -1;

	public NavigatorLayout1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigatorLayout1(Context context) {
		this(context, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String icicleBookmarkId) {
		// Kept false while views are built, so checked-change and item-selected callbacks fired by
		// setChecked or setAdapter below return early.
		mInitialized = false;
		if(isSubNavigator) {
			String bookmarkId = icicleBookmarkId;
			// An empty id falls back to the saved top tab, while a null id passes through
			// unchanged.
			if (bookmarkId != null && bookmarkId.length() == 0)
				bookmarkId = AppSettings.getInstance().getTopTab();
			mCurTopBookmarkId = bookmarkId;

			// Removing the previous header lets onCreate run again without stacking views.
			if (mSubNavigator != null)
				removeView(mSubNavigator);

			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);		
			mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_1, null);
			if (bookmark != null) {
				TextView tvLabel = (TextView) mSubNavigator.findViewById(R.id.label);
				tvLabel.setText(bookmark.Label);
				Enclosure imageEnclosure = bookmark.getDefaultIcon();
				if (imageEnclosure != null) {
					ImageView ivIcon = (ImageView) mSubNavigator.findViewById(R.id.image);
					int pixels = Utils.getPixels(getContext(), 30);
					imageEnclosure.setImageSize(pixels, pixels);
					Bitmap bitmap = imageEnclosure.getBitmap();
					if (bitmap != null) {
						ivIcon.setImageBitmap(bitmap);
					} else {
						// When the bitmap is not ready yet, the Handler is created on demand, and
						// the ImageView is tagged with the bookmark id and handed, with this
						// layout, to the enclosure's ready listener.
						if (mHandler == null)
							mHandler = new Handler();
						ivIcon.setTag(bookmark.Id);
						imageEnclosure.setImageReadyListener(this, ivIcon);
					}
				}
			}
			addView(mSubNavigator);
		} else {
			String bookmarkId = icicleBookmarkId;
			// An empty id falls back to the fixed root id G000, whose children become the top
			// tabs.
			if (bookmarkId != null && bookmarkId.length() == 0)
				bookmarkId = "G000";
			mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks(bookmarkId);
			// With no current top tab, the first child is chosen; mCurTopBookmarkId must be
			// non-null here.
			if (mCurTopBookmarkId.length() == 0 && mTopBookmarks.size() > 0)
				mCurTopBookmarkId = mTopBookmarks.get(0).Id;
			addTopButtonsView();
		}
		mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
		addGalleryView();
		mInitialized = true;
	}

	protected void addTopButtonsView() {
		if (mRadioGroup != null)
			removeView(mRadioGroup);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
		mRadioGroup = (RadioGroup) inflater.inflate(R.layout.navigator_layout_1, null);
		mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
		addView(mRadioGroup);

		// Number of buttons labelled from bookmarks, traced: 5 bookmarks give 4, filling children
		// 0, 2, 4 and 6; 7 give 3; 2 give 2.
		int count = 0;
		if (mTopBookmarks.size() == 5)
			count = 4;
		else if (mTopBookmarks.size() > 5)
			count = 3;
		else
			count = Math.min(3, mTopBookmarks.size());
		// tab buttons sit at every second child of the group
		for (int i = 0; i < count; i++) {
			Bookmark bItem = mTopBookmarks.get(i);
			RadioButton button = (RadioButton)mRadioGroup.getChildAt(i*2);
			if (bItem.Id.equals(mCurTopBookmarkId)) {
				button.setChecked(true);
			}
			button.setText(bItem.Label);
		}
		// Child 6 is the overflow button. It is checked when the current top id is GMORE and
		// hidden with three or fewer bookmarks. It is relabelled "More >" only when three tabs
		// were filled; otherwise it keeps the fourth bookmark's label.
		RadioButton button = (RadioButton)mRadioGroup.getChildAt(6);
		if (mCurTopBookmarkId.equals("GMORE"))
			button.setChecked(true);
		if (mTopBookmarks.size() <= 3)
			button.setVisibility(View.GONE);
		else {
			button.setVisibility(View.VISIBLE);
			if (count == 3) {
				String text = getContext().getString(R.string.more) + " >";
				button.setText(text);
			}
		}
		// Stores the current tab only when none was saved, so an existing saved choice is kept.
		final String bookmarkid = AppSettings.getInstance().getTopTab();
		if (bookmarkid.length() == 0)
			AppSettings.getInstance().setTopTab(mCurTopBookmarkId);
	}

	protected void addGalleryView() {
		if (mSubGallery != null)
			removeView(mSubGallery);
		mSubGallery = new Gallery(getContext());
		// The alpha is far above fully opaque, so unselected items are not dimmed; selection is
		// shown by text style in updateSelectedView instead.
		mSubGallery.setUnselectedAlpha(255.0f);
		// Item selection is reported only once a fling settles, not for each item passed.
		mSubGallery.setCallbackDuringFling(false);
		mSubGallery.setAdapter(mAdapter);
		mSubGallery.setOnItemSelectedListener(this);
		mSubGallery.setGravity(Gravity.CENTER_VERTICAL);
		mSubGallery.setSpacing(0);
		mSubGallery.setBackgroundResource(R.drawable.nav1_bottom_background);
		addView(mSubGallery);
	}

	/**
	 * Resets every visible child to the normal typeface and unfocused colour, then lets the
	 * adapter rebind the view for position and makes it bold. A null v is looked up with
	 * getChildAt(position). Children are cast to TextView.
	 */
	protected void updateSelectedView(View v, int position) {
		Diagnostics.d(TAG, "updateSelectedView position="+position);
		final int count = mSubGallery.getChildCount();
		final int defaultColor = getResources().getColor(R.color.color_subtab_text_not_focus);
		for (int i = 0; i < count; i++) {
		    final TextView tView = (TextView) mSubGallery.getChildAt(i);
		    tView.setTypeface(Typeface.DEFAULT);
		    tView.setTextColor(defaultColor);
		}
		if (v == null)
			v = mSubGallery.getChildAt(position);
		if (v != null) {
			v = mAdapter.getView(position, v, mSubGallery);
		    final int color = getResources().getColor(R.color.color_subtab_text_focus);
		    ((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
		    ((TextView) v).setTextColor(color);
		}
	}
	
	/**
	 * Refills GMORE with the top bookmarks from index 3 on, only when there are more than four,
	 * skipping GMORE itself; with 6 bookmarks, indices 3, 4 and 5 are added.
	 */
	protected void updateMoreBookmark() {
		Bookmark moreBookmark = GroupDataCache.getInstance().getBookmarkById("GMORE");
		if (moreBookmark != null) {
			moreBookmark.clearElements();
			int count = mTopBookmarks.size();
			if (count > 4) {
				for (int i = 3; i < count; i++) {
					Bookmark bItem = mTopBookmarks.get(i);
					if (!bItem.Id.equals("GMORE"))
						moreBookmark.addElement(bItem.Id);
				}
			}
		}
	}

	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(!mInitialized)
				return;
			String bookmarkId = "";
			switch (checkedId) {
			case R.id.tab0:
				if (mTopBookmarks.size() > 0)
					bookmarkId = mTopBookmarks.get(0).Id;
				break;
			case R.id.tab1:
				if (mTopBookmarks.size() > 1)
					bookmarkId = mTopBookmarks.get(1).Id;
				break;
			case R.id.tab2:
				if (mTopBookmarks.size() > 2)
					bookmarkId = mTopBookmarks.get(2).Id;
				break;
			// With exactly five bookmarks the overflow button maps to the fourth bookmark;
			// otherwise it opens GMORE after rebuilding its list.
			case R.id.more_tab:
				if (mTopBookmarks.size() == 5) 
					bookmarkId = mTopBookmarks.get(3).Id;
				else {
					bookmarkId = "GMORE";
					updateMoreBookmark();
				}
				break;
			default:
				break;
			}
			// Acts only on a real change; an unmatched id or a too-short list leaves bookmarkId
			// empty and nothing happens.
			if (mAdapter != null && bookmarkId.length() > 0 && !mCurTopBookmarkId.equals(bookmarkId)) {
				mCurTopBookmarkId = bookmarkId;
				mAdapter.updateAvailableItems(bookmarkId);
				// Setting the adapter again makes the gallery rebuild from the new items.
				mSubGallery.setAdapter(mAdapter);
				notifyOnTabChanged(bookmarkId);
				int position = 0;
				// The adapter's default item is used unless mIgnoreDefaults is set; onItemSelected
				// clears that flag after each selection.
				if(!mIgnoreDefaults) {
					int dfltindex = mAdapter.getDefaultItemIndex();
					if(dfltindex != -1)
						position = dfltindex;
				}
				mSubGallery.setSelection(position);
				String subbookmarkId = mAdapter.getGroupId(position);
				// A position with no group id reports the top tab id instead.
				if(subbookmarkId.length() == 0)
					subbookmarkId = bookmarkId;
				notifyOnGroupChanged(subbookmarkId);
				// Recording the position means the onItemSelected that follows setSelection, with
				// the same position, does not notify again.
				mActivePosition = position;
			}
	    }
	};

	@Override
	public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG, "setTopGroup bookmarkId="+bookmarkId);
		if(mSubGallery != null) {
			final int currentPos = mSubGallery.getSelectedItemPosition();
			final int idx = bookmarkId.length() == 0 ? currentPos : mAdapter.getGroupIndex(bookmarkId);
			if (idx == currentPos) {
				final View v = mSubGallery.getSelectedView();
				if(v != null)
					updateSelectedView(v, idx);
			}
			else {
		        mSubGallery.setSelection(idx);
			}
			notifyOnGroupChanged(bookmarkId);
			mActivePosition = idx;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if(!mInitialized)
			return;
		Diagnostics.d(TAG, "onItemSelected position="+position);
        updateSelectedView(v, position);
		if(mAdapter != null && position != mActivePosition) {
	    	notifyOnGroupChanged(mAdapter.getGroupId(position));
	    	mActivePosition = position;
		}
		mIgnoreDefaults = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
