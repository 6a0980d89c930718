/*
 * Lays out the top-level bookmarks as horizontally paged screens, each screen a GridView of up to
 * six icon buttons. onCreate filters the bookmarks and hands GridAdapter to the container.
 * GridAdapter splits the list into inclusive index ranges, one per page, and each page's GridView
 * gets its own IconAdapter for its range. When a bookmark's image is not ready, IconAdapter falls
 * back to a default icon read from drawable_hints and registers itself for the image. Its
 * onImageReady posts a setThumbnail task that redraws only that cell in that page's grid. Taps on
 * any page start ContentSubActivity for the tapped bookmark.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.GroupChanged;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NavigatorLayout8 extends ContentViewGroup 
	implements NavigatorLayout, AdapterView.OnItemClickListener
{
	private final static String TAG = "NavigatorLayout8"; 
	protected LayoutInflater mInflater;
	protected ArrayList<Bookmark> mTopBookmarks = null;
	protected GroupChanged mListener = null;
	protected NavigatorAdapter mAdapter = null;
	protected Handler mHandler = null;
	protected boolean mInitialized = false;

	final static String drawable_type = "drawable";
	final static String item_element = "item";
	/**
	 * Static, so it is shared by every instance and filled at most once while the class stays
	 * loaded.
	 */
	static HashMap<String, Integer> mDefaultIcons = null;

	/**
	 * Sets the inflater on every call, but parses the XML only when the shared map is still null.
	 * If parsing fails, the map keeps whatever was read before the failure and the XML is not read
	 * again.
	 */
	private void LoadDefaultImages()
	{
		mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if ( mDefaultIcons == null )
		{
			mDefaultIcons = new HashMap<String, Integer>();
			try
			{
				// The context must be an Activity, or this cast throws ClassCastException.
				Activity activity = (Activity)getContext();
				String packagename = activity.getPackageName();
	            XmlPullParser xpp = getContext().getResources().getXml(R.xml.drawable_hints);
	            if ( xpp != null )
	            {
	            	while ( xpp.getEventType() != XmlPullParser.END_DOCUMENT )
	            	{
	            		if (xpp.getEventType() == XmlPullParser.START_TAG) 
	            		{
	            			String element = xpp.getName();
	            			if ( element.equals(item_element) )
	            			{
	            				// Attributes are read by position: the first is the label key, the
	            				// second a drawable name. Unknown names resolve to id 0.
	            				String folder = xpp.getAttributeValue(0);
	            				String drawable = xpp.getAttributeValue(1);
	            				int id = getResources().getIdentifier(drawable, drawable_type, packagename);
	            				mDefaultIcons.put(folder, id);
	            			}
	            		}
	            		xpp.next();
	            	}
	            }
			}
			catch ( XmlPullParserException e )
			{
				Diagnostics.e(TAG, e);
			}
			catch ( IOException e )
			{
				Diagnostics.e(TAG, e);
			}
		}
	}

	public NavigatorLayout8(Context context) 
	{
		this(context, null);
	}

	public NavigatorLayout8(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// The inflater and default icons are ready before onCreate, whose adapters depend on both.
		LoadDefaultImages();
	}

	/**
	 * These lifecycle and state callbacks do nothing for this layout.
	 */
	@Override
	public void onResume(){}

	@Override
	public void onPause(){}

	@Override
	public void onSaveInstanceState(Bundle outState){}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){}

	@Override
	public void onHandleCheckStaleData(){}

	@Override
	public NavigatorAdapter getAdapter()
	{
		return mAdapter;
	}

	/**
	 * Returning false leaves item clicks and the back key unhandled here.
	 */
	@Override
	public boolean onItemClicked(Object item)
	{
		return false;
	}

	@Override
	public boolean onBackKeyPressed()
	{
		return false;
	}

	@Override
	public void addNotifyListener(GroupChanged listener) 
	{
		// Only one listener is kept; each call replaces the previous one.
		mListener = listener;
	}

	@Override
	public void removeNotifyListener(GroupChanged listener) 
	{
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		return null;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) 
	{
		// Same filter as the top-level navigator (non-null, not saved, not a feed) but without a
		// Home attribute check.
		mTopBookmarks = new ArrayList<Bookmark>();
		ArrayList<Bookmark> temp = GroupDataCache.getInstance().getChildBookmarks("G000");
		for (Bookmark item : temp)
			if ( item!=null && !item.isSaved() && !item.isFeed() )
				mTopBookmarks.add(item);

		// Existing pages are removed before the new page adapter is set, and screen 0 is selected.
		removeAllViews();
		setAdapter(new GridAdapter());
		setCurrentScreen(0);

		mInitialized = true;
	}

	@Override
	public void ignoreDefaultAttributes()
	{

	}

	@Override
	public void initializeTopGroup(String bookmarkId)
	{

	}

	@Override
	public void setTopGroup(String bookmarkId)
	{
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The adapter comes from the tapped page's GridView, so position counts within that page
		// only.
		IconAdapter adapter = (IconAdapter)parent.getAdapter();
		Bookmark bItem = (Bookmark)adapter.getItem(position);

		if ( bItem != null )
		{
			// Unlike the launch-mode handling in the other navigator, the top tab and top bookmark
			// are always cleared, and the bookmark Id is passed as BOOKMARKID.
			EventLog.trackEvent("pageonetile", bItem.Id);
			AppSettings.getInstance().setTopTab("");
			AppSettings.getInstance().setTopBookmark("");

			Intent intent = new Intent(getContext(), ContentSubActivity.class);
			intent.putExtra("BOOKMARKID", bItem.Id);
			intent.putExtra("SUBNAVIGATOR", false);
			intent.putExtra("NAVIGATOR", bItem.navigator_layout());

			getContext().startActivity(intent);		
		}
	}


	class GridAdapter extends BaseAdapter
	{
		ArrayList<Object> mItems = new ArrayList<Object>();

		public GridAdapter()
		{
			// Example with 14 bookmarks: pages [0..5], [6..11] and [12..13]. With exactly 12
			// bookmarks the second pass takes the else branch, giving [0..5] and [6..11]. With
			// none, no pages are made.
			int bookmarks = mTopBookmarks.size();
			int icons_in_view = 6;

			int offset = 0;
			while (bookmarks > 0)
			{
				if ( bookmarks > icons_in_view )
				{
					AdapterOffsets o = new AdapterOffsets();
					o.begin = offset;
					o.end = offset + icons_in_view - 1;
					mItems.add(o);
					bookmarks -= icons_in_view;
					offset += icons_in_view;
				}
				else
				{
					AdapterOffsets o = new AdapterOffsets();
					o.begin = offset;
					o.end = offset + bookmarks - 1;
					mItems.add(o);
					// The count may go negative here, which ends the loop after the last, partial
					// page.
					bookmarks -= icons_in_view;
				}
			}

		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			Diagnostics.d("GridAdapter", "getCount()=" + mItems.size());
			return mItems.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position)
		{
			Diagnostics.d("GridAdapter", "getItem() for " + position);
			return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position)
		{
			Diagnostics.d("GridAdapter", "getItemId() for " + position);
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			AdapterOffsets item = (AdapterOffsets)getItem(position);
			GridView view = null;
			// navigator_layout_8 must have a GridView as its root, or the cast fails.
			if ( convertView != null && convertView instanceof GridView )
				view = (GridView)convertView;
			else view = (GridView) mInflater.inflate(R.layout.navigator_layout_8, null);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(params);
			view.setOnItemClickListener(NavigatorLayout8.this);
			view.setSelector(R.drawable.tab7_background);
			// A new IconAdapter is built on every bind, so a recycled grid shows the range of its
			// new position.
			view.setAdapter(new IconAdapter(view, item.begin, item.end));
			return view;
		}
	}

	/**
	 * An inclusive range of indexes into mTopBookmarks for one page.
	 */
	class AdapterOffsets
	{
		public int begin = 0;
		public int end = 0;
	}

	/**
	 * Holds the page grid the image belongs to, because each page has its own adapter and
	 * positions.
	 */
	class setThumbnail implements Runnable
	{
		Enclosure mEnclosure;
		GridView mGrid;

		setThumbnail(Enclosure item, GridView grid)
		{
			mEnclosure = item;
			mGrid = grid;
		}

		public void run()
		{
			// A missing Id gives position -1. ViewGroup.getChildAt returns null for out-of-range
			// indexes, so off-screen or unknown items are skipped.
			if ( mEnclosure != null )
			{
				IconAdapter adapter = (IconAdapter)mGrid.getAdapter();
				int position = adapter.getPositionFromId(mEnclosure.getItemId());

				int indexOfFirst = mGrid.getFirstVisiblePosition();
				View view = mGrid.getChildAt(position - indexOfFirst);
				if ( view != null )
					adapter.getView(position, view, mGrid);
			}
		}
	}

	// Adapter to display icons in a grid 
	class IconAdapter extends BaseAdapter implements Enclosure.ImageReadyListener
	{
		ArrayList<Bookmark> mItems = null;
		GridView mGrid;

		/**
		 * Copies bookmarks from begin to end inclusive; end must be less than the size of
		 * mTopBookmarks.
		 */
		public IconAdapter(GridView grid, int begin, int end)
		{
			mItems = new ArrayList<Bookmark>();
			for (int i=begin; i<=end; i++)
				mItems.add(mTopBookmarks.get(i));

			mGrid = grid;
		}

		public void onImageError(Enclosure item, int errorcode)
		{
		}

		/**
		 * mHandler is created in getView before this adapter is registered as a listener, so it
		 * exists when the callback arrives.
		 */
		public void onImageReady(Enclosure item)
		{
			mHandler.post(new setThumbnail(item, mGrid));
		}

		public int getPositionFromId(String itemId)
		{
			int position = -1;

			int count = mItems.size();
			for (int i=0; i<count; i++)
			{
				Bookmark bookmark = mItems.get(i);
				if ( bookmark.Id.equals(itemId) )
				{
					position = i;
					break;
				}
			}
			return position;
		}

		public int getCount() 
		{
			Diagnostics.d("IconAdapter", "mItems.size()= " + mItems.size());
			return mItems.size();
		}

		public Object getItem(int position) 
		{
			Diagnostics.d("IconAdapter", "getItem() for " + position);
			return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
		}

		public long getItemId(int position) 
		{
			Diagnostics.d("IconAdapter", "getItemId() for " + position);
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Bookmark bItem = (Bookmark)getItem(position);
			View button;
			// A view is reused only if it is a nav7_button cell; new cells are given a fixed size
			// of 140 by 120, converted by Utils.getPixels.
			if (convertView != null && convertView.getId() == R.id.nav7_button_layout)
			{
				button = convertView;
			}
			else
			{
				button = mInflater.inflate(R.layout.nav7_button, null);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(Utils.getPixels(getContext(), 140), Utils.getPixels(getContext(), 120));
				button.setLayoutParams(params);
			}

			Enclosure imageEnclosure = bItem.getDefaultIcon();
			ImageView icon = (ImageView)button.findViewById(R.id.icon);
			Bitmap bmpIcon = null;
			if ( imageEnclosure != null )
			{
				// The requested image size is 30 by 30 in the units Utils.getPixels converts from.
				int iconSize = Utils.getPixels(getContext(), 30);

				imageEnclosure.setImageSize(iconSize, iconSize);

				bmpIcon = imageEnclosure.getBitmap();
				icon.setTag(bItem.Id);
			}

			if ( bmpIcon == null )
			{
				if ( mHandler == null )
					mHandler = new Handler();

				// look in the local folder
				if ( mDefaultIcons.containsKey(bItem.Label) )
				{
					Drawable d = getContext().getResources().getDrawable(mDefaultIcons.get(bItem.Label));
					bmpIcon = ((BitmapDrawable)d).getBitmap();
				}

				// TODO: do we actually need the code below?
				if ( imageEnclosure != null )
					imageEnclosure.setImageReadyListener(this, icon);
			}

			TextView label = (TextView)button.findViewById(R.id.label);
			label.setText(bItem.Label);

			// A null bitmap clears the icon, so a cell with no image and no default shows none.
			icon.setImageBitmap(bmpIcon);

			return button;
		}
	}

}
