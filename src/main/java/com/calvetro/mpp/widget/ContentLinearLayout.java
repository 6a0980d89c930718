/*
 * Shows a single item from a ContentLayoutAdapter as the only child of a vertical layout, and
 * keeps the item's position in step with the hosting BaseItemListActivity. initialize builds the
 * adapter and takes the saved position from the activity, so it must run before invalidateViews,
 * updateView or a context menu, all of which use mAdapter. invalidateViews and updateView replace
 * the child with the adapter's view for a position and write that position back to the activity.
 * The long-press menu is inflated according to the kind of the current item, then trimmed to the
 * actions that fit its state.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calvetro.mpp.BaseItemListActivity;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;

public class ContentLinearLayout extends LinearLayout implements View.OnCreateContextMenuListener, IContentLayout {
	private static final String TAG = "ContentLinearLayout";
	
	
    private View mStoryView;
    private int mPosition;
    protected ContentLayoutAdapter mAdapter = null;

    public ContentLinearLayout(Context context) {
        this(context, null);
    }

    public ContentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPosition = -1;
        LinearLayout.LayoutParams params =
		  	new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(5, 5, 5, 0);
        setOnCreateContextMenuListener(this);
        setClickable(true);
    }
    
 	@Override
 	public ContentLayoutAdapter getAdapter() {
		return mAdapter;
	}    

        /**
         * The hosting context is cast to BaseItemListActivity, so this layout only works inside
         * that activity.
         */
        public void initialize(String topBookmark, boolean bInitialAd) {
        	mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
        	BaseItemListActivity activity = ((BaseItemListActivity)getContext());
 		mPosition = activity.getListPosition();				
				
                // A saved position past the end is dropped to -1; with 5 items and a saved 7,
                // mPosition becomes -1 and invalidateViews later shows item 0.
                if (mPosition >= mAdapter.getItemsCount()) { mPosition = -1; }

	 	if (mAdapter != null) {
        		// The adapter's background is applied only when it gives one, otherwise the layout
        		// keeps its existing background.
        		Drawable d = mAdapter.getBackgroundDrawable(getContext());
        		if (d != null) {
        			setBackgroundDrawable(d);
        		} 
        	} 
        }

 	@Override
 	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
 		super.onCreateContextMenu(menu);
 	 	
 		// The menu describes the item at mPosition, the one currently shown, rather than anything
 		// taken from menuInfo.
 		Object item = mAdapter.getItem(mPosition);
 		if (item instanceof BaseItem) {		
 			BaseItem nItem = (BaseItem)item;
 			Context ctx = getContext();
 			MenuInflater inflater = ((Activity)ctx).getMenuInflater();
 		 	 
 			if (nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency()) {
 		    	    // Market, stock, commodity and currency items are read as RssItem for the
 		    	    // currency, commodity and company fields used in the title.
 		    	    RssItem rssitem = (RssItem)nItem;
 			    // inflate the appropriate menu resource
 		    	     
 			    if (nItem.isCurrency())
 				inflater.inflate(R.menu.currency_context_menu, menu);
 			    else if (nItem.isCommodity())
 				inflater.inflate(R.menu.commodity_context_menu, menu);
 			    else if (nItem.isStock())
 				inflater.inflate(R.menu.stock_context_menu, menu);
 			    else
 				inflater.inflate(R.menu.indicie_context_menu, menu);
			
 			    // currency and commodity items use their descriptions as the header title,
 			    // stocks and market indices use the company name
 			    if (nItem.isCurrency()) {
 				menu.setHeaderTitle(rssitem.getCurrencyDesc());
 			    } else if (nItem.isCommodity()) {
 				menu.setHeaderTitle(rssitem.getCommodityDesc());
 			    } else {
 				menu.setHeaderTitle(rssitem.getCompanyName());
 			    }
 		    	     
 			    // Sharing needs a link, so an item whose link is the empty string loses the share
 			    // entry.
 			    if (((BaseItem)item).getItemLink().equals(""))
 				menu.removeItem(R.id.share_stock);
 		    	     
 			} else if (nItem.isPhoto()) {
 				inflater.inflate(R.menu.photos_context_menu, menu);
			
 				// use title from the item as the title for the context menu
 				menu.setHeaderTitle(nItem.getTitle());
 				// Only one of save and remove is kept, chosen by whether the item is already
 				// saved.
 				if (nItem.isSaved())
 					menu.removeItem(R.id.save_story);
 				else 
 					menu.removeItem(R.id.remove_story);
			
 				if (!((BaseItem)item).isShareable())
 					menu.removeItem(R.id.share_story);		

 	    	 	  
 			} else if (nItem.isAudio()) {

 				inflater.inflate(R.menu.audio_context_menu, menu);
			
 				// use title from the item as the title for the context menu
 				menu.setHeaderTitle(nItem.getTitle());
 				// Play and pause are exclusive: while this item's audio URL is playing only pause
 				// stays, otherwise only play.
 				if (ContentUtils.isPlayingAudio(nItem.getAudioUrl())) {
 					menu.removeItem(R.id.playaudio);
 				} else {
 					menu.removeItem(R.id.pauseaudio);
 				}
 				if (nItem.isSaved())
 					menu.removeItem(R.id.save_story);
 				else 
 					menu.removeItem(R.id.remove_story);
			
 				if (!((BaseItem)item).isShareable())
 					menu.removeItem(R.id.share_story);
 		} else if (nItem.isStore()) {
 			    
 			inflater.inflate(R.menu.store_context_menu, menu);
			
 			// use title from the item as the title for the context menu
 			menu.setHeaderTitle(nItem.getTitle());
			 
 			if (!((BaseItem)item).isShareable())
 				menu.removeItem(R.id.share_story);				

 		} else if (nItem.isSoccerContent() || nItem.isFootballContent()) {
    	     
 			inflater.inflate(R.menu.match_context_menu, menu);
			
 			menu.setHeaderTitle(nItem.getTitle());
			
 			if (nItem.isSaved())
 				menu.removeItem(R.id.save_story);
 			else 
 				menu.removeItem(R.id.remove_story);
 			if (!((BaseItem)item).isShareable())
 				menu.removeItem(R.id.share_story);
    	     

 		} else if (nItem.isLocation()) {
 			inflater.inflate(R.menu.weather_context_menu, menu);
			
 			// use title from the item as the title for the context menu
 			menu.setHeaderTitle(nItem.getTitle());
 		} else {
			
 			inflater.inflate(R.menu.headlines_context_menu, menu);
		
 			// use title from the item as the title for the context menu
 			menu.setHeaderTitle(nItem.getTitle());
 			// The headline menu always drops the error report entry; the video entry stays only
 			// for video items.
 			menu.removeItem(R.id.report_error);
			
 			if (!nItem.isVideo())
 				menu.removeItem(R.id.playvideo);
			
 			// Read and unread toggle the same way: a read story keeps only the mark-unread entry.
 			if (nItem.isStoryRead()) {
 				menu.removeItem(R.id.mark_item_read);	
 			} else {
 				menu.removeItem(R.id.mark_item_unread);
 			}
			
 			if (nItem.isSaved())
 				menu.removeItem(R.id.save_story);
 			else 
 				menu.removeItem(R.id.remove_story);			
 			if (!((BaseItem)item).isShareable())
 				menu.removeItem(R.id.share_story);				
 		}
 		}
 	}
 

	/**
	 * With one item on screen there is nothing to scroll, so the request is dropped.
	 */
	@Override
	public void setSelectionFromTop(int position, int y) {
		// ignore
		
	}
	
	@Override
	public void invalidateViews() {
		
		// A position of -1 (none chosen or reset in initialize) falls back to the first item.
		int position = (mPosition < 0) ? 0 : mPosition;
		updateView(position);
		
	}	
    
    public void updateView(int position) {
         Diagnostics.i(TAG, "Set selection: " + position);
                
         // Create the view through the adapter
         removeAllViews();       
         // The previous child is handed back as the view to reuse, so the adapter can refill it
         // instead of building a new one.
         mStoryView = mAdapter.getView(position, mStoryView, this);
         if (mStoryView != null) {
             addView(mStoryView);
         }
         // The position is stored both here and in the activity, so a later initialize picks up
         // the same item.
         mPosition = position;
	 BaseItemListActivity activity = (BaseItemListActivity) getContext();
	 activity.setListPosition(position);
    }

	
   @Override
    public int getItemPosition() {
        return mPosition;
    }

}
