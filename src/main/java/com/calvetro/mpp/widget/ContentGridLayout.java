/*
 * Shows content items in an auto-fitting grid and sends taps and long presses on them to the host
 * activity, its navigator and the adapter. The constructor sets spacing, padding, the selector and
 * the column mode, and registers the view as its own click and context-menu listener. initialize
 * must then be called to create the ContentLayoutAdapter before any item is tapped. Long presses
 * pick a context menu by item kind and remove entries that don't match the item's state. Depending
 * on the navigator layout setting, a tap expands a folder in place, opens a sub-screen for a
 * group, or passes the item to the adapter.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.calvetro.mpp.BaseItemListActivity;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;

/**
 * Implementing IContentLayout lets onCreateContextMenu reach the adapter of whichever content
 * layout raised the menu.
 */
public class ContentGridLayout extends GridView implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IContentLayout {

    /**
     * Only initialize sets this, and onItemClick reads it without a null check, so it must be
     * assigned first.
     */
    protected ContentLayoutAdapter mAdapter = null;

	public ContentGridLayout(Context context) {
		this(context, null);
    }

    /**
     * The grid fills a LinearLayout parent, and spacing and padding are converted with
     * Utils.getPixels using the application context, not this view's context.
     */
    public ContentGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);

		// The converted 5 is used as both the vertical and the horizontal gap between cells.
		int pixels = Utils.getPixels(Configuration.getApplicationContext(), 5);

		setVerticalSpacing(pixels);
		setHorizontalSpacing(pixels);
		setSelector(R.drawable.highlight_selected);

		// The converted 8 pads the left and top only, while the right and bottom stay 0.
		pixels = Utils.getPixels(Configuration.getApplicationContext(), 8);

		setPadding(pixels, pixels, 0, 0);
		// With AUTO_FIT and NO_STRETCH the column count follows the available width while cells
		// keep their own width.
		setNumColumns(GridView.AUTO_FIT);
		setStretchMode(GridView.NO_STRETCH);

		// Because the grid registers itself, long presses arrive in onCreateContextMenu and taps
		// in onItemClick below.
		setOnCreateContextMenuListener(this);
		setOnItemClickListener(this);
	}

    @Override
    public ContentLayoutAdapter getAdapter() { return mAdapter; }

	// For these layouts we support folder expansion
	private boolean supportsFolderExpansion() {
		// Only navigator layouts 3 and 4 return true; any other value, such as 5, falls through to
		// false.
		int nNavigator = AppSettings.getInstance().navigator_layout();
		boolean bSupports = false;
		
        switch (nNavigator)
        {
        case 3:
        case 4:
        	bSupports = true;
        	break;        	
        }
        
        return bSupports;
	}

    /**
     * This replaces any earlier adapter, and the grid takes the adapter's background drawable only
     * when it supplies one.
     */
    public void initialize(String topBookmark, boolean bInitialAd) {
        // Use the helper class to do the work for the adapter and pass it on
        mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
        setAdapter(mAdapter);
        if(mAdapter != null) {
            Drawable drawable = mAdapter.getBackgroundDrawable(getContext());
            if(drawable != null) {
                setBackgroundDrawable(drawable);
            }
        }
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The base view's own menu entries are added before the item-specific ones are inflated.
		super.onCreateContextMenu(menu);
		
		// The item comes from the adapter of the view that raised the menu, at the pressed
		// position in the AdapterContextMenuInfo; an item that isn't a BaseItem gets no extra
		// entries.
		if (v instanceof IContentLayout) {
			AdapterContextMenuInfo mInfo = (AdapterContextMenuInfo) menuInfo;
			Object item = (((IContentLayout)v).getAdapter()).getItem(mInfo.position);
			
			if (item instanceof BaseItem) {
				BaseItem nItem = (BaseItem) item;
				Context ctx = getContext();
				// The view's context must be an Activity, or this cast throws.
				Activity activity = (Activity) ctx;
				MenuInflater inflater = activity.getMenuInflater();
				
				// These four kinds are cast to RssItem, so any such item must be an RssItem
				// instance.
				if (nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency()) {
					RssItem rssitem = (RssItem) nItem;
					// The checks run currency, then commodity, then stock; an item that is none of
					// these must be a market item, and it gets the index menu titled by company
					// name.
					if (nItem.isCurrency()) {
						inflater.inflate(R.menu.currency_context_menu, menu);
						menu.setHeaderTitle(rssitem.getCurrencyDesc());
					} else {
						if (nItem.isCommodity()) {
							inflater.inflate(R.menu.commodity_context_menu, menu);
							menu.setHeaderTitle(rssitem.getCommodityDesc());
						} else {
							if (nItem.isStock()) { 
								inflater.inflate(R.menu.stock_context_menu, menu);
								menu.setHeaderTitle(rssitem.getCompanyName());
							} else {
								inflater.inflate(R.menu.indicie_context_menu, menu);
								menu.setHeaderTitle(rssitem.getCompanyName());
							}
						}	
					}
					// Sharing is removed when the item's link is empty.
					if (((BaseItem)item).getItemLink().equals("")) menu.removeItem(R.id.share_stock);
					
				} else {
					// The remaining kinds are tested in order: photo, audio, store, soccer or
					// football match, location, and then everything else as headlines. The first
					// match wins.
					if (nItem.isPhoto()) {
						inflater.inflate(R.menu.photos_context_menu, menu);
						menu.setHeaderTitle(nItem.getTitle());					
						// Only one of save and remove stays, chosen by whether the item is already
						// saved; the audio, match and headline menus repeat this pattern.
						if (nItem.isSaved()) { menu.removeItem(R.id.save_story); } else { menu.removeItem(R.id.remove_story); }
						
						if(!((BaseItem)item).isShareable()) menu.removeItem(R.id.share_story);
						
					} else {
					if (nItem.isAudio()) {
						inflater.inflate(R.menu.audio_context_menu, menu);
						menu.setHeaderTitle(nItem.getTitle());
						
						// Play is hidden while this item's audio URL is playing and pause is
						// hidden otherwise, so only the toggle that applies is shown.
						if (ContentUtils.isPlayingAudio(nItem.getAudioUrl())) { menu.removeItem(R.id.playaudio); } else { menu.removeItem(R.id.pauseaudio); }
						if (nItem.isSaved()) { menu.removeItem(R.id.save_story); } else { menu.removeItem(R.id.remove_story); }
						
						if(!((BaseItem)item).isShareable()) { menu.removeItem(R.id.share_story); }
						
					} else {
					if (nItem.isStore()) {
						inflater.inflate(R.menu.store_context_menu, menu);
						menu.setHeaderTitle(nItem.getTitle());
						
						if(!((BaseItem)item).isShareable()) { menu.removeItem(R.id.share_story); }
						
					} else {
					if( nItem.isSoccerContent() || nItem.isFootballContent() ) {
						inflater.inflate(R.menu.match_context_menu, menu);
						menu.setHeaderTitle(nItem.getTitle());
						
						if (nItem.isSaved()) { menu.removeItem(R.id.save_story); } else { menu.removeItem(R.id.remove_story); }
						
						if(!((BaseItem)item).isShareable()) { menu.removeItem(R.id.share_story); }

					} else {
					// Location items keep the whole weather menu with nothing removed.
					if (nItem.isLocation()) {
						inflater.inflate(R.menu.weather_context_menu, menu);
						menu.setHeaderTitle(nItem.getTitle());
					} else {
						inflater.inflate(R.menu.headlines_context_menu, menu);
						menu.setHeaderTitle(nItem.getTitle());
						
						// Report error is removed for every headline-style item in this grid.
						menu.removeItem(R.id.report_error);
						
						if (!nItem.isVideo()) { menu.removeItem(R.id.playvideo); }
						// Only the read-state change that applies is shown; for example, a story
						// already read offers mark unread.
						if (nItem.isStoryRead()){ menu.removeItem(R.id.mark_item_read); } else { menu.removeItem(R.id.mark_item_unread); }
						if (nItem.isSaved()) { menu.removeItem(R.id.save_story); } else { menu.removeItem(R.id.remove_story); }
						
						if(!((BaseItem)item).isShareable()) { menu.removeItem(R.id.share_story); }
					}
					}
					}
					}
					}
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only if the item is enabled should we even respond to it
		if( mAdapter.isEnabled(position) ) {
			Object item;
			// The host must be a BaseItemListActivity; taps on disabled positions return before
			// this cast.
			BaseItemListActivity activity = (BaseItemListActivity)getContext();
	
			// If we do folder expansion we remember position
			item = mAdapter.getItem(position);	
			// The tapped position is stored only in folder-expansion layouts, and the group branch
			// below resets it to -1 after toggling.
			if (supportsFolderExpansion()) {
				activity.setListPosition(position);
			}
			
			// Set group position
			activity.setGroupPosition(mAdapter.getCurrentItemPos());
			// See if any navigators want to have first stab at an item click
			if (!activity.getNavigator().onItemClicked(item)) {
				// This is reached only when the navigator did not consume the click.
				if (item instanceof GroupListItem) {
					if (supportsFolderExpansion()) {
						// The group expands or collapses in place, and a result of -1 means there
						// is no new position to scroll to.
						int nNewPos = mAdapter.ToggleGroupItem(position); 
						if (nNewPos != -1) {
							setSelectionFromTop(nNewPos, 0);
						}
						activity.setListPosition(-1);
					} else {
						// For all other layouts we kick off separate activities for sub pages
						String strName = ((GroupListItem)item).getId();
						// If no bookmark has the group's id, the sub-activity still starts, only
						// without the NAVIGATOR extra.
						Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(strName);
						Intent intent = new Intent(this.getContext(), ContentSubActivity.class);
						intent.putExtra("BOOKMARKID", strName);
						
						if (bookmark != null) {
							intent.putExtra("NAVIGATOR", bookmark.navigator_layout());
						}						
						getContext().startActivity(intent);
					}
				} else {
					// The activity records the item's adapter position before the adapter handles
					// the click itself.
					activity.setAdapterPosition(mAdapter.getItemAdapterPosition(item));
					mAdapter.onItemClicked(item);
				}
			}

		}
	}
	
	// Interface methods
	//  Some layouts support setting the position. 
	public void setSelectionFromTop(int nSortListPos, int y) { 
		// Unsupported
		return;
	}
	// Get the position of the item in the list
	public int getItemPosition() { return super.getSelectedItemPosition(); }	
}
