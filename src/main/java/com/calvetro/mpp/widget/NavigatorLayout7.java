/*
 * Shows the top-level bookmarks as a grid of labelled icon buttons and opens the matching screen
 * when one is tapped. onCreate builds the filtered bookmark list, then binds it to the grid
 * through TopAdapter. When a bookmark has no bitmap ready yet, TopAdapter shows a default icon
 * from the drawable_hints XML and registers this layout for the image. onImageReady later posts a
 * setThumbnail task through mHandler, and that task re-binds only the grid cell for that item if
 * it is on screen. A tap either launches the store URL in a viewer or starts ContentSubActivity,
 * depending on the bookmark's attribute string.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.Group;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NavigatorLayout7 extends NavigatorLayoutBase
implements AdapterView.OnItemClickListener
{
	private final static String TAG = "NavigatorLayout7"; 

	/**
	 * Bookmarks whose attribute string contains this text open the store URL in a viewer instead
	 * of a content screen.
	 */
	private static final String WEBSTORE = "webstore";
	/**
	 * Appended in this order to the store URL: the phone parameter, the URL-encoded phone number,
	 * then the version parameter.
	 */
	private static final String PHONE_PARAM = "phn=";
	private static final String VER_PARAM = "&ver=pextile";

	// Hold references to UI controls
	protected TopAdapter mTopAdapter = null;

	/**
	 * Runs on the handler's thread after an image arrives, and redraws just the grid cell of the
	 * bookmark that owns the image.
	 */
	class setThumbnail implements Runnable
	{
		Enclosure mEnclosure;

		setThumbnail(Enclosure item)
		{
			mEnclosure = item;
		}

		public void run()
		{
			if ( mEnclosure != null )
			{
				GridView mGrid = (GridView)findViewById(R.id.grid);
				// Example: the item is at position 7 and the first visible position is 4, so the
				// cell is child 3 of the grid.
				int position = mTopAdapter.getPositionFromId(mEnclosure.getItemId());

				int indexOfFirst = mGrid.getFirstVisiblePosition();
				View view = mGrid.getChildAt(position - indexOfFirst);
				// The child is null when the cell is scrolled off screen or the id was not found
				// (position -1), so nothing is redrawn. Passing the live cell as convertView makes
				// getView update it in place.
				if ( view != null )
					mTopAdapter.getView(position, view, mGrid);
			}
		}
	}

	public NavigatorLayout7(Context context) 
	{
		this(context, null);
	}

	public NavigatorLayout7(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId)
	{
		mTopBookmarks = new ArrayList<Bookmark>();
		// Keeps only non-null children of group G000 that are not saved, not feeds and do not
		// carry the Home attribute. mTopBookmarks must be filled before TopAdapter is created,
		// because the adapter reads it.
		ArrayList<Bookmark> temp = GroupDataCache.getInstance().getChildBookmarks("G000");
		for (Bookmark item : temp)
			if ( item!=null && !item.isSaved() && !item.isFeed() && !item.hasAttribute(Group.Attributes.Home))
				mTopBookmarks.add(item);

		GridView mGrid = (GridView)findViewById(R.id.grid);

		mTopAdapter = new TopAdapter();

		// The custom selector is applied only when the property equals exactly 1.
		if ( Configuration.getPropertyInt("nav7_selector_background") == 1 )
			mGrid.setSelector(R.drawable.tab7_background);

		mGrid.setOnItemClickListener(this);
		mGrid.setVerticalScrollBarEnabled(false);
		mGrid.setAdapter(mTopAdapter);

		mInitialized = true;
	}
	public void initializeTopGroup(String bookmarkId)
	{

	}

	public void setTopGroup(String bookmarkId)
	{
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Bookmark bItem = (Bookmark)mTopAdapter.getItem(position);
		if ( bItem != null )
		{
			EventLog.trackEvent("/Homescreen", bItem.Id);
			// This is a substring match on the attribute string, not an exact match.
			if ( bItem.getAttribute().contains(WEBSTORE) )
			{
				String store_url = AppSettings.getInstance().getStoreURL();
				// With an empty store URL the tap is only logged and nothing opens.
				if ( store_url.length() > 0 )
				{
					StringBuilder url = new StringBuilder(store_url);
					// '?' is added only when the URL has none. For example, ".../store" becomes
					// ".../store?phn=<encoded number>&ver=pextile".
					if( url.indexOf("?") == -1 )
						url.append("?");

					url.append(PHONE_PARAM);
                    url.append(URLEncoder.encode(Configuration.getPhoneNumber()));
                    url.append(VER_PARAM);

					ItemsDataCache.getInstance().addT0(bItem.Id);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url.toString()));
					getContext().startActivity(intent);					
				}
			}
			else
			{

				String s = bItem.Id;
				// Launch mode 0 clears the saved top tab, and any other value saves this
				// bookmark's Id as the top tab. Both branches clear the top bookmark.
				int launchMode = Utils.ParseInteger(Configuration.getProperty("nav7_launch_mode"));
				if ( launchMode == 0 )
				{
					AppSettings.getInstance().setTopTab("");
					AppSettings.getInstance().setTopBookmark("");
				}
				else
				{
					AppSettings.getInstance().setTopTab(bItem.Id);
					AppSettings.getInstance().setTopBookmark("");
				}
				Intent intent = new Intent(getContext(), ContentSubActivity.class);
				intent.putExtra("SUBNAVIGATOR", false);
				intent.putExtra("NAVIGATOR", bItem.navigator_layout());
				getContext().startActivity(intent);					
			}
		}
	}

	/**
	 * The image callback is handed to mHandler, so the view update runs on the thread that created
	 * the handler. getView creates mHandler before it registers this listener.
	 */
	public void onImageReady(Enclosure item)
	{
		mHandler.post(new setThumbnail(item));
	}

	class TopAdapter extends BaseAdapter 
	{
		LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HashMap<String, Integer> mDefaultIcons = new HashMap<String, Integer>();

		static final String item_element = "item";
		static final String drawable_type = "drawable";

		public TopAdapter() 
		{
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
	            				// Each item element is read by attribute position: the first
	            				// attribute is the map key, matched later against bookmark labels,
	            				// and the second is a drawable resource name.
	            				String folder = xpp.getAttributeValue(0);
	            				String drawable = xpp.getAttributeValue(1);
	            				// getIdentifier returns 0 when no drawable has that name, so such
	            				// entries map to 0.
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
				// On a parse or read error the map keeps only the entries read before the failure.
				Diagnostics.e(TAG, e);
			}
			catch ( IOException e )
			{
				Diagnostics.e(TAG, e);
			}
		}

		/**
		 * Linear search by bookmark Id. It returns the first match, or -1 when no bookmark has
		 * that Id.
		 */
		public int getPositionFromId(String itemId)
		{
			int position = -1;

			int count = mTopBookmarks.size();
			for (int i=0; i<count; i++)
			{
				Bookmark bookmark = mTopBookmarks.get(i);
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
			return mTopBookmarks.size();
		}



		public Object getItem(int position) 
		{
			if ( position>=0 && position<mTopBookmarks.size() )
				return mTopBookmarks.get(position);

			return null;
		}

		/**
		 * Ids are just positions, so they change if the bookmark list changes.
		 */
		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{

			Bookmark bItem = (Bookmark)getItem(position);

			View button;
			// A recycled view is reused only if it is a button from nav7_button; any other view is
			// replaced by a freshly inflated one.
			if ( convertView != null && convertView.getId() == R.id.nav7_button_layout )
			{
				button = convertView;
			}
			else
			{
				button = mInflater.inflate(R.layout.nav7_button, null);
			}

			Enclosure imageEnclosure = bItem.getDefaultIcon();
			ImageView icon = (ImageView)button.findViewById(R.id.icon);
			icon.setBackgroundResource(R.drawable.nav7_icon_background);

			Bitmap bmpIcon = null;
			int iconDrawableId = 0;

			// The size is set to 150 by 150 before getBitmap is asked for the image, and the
			// bookmark Id is stored as the icon's tag.
			if ( imageEnclosure != null )
			{
				// TODO: #icon_size# obtain an icon size
				imageEnclosure.setImageSize(150, 150);

				bmpIcon = imageEnclosure.getBitmap();
				icon.setTag(bItem.Id);
			}

			// With no bitmap yet, the cell shows a default icon, and the enclosure is told to call
			// back once its image is ready.
			if ( bmpIcon == null )
			{
				if ( mHandler == null )
					mHandler = new Handler();

				// Default icons are keyed by bookmark label. A label with no entry falls back to
				// the entry keyed "DEAFULT".
				if ( mDefaultIcons.containsKey(bItem.Label) )
					iconDrawableId = mDefaultIcons.get(bItem.Label);
				else
					iconDrawableId = mDefaultIcons.get("DEAFULT");

				// TODO: do we actually need the code below?
				if ( imageEnclosure != null )
					imageEnclosure.setImageReadyListener(NavigatorLayout7.this, icon);
			}

			TextView label = (TextView)button.findViewById(R.id.label);
			label.setText(bItem.Label);
			if ( bmpIcon != null )
				icon.setImageBitmap(bmpIcon);
			else
			{
				// A resource id of 0 clears the icon image.
				if ( iconDrawableId != 0 )
					icon.setImageResource(iconDrawableId);
				else
					icon.setImageResource(0);
			}

			return button;
		}
	}
}
