/*
 * Shows the child bookmarks of one group as a full-size list of labelled rows with icons, and
 * opens a ContentSubActivity for the tapped bookmark. onCreate must run first: it fills the
 * inherited mTopBookmarks from GroupDataCache, and both the adapter and the click listener index
 * that list by row position. An icon that is not yet cached is loaded asynchronously.
 * localImageListener receives it and posts the bitmap to the UI thread only while the row's
 * ImageView tag still names the same bookmark.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class NavigatorLayout9 extends NavigatorLayoutBase {
	private final static String TAG = "NavigatorLayout9";

	ListView mListview;

	public NavigatorLayout9(Context context) {
		this(context, null);
	}

	public NavigatorLayout9(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "onCreate");

		// An empty id selects the fixed group "G000". The adapter and the click listener both read
		// this list by position, so a row index always maps to the bookmark shown in that row.
		mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks(bookmarkId.length() == 0 ? "G000" : bookmarkId);
		
		mListview = new ListView(getContext());
		mListview.setItemsCanFocus(false);
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListview.setVerticalScrollBarEnabled(false);
		// A transparent cache colour hint stops the list from painting a solid colour behind rows
		// while scrolling, so the parent's background stays visible.
		mListview.setCacheColorHint(0);
		mListview.setOnItemClickListener(mOnItemClickListener);
		mListview.setAdapter(new ListAdapter());

		addView(mListview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// The flag is set only after the list is built and attached.
		mInitialized = true;
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// The position comes from the list, whose row count the adapter takes from
			// mTopBookmarks, so it indexes that same list; a null entry makes the tap do nothing.
			Bookmark bookmark = mTopBookmarks.get(position);

			if (bookmark != null) {
				Intent intent = new Intent(NavigatorLayout9.this.getContext(), ContentSubActivity.class);
				intent.putExtra("BOOKMARKID", bookmark.Id);
				// The opened screen receives the bookmark id and the navigator layout the bookmark
				// asks for, and is told it is not a sub-navigator.
				intent.putExtra("SUBNAVIGATOR", false);
				intent.putExtra("NAVIGATOR", bookmark.navigator_layout());
				NavigatorLayout9.this.getContext().startActivity(intent);
			}

		}
	};

	/**
	 * Handles the icon load result for the one row ImageView that was captured when the load was
	 * requested.
	 */
	class localImageListener implements Enclosure.ImageReadyListener {
		View view;

		public localImageListener(View view) {
			this.view = view;
		}

		@Override
		public void onImageReady(final Enclosure item) {
			if (item == null)
				Diagnostics.e(TAG, "onImageReady... item==null");
			else if (view.getTag() != null && !item.getItemId().equals((String) view.getTag())) {
				Diagnostics.w(TAG, " view id=" + (String) view.getTag() + " enclosure id=" + item.getItemId());
			} else {
				Diagnostics.e(TAG, "onImageReady..." + item.getItemId());
				// Posting through the layout runs the view update on the UI thread, which Android
				// requires for changes to views.
				NavigatorLayout9.this.post(new Runnable() {
					@Override
					public void run() {

						try {
							if (view instanceof ImageView) {
								ImageView iv = (ImageView) view;
								iv.setImageBitmap(item.getBitmap());
								iv.setVisibility(View.VISIBLE);
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}

					}
				});
			}
		}

		@Override
		public void onImageError(Enclosure item, int errorcode) {
			Diagnostics.w(TAG, "BAD: onImageError..." + item.getItemId() + " err:" + errorcode);
		}
	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTopBookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return mTopBookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bookmark bookmark = mTopBookmarks.get(position);

			if (bookmark != null) {
				Context context = parent.getContext();

				// A recycled row is reused only when its root id shows it came from
				// nav9_list_item; any other view is replaced by a fresh inflation.
				if (convertView == null || convertView.getId() != R.id.nav9_list_item) {
					convertView = LayoutInflater.from(context).inflate(R.layout.nav9_list_item, null);
				}

				TextView tv = (TextView) convertView.findViewById(R.id.folder_title);
				tv.setText(bookmark.Label);

				ImageView iView = (ImageView) convertView.findViewById(R.id.folder_image);
				// A recycled row may still wait for the icon of the bookmark it showed before; the
				// listener matches this tag, so that icon no longer lands here.
				iView.setTag(bookmark.Id);

				Enclosure thumb = bookmark.getDefaultIcon();
				if (thumb != null) {
					// The icon is requested as a square, with 40 converted to pixels for this
					// screen by Utils.getPixels.
					int size = Utils.getPixels(context, 40);
					thumb.setImageSize(size, size);

					Bitmap bitmap = thumb.getBitmap();
					iView.setImageBitmap(bitmap);

					// No cached bitmap yet: tag the item with the bookmark id so the listener can
					// match it with the view, and hide the icon until it arrives.
					if (bitmap == null) {
						thumb.setItemId(bookmark.Id);
						thumb.setImageReadyListener(new localImageListener(iView), null);
						iView.setVisibility(View.INVISIBLE);
					} else
						iView.setVisibility(View.VISIBLE);
				} else
					iView.setVisibility(View.INVISIBLE);

			}

			return convertView;
		}

	};
}
