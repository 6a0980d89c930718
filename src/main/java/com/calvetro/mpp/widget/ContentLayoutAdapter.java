/*
 * Presents one list that merges two sources: the adapter's own rows in mItems (group folders, a
 * single folder ad, or an action prompt for an empty group) and the rows of a nested
 * BaseItemsAdapter that shows one bookmark's content. initAdapter fills mItems from a bookmark's
 * children, or goes straight to content when the id is a feed; ToggleGroupItem expands or
 * collapses a group; setItemAdapter creates or refreshes the nested adapter, recomputes
 * mItemOffset and requests a fetch when data is stale. With no group expanded (mCurrentItem is -1)
 * and a nested adapter present, positions go straight to that adapter. With a group expanded,
 * positions up to mCurrentItem are group rows, the next getItemsCount() positions are child rows,
 * and later positions map back into mItems. Thumbnails that finish on other threads are posted
 * back through mHandler.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.BrowseActivity;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContentLayoutAdapter extends BaseAdapter implements Enclosure.ImageReadyListener,
		MediaPlayer.OnCompletionListener {
	private static final String TAG = "ContentLayoutAdapter";
	public final static int TYPE_GROUP = 0;
	/**
	 * Passed to setItemAdapter when the id is a feed, and required for a folder ad to be queued in
	 * initAdapter.
	 */
	private boolean mInitialAd = false;
	/**
	 * Index in mItems of the expanded group, or -1 when no group is expanded; child rows start at
	 * flat position mCurrentItem + 1.
	 */
	private int mCurrentItem = -1;
	/**
	 * Last flat position occupied by child rows; recomputed by setItemAdapter and
	 * refreshAdapterOffsets, and reset to 0 by ToggleGroupItem.
	 */
	private int mItemOffset = 0;
	/**
	 * Id last given to initAdapter; the no-argument initAdapter reuses it and insertAds uses it to
	 * request an ad.
	 */
	private String mContentId = "";
	/**
	 * Bookmark handed to BaseItemsAdapter.createItemsAdapter, and the source of the BOOKMARKID
	 * extra when an empty-group action is clicked.
	 */
	private Bookmark mCurrentBookmark = null;
	private final List<Object> mItems = new ArrayList<Object>();
	private BaseItemsAdapter mItemsAdapter = null;
	/**
	 * Set by initAdapter and consumed by insertAds, so at most one folder ad is inserted per
	 * rebuild.
	 */
	private boolean mNeedFolderAd = false;
	/**
	 * Created lazily; a no-argument Handler binds to the looper of the creating thread, so posts
	 * reach the main thread only if it is first created there.
	 */
	protected Handler mHandler = null;

	public ContentLayoutAdapter(Context ctx, String id, boolean bInitialAd) {
		// Cleared before initAdapter so the child loop does not mark any group as expanded.
		mCurrentItem = -1;
		mInitialAd = bInitialAd;
		initAdapter(id);
	}

	public void onSaveInstanceState(Bundle state) {
		if (mItemsAdapter != null)
			mItemsAdapter.onSaveInstanceState(state);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (mItemsAdapter != null)
			mItemsAdapter.onRestoreInstanceState(state);
	}

	public Drawable getBackgroundDrawable(Context context) {
		return mItemsAdapter != null ? mItemsAdapter
				.getBackgroundDrawable(context) : null;
	}

	public boolean isCustomAdapter() {
		return mItemsAdapter != null ? mItemsAdapter.isCustomAdapter() : false;
	}

	public boolean providesContainerSettings() {
		return mItemsAdapter != null ? mItemsAdapter
				.providesContainerSettings() : false;
	}

	public void configureContainer(ViewGroup container) {
		if (mItemsAdapter != null)
			mItemsAdapter.configureContainer(container);
	}

	/**
	 * The nested adapter gets the click first; the fallback only runs when there is none, and the
	 * return value stays false in that case even if an activity was started.
	 */
	public boolean onItemClicked(Object obj) {
		boolean bHandled = mItemsAdapter != null ? mItemsAdapter
				.onItemClicked(obj) : false;
		// Without an items adapter, a ListActionItem means the empty group
		// warning was clicked
		if (mItemsAdapter == null && obj instanceof ListActionItem) {
			Context context = Configuration.getActivityContext();
			if (((ListActionItem) obj).Id.equals("ActionEditFavs")) {
				Intent intent = new Intent(context, BrowseActivity.class);
				context.startActivity(intent);
			}
			if (((ListActionItem) obj).Id.equals("ActionAddFeed")) {
				Intent intent = new Intent(context, GenericDialog.class);
				intent.putExtra("ACTIVITYCONTROLLER",
						"com.calvetro.mpp.controller.activity.AddAtomFeed");
				intent.putExtra("LAYOUT_ID", R.layout.add_feed);
				// mCurrentBookmark is set in initAdapter before an empty-group action item is
				// added, so it holds the group that owns this prompt.
				intent.putExtra("BOOKMARKID", mCurrentBookmark.Id);
				context.startActivity(intent);
			}
			if (((ListActionItem) obj).Id.equals("ActionAddItem")) {
				Intent intent = new Intent(context, GenericDialog.class);
				intent.putExtra("ACTIVITYCONTROLLER",
						"com.calvetro.mpp.controller.activity.AddSymbols");
				intent.putExtra("LAYOUT_ID", R.layout.add_symbols);
				// Starting an activity from a context that is not an activity needs
				// FLAG_ACTIVITY_NEW_TASK.
				if (!(context instanceof BaseActivity))
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("BOOKMARKID", mCurrentBookmark.Id);
				((Activity)context).startActivityForResult(intent, 101);
			}
		}
		return bHandled;
	}

	public boolean onMenuItemSelected(MenuItem item, Object obj) {
		return mItemsAdapter != null ? mItemsAdapter.onMenuItemSelected(item,
				obj) : false;
	}

	public boolean usesListItemDivider() {
		return mItemsAdapter != null ? mItemsAdapter.usesListItemDivider()
				: true;
	}

	public boolean usesCustomSort() {
		return mItemsAdapter != null ? mItemsAdapter.usesCustomSort() : false;
	}

	public BaseItemsAdapter getItemsAdapter() {
		return mItemsAdapter;
	}

	public String getItemsOrder() {
		return mItemsAdapter != null ? mItemsAdapter.getItemsOrder() : "";
	}

	public int getCurrentItemPos() {
		return mCurrentItem;
	}

	public String getContentId() {
		return mContentId;
	}

	public int getItemsCount() {
		return mItemsAdapter != null ? mItemsAdapter.getCount() : 0;
	}

	/**
	 * Prefers the expanded group's id, then the current bookmark, then the content id;
	 * refreshItemAdapter uses this to choose which bookmark to reload.
	 */
	public String getItemsBookmark() {
		if (mItems.size() > 0 && mCurrentItem != -1) {
			Object obj = mItems.get(mCurrentItem);
			if (obj instanceof GroupListItem) {
				GroupListItem item = (GroupListItem) obj;
				return item.getId();
			}
		}
		return mCurrentBookmark != null ? mCurrentBookmark.Id : mContentId;
	}

	public int getItemPosition(int position) {
		// Converts a flat position to a child index, e.g. with mCurrentItem 2, position 5 becomes
		// 5 - 2 - 1 = 2.
		return mCurrentItem < 0 ? position : position - mCurrentItem - 1;
	}

	public int getItemAdapterPosition(Object obj) {
		return mItemsAdapter != null ? mItemsAdapter.getItemAdapterPosition(obj)
				: 0;
	}

	/**
	 * Looks up the nested adapter's bookmark in ItemsDataCache and starts at most one update when
	 * that item reports stale.
	 */
	public void onCheckStaleData() {
		// Request an update of the current items if they are stale
		if (mItemsAdapter != null) {
			String id = mItemsAdapter.getBookmarkId();
			BookmarkItem item = ItemsDataCache.getInstance()
					.getBookmarkItemById(id);

			if (item != null && item.isStale()) {
				// display a message to the user if the feed has never
				// been updated.
				if (item.getLastUpdated() == 0 && item.getTTL() == 0) {
					if (mHandler == null)
						mHandler = new Handler();
					mHandler.post(onLoadingContent);
				}
				Context context = Configuration.getActivityContext();
				boolean bHandled = false;
				// Custom bookmarks are updated through CustomDataManager; only if it declines does
				// the RSS fetch below run.
				if (item.isCustom()) {
					Bookmark bm = GroupDataCache.getInstance().getBookmarkById(
							item.Id);
					if (bm != null) {
						bHandled = CustomDataManager.getInstance()
								.requestDataUpdate(bm.getAttribute(),
										(ISupportProgress) context);
					}
				}
				if (item.Id.equals("GSAVED"))
					bHandled = true; // prevent an extra update call

				if (!bHandled) {
					// Marked pending before the thread starts, so the item is flagged as updating
					// before the fetch runs.
					item.setLastUpdatedPending();
					// The activity context is cast to ISupportProgress, so the current activity
					// has to implement it for this fetch to start.
					MppRSS rss = new MppRSS((ISupportProgress) context,
							item.Id, true);
					new Thread(rss).start();
				}
			}
		}
	}

	public void initAdapter() {
		initAdapter(mContentId);
	}

	/**
	 * Rebuilds mItems from scratch; the nested adapter is only replaced on the feed path or when
	 * the group has no children.
	 */
	public void initAdapter(String id) {
		mItems.clear();
		mContentId = id;
		mNeedFolderAd = false;
		// Find out if this is a feed...If it is, skip the folder navigation and
		// just show the content
		if (GroupDataCache.getInstance().getFeedById(id) != null) {
			Feed feed = GroupDataCache.getInstance().getFeedById(id);
			if (feed != null) {
				mCurrentBookmark = GroupDataCache.getInstance().getBookmarkById(
						feed.BookmarkId);
				setItemAdapter(id, 0, mInitialAd);
			}
		} else {
			ArrayList<Bookmark> children = GroupDataCache.getInstance()
					.getChildBookmarks(id);

			// A folder ad is only queued when this adapter was built with an initial ad, the
			// folder has children and article ads are enabled in settings.
			if (mInitialAd && children != null && children.size() > 0
					&& AppSettings.getInstance().ads_articles_show()) {
				mNeedFolderAd = true;
			}

			for (Bookmark bm : children) {
				GroupListItem item = new GroupListItem(bm.Id, bm.Label);
				item.setImageEnclosure(bm.getDefaultIcon());
				// When mCurrentItem points at the slot this child is about to fill, that group
				// stays expanded and the nested adapter refreshes its items in place.
				if (mCurrentItem != -1 && mCurrentItem == mItems.size()) {
					if (mItemsAdapter != null) {
						mItemsAdapter.updateAvailableItems(true, true);
					}
					item.Expanded = true;
				}
				mItems.add(item);
			}
			// A group with no child bookmarks shows content directly, or a single action row that
			// invites the user to add feeds, add items or edit favourites.
			if (mItems.size() == 0) {
				Bookmark bMark = GroupDataCache.getInstance().getBookmarkById(id);
				if (bMark != null) {
					mCurrentBookmark = bMark;
					// Special handling for Photos, Virtual
					// groups & Schedule, Market
					if (bMark.feedsExist() || bMark.isCustom())
						setItemAdapter(id, 0, false);
					else if (bMark.isWebview()) {
						// show a webview in a group that's empty
						setItemAdapter(id, 0, false);
					} else {
						// Empty group warning...
						Context context = Configuration
								.getApplicationContext();
						if (bMark.isFeed()) {
							mItems.add(new ListActionItem(id, "ActionAddFeed",
									context.getResources().getString(
											R.string.feed_add_header),
									R.drawable.add_action_item));
						} else if (bMark.isMarket() || bMark.isStock()) {
							mItems.add(new ListActionItem(id, "ActionAddItem",
									context.getResources().getString(
											R.string.addstocks),
									R.drawable.add_action_item));
						} else
							mItems.add(new ListActionItem(id, "ActionEditFavs",
									context.getResources().getString(
											R.string.more_categories),
									R.drawable.add_action_item));
					}
				} else
					Diagnostics
							.e(TAG,
									"Something is WRONG. initAdapter() passed a bookmark that cannot be found!");
			}
		}
	}

	/**
	 * Only navigator layouts 3 and 4 return true; in them, groups without an icon show an expanded
	 * or collapsed arrow.
	 */
	private boolean supportsFolderExpansion() {
		int nNavigator = AppSettings.getInstance().navigator_layout();
		switch (nNavigator) {
		case 3:
		case 4:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Posted through mHandler from onCheckStaleData so the toast is shown by the handler's thread.
	 */
	private Runnable onLoadingContent = new Runnable() {
		public void run() {
			Context context = Configuration.getApplicationContext();
			Toast.makeText(context,
					context.getResources().getText(R.string.select_edition_progress),
					Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Builds a row for an entry in mItems, reusing convertView only when its id matches the layout
	 * needed.
	 */
	private View getItemView(int position, View convertView, ViewGroup parent) {
		Context ctx = null;
		View v = null;
		ctx = parent.getContext();
		// Positions after the child rows map back into mItems, e.g. with mCurrentItem 2 and 5
		// children (offset 7), position 8 becomes 8 - 5 = 3.
		if (mItemOffset > 0 && position > mItemOffset) {
			position = position - getItemsCount();
		}

		Object obj = null;
		// An out-of-range position leaves obj null and the method returns a null view.
		if (position >= 0 && position < mItems.size()) {
			obj = mItems.get(position);
		}
		// Handle folders first - expand/collapse etc.
		if (obj instanceof GroupListItem) {
			GroupListItem item = (GroupListItem) obj;

			if (convertView != null
					&& convertView.getId() == R.id.browse_group) {
				v = convertView;
			} else {
				LayoutInflater layout = LayoutInflater
						.from(ctx);
				v = layout.inflate(R.layout.group_list_item, null);
			}

			Drawable bkDrawable = v.getBackground();
			if (bkDrawable != null)
				bkDrawable.setAlpha(220);

			TextView tView = (TextView)v.findViewById(R.id.group_title);
			tView.setText(item.getLabel());
			ImageView iView = (ImageView) v.findViewById(R.id.group_image);

			Enclosure enclosure = item.getImageEnclosure();

			final View imageLayout = v.findViewById(R.id.group_image_layout);

			if (enclosure != null) {
				// Asks the enclosure for a square image of Utils.getPixels(ctx, 30) on each side
				// before reading its bitmap.
				int pixels = Utils.getPixels(ctx, 30);
				enclosure.setImageSize(pixels, pixels);

				Bitmap bMap = enclosure.getBitmap();
				if (bMap != null) {
					imageLayout.setVisibility(View.VISIBLE);
					iView.setVisibility(View.VISIBLE);
					iView.setImageBitmap(bMap);
				} else {
					// The handler must exist before the listener is registered, because
					// onImageReady posts through it without a null check.
					if (mHandler == null)
						mHandler = new Handler();

					// The tag holds the item id so setThumbnail can tell whether this ImageView
					// has since been recycled for another row.
					iView.setTag(item.getId());
					enclosure.setImageReadyListener(this, iView);
					// Hidden until the bitmap arrives; setThumbnail makes this parent layout
					// visible again.
					imageLayout.setVisibility(View.GONE);
				}
			} else{
				if (item.getIconResourceId() != 0){
					iView.setImageResource(item.getIconResourceId());
					imageLayout.setVisibility(View.VISIBLE);
				}
				else if (supportsFolderExpansion()) {
					iView.setImageResource(item.Expanded ? R.drawable.group_expanded
							: R.drawable.group_collapsed);
					imageLayout.setVisibility(View.VISIBLE);
				}
				else
					imageLayout.setVisibility(View.GONE);
			}
		} else if (obj instanceof AdvertisingCache.AdvertisingItem) {
			AdView view = null;
			// Recycled views are reused only if they are already AdView instances; each one is
			// rebound to the current ad.
			if (convertView != null && convertView instanceof AdView) {
				view = (AdView) convertView;
			} else {
				view = new AdView(ctx);
			}
			view.setAdPlacement(0);
			view.createAdView((AdvertisingCache.AdvertisingItem) obj, "");
			v = view;

		} else if (obj instanceof ListActionItem) {
			ListActionItem item = (ListActionItem) obj;

			if (convertView != null
					&& convertView.getId() == R.id.action_item) {
				v = convertView;
			} else {
				LayoutInflater layout = LayoutInflater
						.from(ctx);
				v = layout.inflate(R.layout.action_item, null);
			}

			ImageView iView = (ImageView) v.findViewById(R.id.icon);			
			iView.setImageResource(item.IconId);

			TextView tView = (TextView) v.findViewById(R.id.label);
			tView.setText(item.Label);
		}
		return v;
	}

	/**
	 * Returns the position that was handled, or -1 when a sub-activity was started instead of
	 * expanding.
	 */
	public int ToggleGroupItem(int position) {
		// The remap uses the old mItemOffset, so it has to run before the offset is reset below.
		if (mItemOffset > 0 && position > mItemOffset) {
			position = position - getItemsCount();
		}
		// Dropping the nested adapter first means a collapse, or a bookmark that is not found,
		// leaves only group rows.
		mItemsAdapter = null;
		mItemOffset = 0;
		mCurrentBookmark = null;
		Object obj = null;
		// Expand the item at the given position, or collapse it if it is
		// already the current item.
		if (mCurrentItem != position) {
			if (mCurrentItem != -1) {
				obj = mItems.get(mCurrentItem);
				if (obj instanceof GroupListItem) {
					GroupListItem item = (GroupListItem) obj;
					item.Expanded = false;
				}
			}
			mCurrentItem = -1;

			if (position < mItems.size()) {
				obj = mItems.get(position);
			} else
				Diagnostics.e(TAG,
						"position < mItems.size() FAILED");

			if (obj instanceof GroupListItem) {
				GroupListItem item = (GroupListItem) obj;
				// Get the associated bookmark for this content
				Bookmark bm = GroupDataCache.getInstance().getBookmarkById(
						item.getId());
				if (bm != null) {
					// Does this bookmark have the feeds attached?
					if (bm.feedsExist()) {
						mCurrentBookmark = bm;
						mCurrentItem = position;
						item.Expanded = true;
						setItemAdapter(item.getId(), 0, true);
						notifyDataSetChanged();
					} else if (bm.getContent().length() > 0) {
						// Launch a sub activity to show the content
						Context context = Configuration.getActivityContext();
						Intent intent = new Intent(context,
								ContentSubActivity.class);
						intent.putExtra("BOOKMARKID", bm.Id);
						intent.putExtra("NAVIGATOR", bm.navigator_layout());
						context.startActivity(intent);
						position = -1;
					} else {
						mCurrentBookmark = bm;
						mCurrentItem = position;
						item.Expanded = true;
						// Otherwise the group still expands, and the nested adapter gets a message
						// resource chosen by the bookmark kind.
						int resId = R.string.no_stories_available;
						if (bm.isPhoto())
							resId = R.string.no_photos_available;
						else if (bm.isSchedule())
							resId = R.string.no_schedules_available;
						else if (bm.isSoccerTeams())
							resId = R.string.no_standings_available;
						else if (bm.isSoccerScore())
							resId = R.string.no_scores_available;
						setItemAdapter(item.getId(), resId, true);
						notifyDataSetChanged();
					}
				}
			}
		} else {
			// Toggling the expanded group again collapses it, so mCurrentItem returns to -1.
			if (mCurrentItem != -1) {
				obj = mItems.get(mCurrentItem);
				if (obj instanceof GroupListItem) {
					GroupListItem item = (GroupListItem) obj;
					item.Expanded = false;
				}
			}
			mCurrentItem = -1;
			notifyDataSetChanged();
		}
		notifyDataSetChanged();
		return position;
	}

	/**
	 * The folder ad takes precedence and goes to index 0 of mItems; otherwise the nested adapter
	 * inserts its own ads.
	 */
	public void insertAds() {
		Diagnostics.i(TAG, "insertAds");
		
		if (mNeedFolderAd) {
			if (mHandler == null)
				mHandler = new Handler();
			AdvertisingCache.AdvertisingItem item = AdvertisingCache
					.getInstance().getNextAd(mContentId, 0);
			item.setAdPosition("body"); // mark as a body ad
			mItems.add(0, item);
			notifyDataSetChanged();
			mNeedFolderAd = false;
		} else if (mItemsAdapter != null) {
			mItemsAdapter.insertAds();
			notifyDataSetChanged();
		}
	}

	public boolean refreshItemAdapter() {
		return setItemAdapter(getItemsBookmark(), 0, false);
	}

	/**
	 * The same bookmark id refreshes the existing adapter in place; any other id builds a new one
	 * from mCurrentBookmark, so that field must be set first.
	 */
	private boolean setItemAdapter(String id, int resId, boolean bInsertAds) {
		boolean bContent = true;
		boolean bRefreshData = false;
		if (mItemsAdapter != null
				&& mItemsAdapter.getBookmarkId().equals(id)) {
			bRefreshData = true;
		} else {
			mItemsAdapter = null;
			mItemsAdapter = BaseItemsAdapter.createItemsAdapter(this,
					mCurrentBookmark);
		}
		if (mItemsAdapter != null) {
			mItemsAdapter.updateAvailableItems(bRefreshData, bInsertAds);
		}
		// E.g. mCurrentItem 2 with 5 children gives an offset of 7; with no expanded group it is
		// just the child count.
		mItemOffset = mCurrentItem == -1 ? getItemsCount() : mCurrentItem
				+ getItemsCount();
		// The stale check only runs when a new adapter was created, not on an in-place refresh.
		if (!bRefreshData)
			onCheckStaleData();
		
		return bContent;
	}

	/**
	 * Call after the nested adapter's item count changes so the flat position ranges match it
	 * again.
	 */
	public void refreshAdapterOffsets() {
		mItemOffset = mCurrentItem == -1 ? getItemsCount() : mCurrentItem
				+ getItemsCount();
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public int getCount() {
		return mItems.size() + getItemsCount();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Group rows are always enabled; child rows defer to the nested adapter using the same
	 * position mapping as getItem.
	 */
	@Override
	public boolean isEnabled(int position) {
		if (mItemsAdapter != null) {
			if (mCurrentItem == -1) {
				return mItemsAdapter.isEnabled(position);
			} else if (position <= mCurrentItem) {
				return true;
			} else if (position <= mItemOffset) {
				return mItemsAdapter.isEnabled(position - mCurrentItem - 1);
			}
		} else{
			Object obj = getItem(position);
			if (obj instanceof AdvertisingCache.AdvertisingItem) {
				// our own ads are only enabled when they have a click link
				AdvertisingCache.AdvertisingItem item = (AdvertisingCache.AdvertisingItem)obj;
				// The adapter's own ads are clickable only when they carry a click URL; other ads
				// are always enabled.
				if (item.isMppAd()){
					return item.AdImageClickUrl.length() > 0;
				}
				else
					return true;
			}
		}
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		// The extra view type is for the group rows shown around the expanded children, which use
		// the last type index.
		return mItemsAdapter != null ? (mCurrentItem == -1 ? mItemsAdapter
				.getViewTypeCount() : mItemsAdapter.getViewTypeCount() + 1) : 1;
	}

	/**
	 * Group rows return the nested adapter's type count as their type, which is the extra index
	 * added by getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		if (mItemsAdapter != null) {
			if (mCurrentItem == -1) {
				return mItemsAdapter.getItemViewType(position);
			} else if (position <= mItemOffset && position > mCurrentItem) {
				return mItemsAdapter.getItemViewType(position - mCurrentItem
						- 1);
			}
			return mItemsAdapter.getViewTypeCount();
		}
		return TYPE_GROUP;
	}

	/**
	 * Uses the same three ranges as getView: group rows up to mCurrentItem, children up to
	 * mItemOffset, then the remaining groups shifted back by the child count.
	 */
	@Override
	public Object getItem(int position) {
		if (mItemsAdapter != null) {
			if (mCurrentItem == -1) {
				return mItemsAdapter.getItem(position);
			} else if (position <= mCurrentItem) {
				return mItems.get(position);
			} else if (position <= mItemOffset) {
				return mItemsAdapter.getItem(position - mCurrentItem - 1);
			}
			else if (mItemOffset > 0 && position > mItemOffset) {
				position = position - getItemsCount();
			}
		}
		return mItems.get(position);
	}

	/**
	 * With no group expanded the nested adapter draws every row; otherwise group rows and the rows
	 * after the children go through getItemView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mItemsAdapter != null) {
			if (mCurrentItem == -1) {
				return mItemsAdapter.getView(position, convertView, parent);
			} else if (position <= mCurrentItem) {
				return getItemView(position, convertView, parent);
			} else if (position <= mItemOffset) {
				return mItemsAdapter.getView(position - mCurrentItem - 1,
						convertView, parent);
			}
		}
		return getItemView(position, convertView, parent);
	}

	/**
	 * mHandler was created in getItemView before this listener was registered.
	 */
	public void onImageReady(Enclosure item) {
		// We could be on a background thread here. Make sure we're on the main
		// thread
		// when we update our UI
		mHandler.post(new setThumbnail(item));
	}

	/**
	 * Errors are ignored, so the image layout stays hidden for that row.
	 */
	public void onImageError(Enclosure item, int errorcode) {
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Invalidation, not just a change notice, makes the list rebind every row once playback
		// ends.
		notifyDataSetInvalidated(); // cause a rebind
	}

	/**
	 * Runs on the handler's thread and updates an ImageView only if its tag still matches the
	 * enclosure's item id, so a recycled view never shows another row's thumbnail.
	 */
	class setThumbnail implements Runnable {
		Enclosure mEnclosure = null;

		setThumbnail(Enclosure item) {
			mEnclosure = item;
		}

		public void run() {
			if (mEnclosure != null) {
				ImageView iView = (ImageView) mEnclosure.getView();
				if (iView != null
						&& ((String) iView.getTag()).equals(mEnclosure
								.getItemId())) {
					Bitmap thumbnail = mEnclosure.getBitmap();
					if (thumbnail != null) {
						View parent = (View) iView.getParent();
						parent.setVisibility(View.VISIBLE);
						iView.setImageBitmap(thumbnail);
					}
				}
			}
		}
	}
}
