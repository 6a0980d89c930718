/*
 * Backs a list view with the rows of one bookmark. updateAvailableItems copies the bookmark's
 * cached items into mItems, filtered to one feed when a feed id was given. insertDateSeparators
 * and insertAds then splice extra rows into that same list, so they must run after each refill.
 * getItemViewType and getView choose a renderer for each row kind, handing most content rows to
 * static getView helpers of the per-kind adapters, while the static createItemsAdapter factories
 * pick which adapter class serves a bookmark. Image-ready and change events reach the views only
 * through mHandler, which stays null until initHandler is called.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.BrowseActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AdvertisingCache.AdvertisingItem;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Listens for enclosure images so a row's thumbnail can be filled once it loads, and for media
 * playback completion so rows are rebuilt when audio ends.
 */
public class BaseItemsAdapter extends android.widget.BaseAdapter implements Enclosure.ImageReadyListener, OnCompletionListener {
	protected static final String TAG = "BaseItemsAdapter";
	protected static final String NODATA = "NODATA";
	protected static final String CONNECTIONERROR = "CONNECTIONERROR";

	protected static final String BR = "<br/>";

	/**
	 * View type ids from getItemViewType. Of these, only the soccer score, photo, audio, store and
	 * headline ids are ever returned there; every other row gets 0.
	 */
	public final static int SPORT_SCORE_VIEW = 21;
	public final static int SPORT_SCHEDULE_VIEW = 22;
	public final static int SPORT_STANDINGS_VIEW = 23;
	public final static int SPORT_STATS_VIEW = 24;
	public final static int SPORT_ROSTER_VIEW = 25;
	public final static int SPORT_DEPTHCHART_VIEW = 26;
	
	public final static int HEALINES1_VIEW = 101;
	public final static int HEALINES2_VIEW = 102;
	public final static int HEALINES3_VIEW = 103;
	public final static int HEALINES4_VIEW = 104;
	public final static int HEALINES5_VIEW = 105;
	public final static int HEALINES6_VIEW = 106;
	public final static int HEALINES7_VIEW = 107;
	public final static int HEALINES8_VIEW = 108;

	public final static int MARKET_VIEW = 11;
	public final static int PHOTO_VIEW = 12;
	public final static int AUDIO_VIEW = 13;

	public final static int STORE_VIEW = 14;

	/**
	 * Ids carried by ListActionItem rows. onItemClicked acts on the edit-favourites and add-feed
	 * ids. getView draws the add-item id with an icon layout and any other id as a plain centred
	 * text row.
	 */
	public final static String ACTION_ADD_FEED = "ActionAddFeed";
	public final static String ACTION_ADD_ITEM = "ActionAddItem";
	public final static String ACTION_EDIT_FAVS = "ActionEditFavs";
	public final static String ACTION_NO_DATA = "ActionNoData";

	/**
	 * Ads kept from the previous list during a refresh, so insertAds can reuse them before asking
	 * AdvertisingCache for new ones.
	 */
	protected final List<AdvertisingItem> mAds = new ArrayList<AdvertisingItem>();
	/**
	 * Displayed rows in order. BaseItem, AdvertisingItem, ListActionItem and GroupSeparator
	 * objects are mixed here, so every consumer checks the type with instanceof.
	 */
	protected final ArrayList<Object> mItems = new ArrayList<Object>();
	
	/**
	 * Stays null until initHandler runs. While it is null, image-ready and change events are
	 * dropped.
	 */
	protected Handler mHandler = null;
	
	protected String mBookmarkId = "";
	/**
	 * Non-empty only when the constructor was given a feed id; updateAvailableItems then keeps
	 * only that feed's items.
	 */
	protected String mLimitFeedId = "";
	protected String mBookmarkLabel = "";
	/**
	 * Looked up once in the constructor and may be null. In that case the list gets no cached
	 * items and no placeholder row.
	 */
	protected BookmarkItem mItemsCache = null;
	
	protected boolean mDisplayCatImg = false;
	protected boolean mShowHeadlineAge = true;
	/**
	 * Set when a feed id is given or applyCustomSort runs, and cleared by every
	 * updateAvailableItems call.
	 */
	private boolean mCustomSortDefined = false;
	
	protected int mInitialDisplayIndex = 0;
	/**
	 * Counts rows that insertDateSeparators and insertAds placed ahead of the first content rows.
	 * mContentItemCount counts only the cached items copied in.
	 */
	protected int mFirstContentItemIndex = 0;
	protected int mContentItemCount = 0;

	protected int mNoItemsStringId = 0;
	/**
	 * Construction time in epoch milliseconds; it is not refreshed afterwards.
	 */
	protected long mNow = 0;
	
	BaseAdapter mParentAdapter = null;
	
	/**
	 * Headline layout number, taken from the bookmark or else the app setting. It picks the view
	 * type in getItemViewType and the renderer in createNewsItemViewer.
	 */
	private int NewsItemViewer = 0;
	
	/**
	 * Runs on mHandler's thread to apply a loaded bitmap. It first checks that the view's tag
	 * still equals the item id, because a recycled row view may now show another item; on a
	 * mismatch the image is skipped.
	 */
	class setThumbnail implements Runnable {
		Enclosure mEnclosure = null;

		setThumbnail( Enclosure item) {
			mEnclosure = item;
		}
		@Override
		public void run() {
			if ( mEnclosure != null ) {
				View view = mEnclosure.getView();
				if ( view != null ) {
					// verify that tag hasn't changed since view creation
					String tag = (String)view.getTag();
					if ( tag.equals(mEnclosure.getItemId())) {
						Bitmap bitmap = mEnclosure.getBitmap();
						if ( bitmap != null ) {
							onImageReady(view, bitmap);
						}
					}
				}
			}
		}
	}
	
	/**
	 * A feed id passed as bookmarkId is kept in mLimitFeedId and replaced by the feed's parent
	 * bookmark id, so the adapter shows the parent's cache filtered to that feed. The layout falls
	 * back to the app-wide setting when the bookmark gives 0. With noItemsStringId 0, the empty
	 * message is no_saved_items for GSAVED and no_stories for any other bookmark.
	 */
	public BaseItemsAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		// If given a feed id, display the bookmark of that feed and
		// enable filtering by feedid=bookmarkId
		if ( bookmarkId != null && GroupDataCache.getInstance().getFeedById(bookmarkId) != null ) {
			mLimitFeedId = bookmarkId;
			Feed feed = GroupDataCache.getInstance().getFeedById(bookmarkId);
			if ( feed != null ) {
				bookmarkId = feed.BookmarkId;
				mCustomSortDefined = true;
			}
		}
		mBookmarkId = bookmarkId;
		mParentAdapter = parent;
		mDisplayCatImg = Configuration.categoryImagesEnabled();
		mShowHeadlineAge = Configuration.show_timestamp_headlines(bookmarkId);
		mNoItemsStringId = noItemsStringId;
		mNow = new Date().getTime();
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		if ( bmark != null ) {
			if ( bmark.isAlert() ) {
			}
			NewsItemViewer = bmark.itemsviewer_layout();
			mBookmarkLabel = bmark.Label;
		}
		if ( NewsItemViewer == 0 ) {
			NewsItemViewer = AppSettings.getInstance().itemsviewer_layout();
		}
		if ( mNoItemsStringId == 0 ) {
			if ( bookmarkId != null && bookmarkId.equals("GSAVED") ) {
				mNoItemsStringId = R.string.no_saved_items;
			} else {
				mNoItemsStringId = R.string.no_stories;
			}
		}
		// Uses the resolved bookmark id, so a feed id reads its parent bookmark's cache.
		mItemsCache = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
	}
	
	public BookmarkItem getItemsCache() {
		return mItemsCache;
	}
	
	public Drawable getBackgroundDrawable(Context context) {
		return null;
	}
	
	public String getLabel() {
		return mItemsCache != null ? mItemsCache.Label : "";
	}
	
	/**
	 * The bucket accessors here report no buckets, returning 0 or null.
	 */
	public int getBucketCount() {
		return 0;
	}

	public int getBucketItemsCount(int bucketpos) {
		return 0;
	}
	
	public Object getBucketItem(int bucketpos, int index) {
		return null;
	}

	/**
	 * Binds the handler to the calling thread's looper, so call it from the thread that owns the
	 * views. Later calls keep the first handler.
	 */
	public void initHandler() {
		if ( mHandler == null ) {
			mHandler = new Handler();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		
	}
	
	public void onRestoreInstanceState(Bundle outState) {
		
	}
	
	/**
	 * CustomDataManager gets the first chance, and when it returns true nothing else is added.
	 * Otherwise a BaseItem picks a menu resource by kind, after a duplicate is resolved to its
	 * source item. Entries that do not apply are then removed. isShareable is read from the item
	 * passed in, not the resolved one.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo, Object item) {
		if ( CustomDataManager.getInstance().onCreateContextMenu(mBookmarkId, menu, v, menuInfo, item) ) {
			
		} else if ( item instanceof BaseItem ) {
			BaseItem nItem = (BaseItem)item;
			Activity activity = (Activity)v.getContext();
			MenuInflater inflater = activity.getMenuInflater();
			
			if ( nItem.isDupItem() ) {
				nItem = nItem.resolveDupItem();
			}
			// Market, stock, commodity and currency items are cast to RssItem to read their header
			// text.
			if ( nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency() ) {
				RssItem rssitem = (RssItem)nItem;
				if ( nItem.isCurrency() ) {
					inflater.inflate(R.menu.currency_context_menu, menu);	
					menu.setHeaderTitle(rssitem.getCurrencyDesc());
				} else if ( nItem.isCommodity() ) {
					inflater.inflate(R.menu.commodity_context_menu, menu);	
					menu.setHeaderTitle(rssitem.getCommodityDesc());
				} else if ( nItem.isStock() ) {
					inflater.inflate(R.menu.stock_context_menu, menu);	
					menu.setHeaderTitle(rssitem.getCompanyName());
				} else {
					inflater.inflate(R.menu.indicie_context_menu, menu);	
					menu.setHeaderTitle(rssitem.getCompanyName());
				}
				if ( !((BaseItem)item).isShareable() ) {
					menu.removeItem(R.id.share_stock);
				}
			} else if ( nItem.isPhoto() ) {
				inflater.inflate(R.menu.photos_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				if ( nItem.isSaved() ) {
					menu.removeItem(R.id.save_story);
				} else {
					menu.removeItem(R.id.remove_story);
				}
				if ( !((BaseItem)item).isShareable() ) {
					menu.removeItem(R.id.share_story);
				}
			} else if ( nItem.isAudio() ) {
				inflater.inflate(R.menu.audio_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				// Shows pause while this item's audio URL is playing and play otherwise.
				if (ContentUtils.isPlayingAudio(nItem.getAudioUrl())) {
					menu.removeItem(R.id.playaudio);
				} else {
					menu.removeItem(R.id.pauseaudio);
				}
				if ( nItem.isSaved() ) {
					menu.removeItem(R.id.save_story);
				} else {
					menu.removeItem(R.id.remove_story);
				}
				if ( !((BaseItem)item).isShareable() ) {
					menu.removeItem(R.id.share_story);
				}
			} else if (nItem.isStore()) {
				inflater.inflate(R.menu.store_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				if ( !((BaseItem)item).isShareable() ) {
					menu.removeItem(R.id.share_story);
				}

			} else if (nItem.isSportsContent()) {
				inflater.inflate(R.menu.match_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				if (nItem.isSaved()) {
					menu.removeItem(R.id.save_story);
				} else {
					menu.removeItem(R.id.remove_story);
				}
				if (!((BaseItem)item).isShareable()) {
					menu.removeItem(R.id.share_story);
				}

			} else {
				// The default headlines menu always loses the error-report entry. Play video stays
				// only for video items, and read or unread shows the opposite of the current
				// state.
				inflater.inflate(R.menu.headlines_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				menu.removeItem(R.id.report_error);
				if ( !nItem.isVideo() ) {
					menu.removeItem(R.id.playvideo);
				}
				if ( nItem.isStoryRead() ) {
					menu.removeItem(R.id.mark_item_read);
				} else {
					menu.removeItem(R.id.mark_item_unread);
				}
				// Items that cannot be saved lose both the save and remove entries.
				if ( nItem.isSavable() ) {
					if ( nItem.isSaved() ) {
						menu.removeItem(R.id.save_story);
					} else {
						menu.removeItem(R.id.remove_story);
					}
				} else {
					menu.removeItem(R.id.save_story);
					menu.removeItem(R.id.remove_story);
				}
				if ( !((BaseItem)item).isShareable() ) {
					menu.removeItem(R.id.share_story);
				}
 			}
		} 
	}
	
	/**
	 * Always reports the click as handled, even for row types it ignores. Photos open the full
	 * image viewer and other BaseItems open the detail screen. Ads open through ContentUtils.
	 * Action rows open the browse screen for edit-favourites, or a generic dialog set up to add a
	 * feed under the row's ParentId.
	 */
	public boolean onItemClicked(Object item) {
		Context context = Configuration.getActivityContext();
		
		if ( item instanceof BaseItem ) {
			if (((BaseItem)item).isPhoto()) {
				ContentUtils.viewFullImages(context, item, this);
			} else {
				ContentUtils.viewItemDetail(context, item, this);
			}
		} else if ( item instanceof AdvertisingItem ) {
			AdvertisingItem adItem = (AdvertisingItem)item;
			ContentUtils.showAd(context, adItem);
			
		} else if ( item instanceof ListActionItem ) {
			ListActionItem lItem = (ListActionItem)item;
			if ( lItem.Id.equals(ACTION_EDIT_FAVS) ) {
				Intent intent = new Intent(context, BrowseActivity.class);
				context.startActivity(intent);	
			} else if ( lItem.Id.equals(ACTION_ADD_FEED) ) {
				Intent intent = new Intent(context, GenericDialog.class);
				intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.AddAtomFeed");
				intent.putExtra("LAYOUT_ID", R.layout.add_feed);
				intent.putExtra("BOOKMARKID", lItem.ParentId);
				context.startActivity(intent);	
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true only for a handled menu id; play video returns false when the item has no video
	 * URL. Share, save and remove cast argItem to BaseItem, matching the menus onCreateContextMenu
	 * builds for BaseItem rows. Save and remove both go to the same SaveStory call, along with the
	 * bookmark id.
	 */
	public boolean onMenuItemSelected(MenuItem item, Object argItem) {
		boolean result = false;
		Context context = Configuration.getActivityContext();
		
		if ( item.getItemId() == R.id.view_details || item.getItemId() == R.id.readitem ) {
			result = onItemClicked(argItem);	
		} else if (item.getItemId() == R.id.share_stock || item.getItemId() == R.id.share_story ) {
			Utils.ShareStory(context, (BaseItem)argItem);
			result = true;
		} else if (item.getItemId() == R.id.save_story || item.getItemId() == R.id.remove_story ) {
			ContentUtils.SaveStory(context, (BaseItem)argItem, mBookmarkId);
			result = true;
		} else if ( item.getItemId() == R.id.playvideo ) {
			String url = ((BaseItem)argItem).getVideoUrl();
			if ( url != null ) {
				((BaseItem)argItem).reportFullStoryView();
				// YouTube items open in the browser; other items go to the video player with the
				// URL.
				if ( ((BaseItem)argItem).isYouTube() ) {
					ContentUtils.openInBrowser(context, (BaseItem)argItem);
				} else {
					ContentUtils.playVideo(context, (BaseItem)argItem, url);
				}
				result = true;
			}
		} 
		
		return result;
	}
	
	public boolean isCustomAdapter() {
		return false;
	}
	
	public boolean providesContainerSettings() {
		return false;
	}

	public void configureContainer(ViewGroup parent) {
		
	}
	
	public String getBookmarkId() {
		return mBookmarkId;
	}
	
	public boolean usesCustomSort() {
		return mCustomSortDefined;
	}
	
	/**
	 * Sorts the whole mixed list, separators and ads included, so the comparator must accept every
	 * row type. The next updateAvailableItems call discards this order and clears the flag.
	 */
	public void applyCustomSort(Comparator<Object> comparator) {
		Collections.sort(mItems, comparator);
		mCustomSortDefined = true;
	}
	
	/**
	 * Joins the ids of BaseItem rows in display order and skips other rows. For rows a, b, an ad,
	 * then c, the result is a,b,c.
	 */
	public String getItemsOrder() {
		StringBuilder sbOrder = new StringBuilder();
		
		for (Object item : mItems) {
			if ( item instanceof BaseItem ) {
				if (sbOrder.length() > 0) {
					sbOrder.append(",");
				}
				sbOrder.append(((BaseItem)item).getId());
			}
		}
		
		return sbOrder.toString();
	}
	
	public int getInitialDisplayIndex() {
		return mInitialDisplayIndex;
	}
	
	public int getContentItemCount() {
		return mContentItemCount;
	}
	
	public boolean getDisplayCatImages() {
		return mDisplayCatImg;
	}
	
	/**
	 * Rebuilds mItems from the cache and resets the sort flag and both counters; the GMORE
	 * bookmark is left untouched. When bRefreshData is true, ads already in the list are kept in
	 * mAds for insertAds; otherwise mAds is emptied. Null cache entries are skipped. An empty
	 * result lets onEmptyBookmarkItem add a placeholder row.
	 */
	public void updateAvailableItems( boolean bRefreshData, boolean bInsertAds ) {
		if ( mBookmarkId.equals("GMORE") ) {
			// There are no items to be specified for "More..." bookmark
		} else {
			mAds.clear();
			if ( bRefreshData ) {
				for( Object item : mItems ) {
					if ( item instanceof AdvertisingItem ) {
						mAds.add((AdvertisingItem)item);
					}
				}
			}
			mCustomSortDefined = false;
			mFirstContentItemIndex = 0;
			mContentItemCount = 0;
			mItems.clear();
			if ( Diagnostics.getInstance().isEnabled( 4 ) ) {
				Diagnostics.d(TAG, "update Available items:" + mBookmarkId + " " + mBookmarkLabel);
			}
			if ( mItemsCache != null ) {
				if ( mLimitFeedId.length() > 0 ) {
					for(BaseItem s : mItemsCache.getItems()) {
						if (s != null && s.getFeedId().equals(mLimitFeedId)) {
							mItems.add(s);
						}
					}
				} else {
					for(BaseItem s : mItemsCache.getItems()) {
						if ( s != null ) {
							mItems.add(s);
						}
					}
				}
			} 
			// Taken before any separator, ad or placeholder row is added.
			mContentItemCount = mItems.size();
			if ( Diagnostics.getInstance().isEnabled( 4 ) ) {
				Diagnostics.d(TAG, "update Available items:" + mItems.size());
			}
			if ( mItems.size() == 0 ) {
				onEmptyBookmarkItem();
			}
		}
	}
	
	public boolean usesListItemDivider() {
		return true;
	}

	/**
	 * Inserts a labelled separator before each item whose day differs from the previous item's
	 * day. This gives one separator per day only when items are grouped by day. After an insert,
	 * the item shifts to i+1, and the next turn sees it again; it now matches curDate, so the loop
	 * moves on.
	 */
	public void insertDateSeparators() {
		Context context = Configuration.getApplicationContext();
		if ( Configuration.articleDateGroupsEnabled(mBookmarkId) ) {
			// Starting from Utils.MaximumDate means the first dated item is compared against that
			// value rather than against another item.
			Date curDate = Utils.MaximumDate;
			
			for( int i=0; i<mItems.size(); i++) {
				Object item = mItems.get(i);
				if ( item instanceof BaseItem ) {
					BaseItem sItem = (BaseItem)item;
					Date dt = new Date(sItem.getTimestampLong());
					if ( !Utils.isSameDay(curDate, dt) ) {
						String label;
						if ( Utils.isToday(dt) ) {
							label = context.getString(R.string.today);
						} else {
							label = Utils.formatDateSeparator(context, dt);
						}
						// A separator at index 0 or 1 sits ahead of the first content rows. For
						// example, one inserted at index 0 raises mFirstContentItemIndex from 0 to
						// 1.
						if ( i < 2 ) {
							mFirstContentItemIndex += 1;
						}
						mItems.add(i, new GroupSeparator(label));
						curDate = dt;
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing in airplane mode or when article ads are off. If no ad sits at the first slot,
	 * up to ads_articles_show_max ads are placed: the first at that slot, then one after every
	 * ads_articles_show_every further articles. Ads kept in mAds are used before AdvertisingCache
	 * is asked. If an ad is already at the slot, the existing ads are counted and expired ones
	 * reset instead.
	 */
	public void insertAds() {
		if ( Diagnostics.getInstance().isEnabled( 4 ) ) {
			Diagnostics.i(TAG, "insertAds " + mBookmarkId);
		}
		
		if ( Configuration.AirplaneMode ) {
			// No embedded Ads when in Airplane Mode
			return;
		}
		
		AppSettings settings = AppSettings.getInstance();
		
		if ( settings.ads_articles_show() ) {
			int i=0;
			int offset = 0;

			// Find the index of the first article that should have an ad
			int skip_count = settings.ads_articles_show_offset() - 1;
			Object item = null;
			while( skip_count >= 0 && i<mItems.size() ) {
				item = mItems.get(i++);
				// Breaking before offset++ leaves offset on the existing ad, which sends control
				// to the else branch below.
				if ( item instanceof AdvertisingItem ) {
					break;
				} else if ( item instanceof BaseItem ) {
					skip_count--;
				}
				if (!(item instanceof ListActionItem)) {
					offset++;
				}
			}

			int show_count = settings.ads_articles_show_max();
			int total_ads = 0;
			if ( mItems.size() > offset && !(mItems.get(offset) instanceof AdvertisingItem) ) {
				for( i=offset; total_ads < show_count && i<mItems.size(); ) {
					AdvertisingItem adItem = null;
					
					if ( mAds.size() > 0 ) {
						adItem = mAds.remove(0);
						// An expired reused ad is reset for this bookmark before it is inserted
						// again.
						if ( adItem != null && adItem.isExpired() ) {
							adItem.reset(mBookmarkId);
						}
					} 
					if ( adItem == null ) {
						adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId, 0);
						adItem.setAdPosition("body");
					}
					
					// An ad at index 0 sits above all content, so it counts toward
					// mFirstContentItemIndex.
					if ( i == 0 ) {
						mFirstContentItemIndex += 1;
					}
					
					mItems.add(i++, adItem);
					
					total_ads++;
					
					// Add another ad every 'show_every' articles
					int skip_every = settings.ads_articles_show_every();
					while( skip_every > 0 && i < mItems.size() ) {
						item = mItems.get(i);
						if ( item instanceof BaseItem ) {
							skip_every--;
						}
						i++;
					}
				}
				
				// Kept ads left over after placement are dropped.
				mAds.clear();
			} else {
				for(Object o : mItems ) {
					if ( o instanceof AdvertisingItem ) {
						AdvertisingItem adItem = (AdvertisingItem)o;
						total_ads++;
						if ( adItem.isExpired() ) {
							adItem.reset(mBookmarkId);
						}
					}
				}
			}
			
			// Covers lists too short to reach the first slot. With offset 3 and only two articles,
			// offset ends at 2, which equals the list size, so no ad is placed and one is appended
			// at the end.
			if ( show_count > 0 && total_ads == 0 ) {
				AdvertisingItem adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId, 0);
				adItem.setAdPosition("body");
				mItems.add(adItem);
			}
		}
	}
	
	public void clear() {
		mItems.clear();
	}

	/**
	 * Adjusts neither mFirstContentItemIndex nor mContentItemCount.
	 */
	public void insertItem(int location, Object item) {
		mItems.add(location, item);
	}
	
	public boolean containsItem(Object item) {
		return mItems.contains(item);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing. getView, isEnabled and
		// getItemViewType treat null as a non-content row.
		return position >=0 && position < mItems.size() ? mItems.get(position) : null;
	}

	/**
	 * An item not in the list also yields 0, the same as the first row.
	 */
	public int getItemPosition(Object item) {
		int position = 0;
		if (mItems.contains(item)) {
			position = mItems.indexOf(item);
		}
		return position;
	}
	
	/**
	 * Returns the position within the bookmark cache, so separators and ads are not counted; it is
	 * 0 when there is no cache.
	 */
	public int getItemAdapterPosition(Object item) {
		int position = 0;
		if ( mItemsCache != null ) {
			position = mItemsCache.getItemPosition(item);
		}
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever rows are inserted.
		return position;
	}

	/**
	 * Photo, audio, store and soccer score items get fixed types. Other BaseItems map layout
	 * numbers 1 to 8 to the headline types. Ads, separators, action rows and any other layout
	 * number all share type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		
		if (item instanceof BaseItem) {
			BaseItem nItem = (BaseItem) item;
			if (nItem.isPhoto()) {
				return PHOTO_VIEW;
			} else if (nItem.isAudio()) {
				return AUDIO_VIEW;
			} else if (nItem.isStore()) {
				return STORE_VIEW;
			}  else if (nItem.isSoccerScore()) {
				return SPORT_SCORE_VIEW;
			} else {
				switch ( NewsItemViewer ) {
				case 1:
					return HEALINES1_VIEW;
				case 2:
					return HEALINES2_VIEW;
				case 3:
					return HEALINES3_VIEW;
				case 4:
					return HEALINES4_VIEW;
				case 5:
					return HEALINES5_VIEW;
				case 6:
					return HEALINES6_VIEW;
				case 7:
					return HEALINES7_VIEW;
				case 8:
					return HEALINES8_VIEW;
				default:
					break;
				}
			}
		}
		
		return 0;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returns false so that isEnabled decides for each row.
		return false;
	}

	/**
	 * Content items are always enabled. An ad with isMppAd true is enabled only when
	 * AdImageClickUrl is non-empty; other ads are enabled. Separators, action rows and null
	 * positions are disabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		boolean enabled = false;
		Object item = getItem(position);
		if ( item instanceof BaseItem ) {
			enabled = true;
		} else if ( item instanceof AdvertisingItem ) {
			AdvertisingItem adItem = (AdvertisingItem)item;
			if ( adItem.isMppAd() ) {
				enabled = adItem.AdImageClickUrl.length() > 0;
			} else {
				enabled = true;
			}
		}
		
		return enabled;
	}

	/**
	 * Each row kind reuses convertView only when it matches: by layout id, by being a TextView, or
	 * by being an AdView. BaseItems try the special renderers in a fixed order, where the first
	 * match wins, and fall back to the NewsItemViewer layout when none applies. A null item is
	 * logged and yields a null view.
	 */
	@Override
	public android.view.View getView(int position, View convertView, ViewGroup parent) {
		View newView = null;
		Context context = parent.getContext();
		Object item = getItem(position);
		if ( item == null ) {
			Diagnostics.e(TAG, "item at position[" + position + "] is NULL");
		}
		
		if ( item instanceof BaseItem ) {
			BaseItem nItem = (BaseItem)item;

			if (nItem.isPhoto()) {
				newView = PhotosListAdapter.getView(context, item, this, convertView, position);
			} else if ( nItem.isAudio() ) {
				newView = AudioListAdapter.getView(context, item, this, convertView, position);
			} else if ( nItem.isStore() ) {
				newView = StoreListAdapter.getView(context, item, this, convertView, position);
			}  else if (nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency()) {
				newView = MarketListAdapter.getView(context, item, this, convertView, position);
			} else if ( nItem.isSoccerScore() ) {
				newView = SoccerScoresAdapter.getView(context, item, this, convertView, position);
			} else if ( nItem.isFootballGame() ) {
				newView = FootballScoresAdapter.getView(context, item, this, convertView, position);
			} else if ( nItem.isFootballSchedule() ) {
				newView = FootballScheduleAdapter.getView(context, item, this, convertView, position);
			}  else if ( nItem.isBasketballGame() ) {
				newView = BasketballScoresAdapter.getView(context, item, this, convertView, position);
			} else if ( nItem.isBasketballSchedule() ) {
				newView = BasketballScheduleAdapter.getView(context, item, this, convertView, position);
			} else if ( nItem.isHockeyGame() ) {
				newView = HockeyScoresAdapter.getView(context, item, this, convertView, position);
			}  else if ( nItem.isHockeySchedule() ) {
				newView = HockeyScheduleAdapter.getView(context, item, this, convertView, position);
			} else if ( nItem.isSchedule() ) {
				newView = NewsItems1Adapter.getView(context, nItem, this, position, convertView, parent);
			} else if (nItem.isTwitter()) {
				newView = NewsItems7Adapter.getView(context, nItem, this, position, convertView, parent);
			} else if (nItem.isCustom()) {
				// A null view from the custom data manager falls through to the standard headline
				// viewer below.
				newView = CustomDataManager.getInstance().getView(nItem.getAttributes(), context, nItem, position, convertView, parent);
			}  
			if ( newView == null ) {
				newView = createNewsItemViewer(context, nItem, position, convertView, parent);
			}
		} else if ( item instanceof ListActionItem ) {
			ListActionItem aItem = (ListActionItem)item;
			if ( aItem.Id.equals(ACTION_ADD_ITEM) ) {
				// A recycled view is reused only when its id shows the same layout, since the
				// other row kinds build different view trees.
				if ( convertView != null && convertView.getId() == R.id.action_item ) {
					newView = convertView;
				} else {
					LayoutInflater layout = LayoutInflater.from(context);
					newView = layout.inflate(R.layout.action_item, null);
				}
				if ( aItem.IconId != -1 ) {
					ImageView iView = (ImageView)newView.findViewById(R.id.icon);
					iView.setImageResource(aItem.IconId);
				}
				TextView tView = (TextView)newView.findViewById(R.id.label);
				tView.setText(aItem.Label);
			} else {
				if ( convertView != null && convertView instanceof TextView ) {
					newView = convertView;
				} else {
					newView = new TextView(context);
					((TextView)newView).setTextSize(20);
					((TextView)newView).setHeight(Utils.getPixels(context, 58));
					((TextView)newView).setGravity(Gravity.CENTER);
					int color = context.getResources().getColor(R.color.color_window_text);
					((TextView)newView).setTextColor(color);
				}
				((TextView)newView).setText(aItem.Label);
			}
		} else if ( item instanceof AdvertisingItem ) {
			AdvertisingItem adItem = (AdvertisingItem)item;
			AdView adView;
			if ( convertView != null && convertView instanceof AdView ) {
				adView = (AdView)convertView;
			} else {
				adView = new AdView(context);
			}
			// Ads that are neither isMppAd nor isXadAd are reset with a null bookmark id each time
			// their row is drawn.
			if ( !adItem.isMppAd() && !adItem.isXadAd() ) {
				adItem.reset(null);
			}
			adView.setAdPlacement(0);
			adView.createAdView(adItem, "");
			newView = adView;
		} else if ( item instanceof GroupSeparator ) {
			GroupSeparator sItem = (GroupSeparator)item;
			if ( convertView != null && convertView.getId() == R.id.group_separator ) {
				newView = convertView;
			} else {
				LayoutInflater layout = LayoutInflater.from(context);
				newView = layout.inflate(R.layout.group_separator, null);
			}
			TextView tv = (TextView)newView.findViewById(R.id.group_label);
			tv.setText(sItem.Label);
		}
		
		return newView;
	}
	
	/**
	 * Adds one placeholder row when the cache exists, isStale() is true, and it is not GSAVED.
	 * Feed bookmarks get an add-feed action, and market or stock bookmarks an add-stocks action.
	 * Others get a loading row whose icon id -1 means no icon. The bookmark is looked up by
	 * mBookmarkId, which is the parent bookmark when filtering by feed.
	 */
	public void onEmptyBookmarkItem() {
		if ( mItemsCache != null && mItemsCache.isStale() ) {
			if ( mItemsCache.Id.equals("GSAVED") == false ) {
				Context context = Configuration.getApplicationContext();
				Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
				if ( bookmark.isFeed() ) {
					mItems.add(new ListActionItem(mBookmarkId, BaseItemsAdapter.ACTION_ADD_FEED, context.getResources().getString(R.string.feed_add_header), R.drawable.add_action_item));
				} else if ( bookmark.isMarket() || bookmark.isStock() ) {
					mItems.add(new ListActionItem(mBookmarkId, BaseItemsAdapter.ACTION_ADD_ITEM, context.getResources().getString(R.string.addstocks), R.drawable.add_action_item));
				} else {
					String label = context.getResources().getString(R.string.loading_headlines);
					ListActionItem actionNoData = new ListActionItem(mBookmarkId, BaseItemsAdapter.ACTION_NO_DATA, label, -1);
					mItems.add(actionNoData);
				}
			}
		}
	}

	/**
	 * Posts setThumbnail to mHandler so the view is changed on the handler's thread, whatever
	 * thread calls this.
	 */
	@Override
	public void onImageReady(Enclosure item) {
		if ( mHandler != null ) {
			mHandler.post(new setThumbnail(item));
		}
	}
	
	@Override
	public void  onImageError( Enclosure item, int errorcode ) {
	}
	
	/**
	 * Only ImageView targets are filled, and each is made visible in case it was hidden.
	 */
	protected void onImageReady(View view, Bitmap bitmap) {
		if ( view instanceof ImageView ) {
			ImageView imageView = (ImageView)view;
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Notifies the parent adapter, not this one, on the handler's thread. Nothing happens without
	 * a handler or a parent.
	 */
	public void onChange() {
		if ( mHandler != null ) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if ( mParentAdapter != null ) {
						if ( Diagnostics.getInstance().isEnabled( 4 ) ) {
							Diagnostics.d(TAG, "INVALIDATING ITEMS");
						}
						
						mParentAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Invalidates every row once playback finishes, so audio rows are rebuilt.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyDataSetInvalidated();
	}
	
	/**
	 * Duplicates are resolved to their source item before drawing. Layout numbers 1 to 7 pick a
	 * renderer; any other value is logged and drawn with the first layout.
	 */
	protected View createNewsItemViewer(Context context, BaseItem nItem, int position, View convertView, ViewGroup parent) {
		if ( nItem.isDupItem() ) {
			nItem = nItem.resolveDupItem();
		}
		View view;
		switch ( NewsItemViewer ) {
		case 1:
			view = NewsItems1Adapter.getView(context, nItem, this, position, convertView, parent);
			break;
		case 2:
			view = NewsItems2Adapter.getView(context, nItem, this, position, convertView, parent);
			break;
		case 3:
			view = NewsItems3Adapter.getView(context, nItem, this, position, convertView, parent);
			break;
		case 4:
			view = NewsItems4Adapter.getView(context, nItem, this, position, convertView, parent);
			break;
		case 5:
			view = NewsItems5Adapter.getView(context, nItem, this, position, convertView, parent);
			break;
		case 6:
			view = NewsItems6Adapter.getView(context, nItem, this, position, convertView, parent);
			break;
		case 7:
			view = NewsItems7Adapter.getView(context, nItem, this, position, convertView, parent);
			break;
		default:
			Diagnostics.e(TAG, "UNKNOWN ItemsViewer! = " + NewsItemViewer);
			view = NewsItems1Adapter.getView(context, nItem, this, position, convertView, parent);
			break;
		}
		
		return view;
	}
	
	/**
	 * An unknown id gives a null bookmark, and so a null adapter.
	 */
	static public BaseItemsAdapter createItemsAdapter(BaseAdapter parent, String bookmarkid) {
		return createItemsAdapter(parent, GroupDataCache.getInstance().getBookmarkById(bookmarkid));
	}
	
	/**
	 * A layout number set on the bookmark wins over every kind check. Otherwise the first matching
	 * kind picks the adapter. Soccer match bookmarks differ only in the last argument: 2 for team,
	 * 1 for week and 3 for stage. A bookmark of no listed kind gets a headline adapter.
	 */
	static public BaseItemsAdapter createItemsAdapter(BaseAdapter parent, Bookmark bookmark) {
		if ( bookmark == null ) {
			return null;
		}
		
		int itemviewer = bookmark.itemsviewer_layout();
		if ( itemviewer != 0 ) {
			return getAdapterFromItemsv(bookmark.Id, parent, itemviewer);
		} else if (bookmark.isPhoto()) {
			return new PhotosListAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isAudio() ) {
			return new AudioListAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isStore() ) {
			return new StoreListAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isMarket() || bookmark.isStock() || bookmark.isCommodity() || bookmark.isCurrency() ) {
			return new MarketListAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isSoccerMatchesTeam() ) {
			return new SoccerScoresAdapter(bookmark.Id, parent, 0, 2);
		} else if ( bookmark.isSoccerMatchesWeek() ) {
			return new SoccerScoresAdapter(bookmark.Id, parent, 0, 1);
		} else if ( bookmark.isSoccerMatchesStage() ) {
			return new SoccerScoresAdapter(bookmark.Id, parent, 0, 3);
		} else if ( bookmark.isSoccerTeams() ) {
			return new SoccerStandingsAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isFootballSchedule() ) {
			return new FootballScheduleAdapter(bookmark.Id, parent, 0, 0);
		} else if ( bookmark.isFootballGame() ) {
			return new FootballScoresAdapter(bookmark.Id, parent, 0, 1);
		} else if ( bookmark.isFootballTeams() ) {
			return new FootballStandingsAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isFootballDepthChart() ) {
			return new FootballDepthChartAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isFootballRoster() ) {
			return new FootballRosterAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isFootballStatsTeam() ) {
			return new FootballStatsTeamAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isFootballStatsPlayer() ) {
			return new FootballStatsPlayerAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isBasketballSchedule() ) {
			return new BasketballScheduleAdapter(bookmark.Id, parent, 0, 0);
		} else if ( bookmark.isBasketballGame() ) {
			return new BasketballScoresAdapter(bookmark.Id, parent, 0, 1);
		} else if ( bookmark.isBasketballTeams() ) {
			return new BasketballStandingsAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isBasketballStatsTeam() ) {
			return new BasketballStatsTeamAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isBasketballStatsPlayer() ) {
			return new BasketballStatsPlayerAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isHockeySchedule() ) {
			return new HockeyScheduleAdapter(bookmark.Id, parent, 0, 0);
		} else if ( bookmark.isHockeyGame() ) {
			return new HockeyScoresAdapter(bookmark.Id, parent, 0, 1);
		} else if ( bookmark.isHockeyTeams() ) {
			return new HockeyStandingsAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isHockeyStatsTeam() ) {
			return new HockeyStatsTeamAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isHockeyStatsPlayer() ) {
			return new HockeyStatsPlayerAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isSportsTeamsPoll() ) {
			return new SportsTeamsPollAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isSchedule() ) {
			return new ScheduleListAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isSaved() ) {
			return new SavedItemsAdapter(bookmark.Id, parent, 0);
		} else if ( bookmark.isCustom() ) {
			return new CustomItemsAdapter(bookmark.Id, parent, 0);
		}
		
		return getAdapterFromItemsv(bookmark.Id, parent, itemviewer);
	}
	
	/**
	 * A layout of 0 means the app-wide setting is used. A VerifyError, which the runtime raises
	 * when a class fails verification, is logged and falls through to the first layout. Any number
	 * outside 1 to 8 also ends there.
	 */
	static private BaseItemsAdapter getAdapterFromItemsv(String bookmarkid, BaseAdapter parent, int itemviewer) {
		if ( itemviewer == 0 ) {
			itemviewer = AppSettings.getInstance().itemsviewer_layout();
		}
		switch ( itemviewer ) {
		case 1:
			try {
				return new NewsItems1Adapter(bookmarkid, parent, 0);
			}
			catch (VerifyError ve) {
				Diagnostics.e(TAG, "ItemsViewer = " + itemviewer + " not supported on this platform");
			}
			break;
		case 2:
			try {
				return new NewsItems2Adapter(bookmarkid, parent, 0);
			}
			catch (VerifyError ve) {
				Diagnostics.e(TAG, "ItemsViewer = " + itemviewer + " not supported on this platform");
			}
			break;
		case 3:
			try {
				return new NewsItems3Adapter(bookmarkid, parent, 0);
			}
			catch (VerifyError ve) {
				Diagnostics.e(TAG, "ItemsViewer = " + itemviewer + " not supported on this platform");
			}
			break;
		case 4:
			try {
				return new NewsItems4Adapter(bookmarkid, parent, 0);
			}
			catch (VerifyError ve) {
				Diagnostics.e(TAG, "ItemsViewer = " + itemviewer + " not supported on this platform");
			}
			break;
		case 5:
			try {
				return new NewsItems5Adapter(bookmarkid, parent, 0);
			}
			catch (VerifyError ve) {
				Diagnostics.e(TAG, "ItemsViewer = " + itemviewer + " not supported on this platform");
			}
			break;
		case 6:
			try {
				return new NewsItems6Adapter(bookmarkid, parent, 0);
			}
			catch (VerifyError ve) {
				Diagnostics.e(TAG, "ItemsViewer = " + itemviewer + " not supported on this platform");
			}
			break;
		case 7:
			try {
				return new NewsItems7Adapter(bookmarkid, parent, 0);
			}
			catch (VerifyError ve) {
				Diagnostics.e(TAG, "ItemsViewer = " + itemviewer + " not supported on this platform");
			}
			break;
		case 8:
			try {
				return new NewsItems8Adapter(bookmarkid, parent, 0);
			}
			catch (VerifyError ve) {
				Diagnostics.e(TAG, "ItemsViewer = " + itemviewer + " not supported on this platform");
			}
			break;
		default:
			break;
		}
		
		Diagnostics.e(TAG, "UNKNOWN ItemsViewer! = " + itemviewer);
		return new NewsItems1Adapter(bookmarkid, parent, 0);
	}
}
