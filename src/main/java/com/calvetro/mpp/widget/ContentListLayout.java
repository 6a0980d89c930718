/*
 * Lists the items of a ContentLayoutAdapter in a single-choice ListView and turns taps into
 * navigation. initialize sets the adapter, then either lets it configure this list or picks a
 * divider from the top bookmark, and applies any background. A tap on an enabled row goes first to
 * the activity's navigator; if that does not handle it, group items either expand in place or open
 * ContentSubActivity, depending on the navigator layout setting, and other items are passed back
 * to the adapter. Long-press menus are built by the items adapter for the pressed row.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvetro.mpp.BaseItemListActivity;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.ironman.R;

public class ContentListLayout extends ListView implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IContentLayout { 

    protected ContentLayoutAdapter mAdapter = null;

    public ContentListLayout(Context context) {
        this(context, null);
    }

    public ContentListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout.LayoutParams params =
		  	new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.FILL_PARENT);
        setLayoutParams(params);
        
        setOnCreateContextMenuListener(this);
        setBackgroundColor(0);
        setOnItemClickListener(this);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
    }

 	@Override
 	public ContentLayoutAdapter getAdapter() {
		return mAdapter;
	}
 	
 	/**
 	 * True only when the navigator layout setting is 3 or 4; any other value means groups open in
 	 * a separate activity.
 	 */
 	private boolean supportsFolderExpansion() {
 		int nNavigator = AppSettings.getInstance().navigator_layout();
 		boolean supported = false;
 		
 		// only these navigator layouts expand folders in place
 		switch (nNavigator) {
 			case 3:
 			case 4:
 				supported = true;
 				break;
 		}
 		
 		return supported;
 	}

        public void initialize(String topBookmark, boolean bInitialAd) {
 		mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
 		setAdapter(mAdapter);
 		if (mAdapter != null) {
 			// An adapter that supplies its own container settings takes over divider setup, so
 			// neither divider branch runs for it.
 			if (mAdapter.providesContainerSettings()) {
 				// Invoke custom processing in the adapter
 				mAdapter.configureContainer(this);
 			} else {
 				if (mAdapter.usesListItemDivider() == false) {
 					setDivider(null);
 				} else { 
	 				Bookmark book = GroupDataCache.getInstance().getBookmarkById(topBookmark);
	 				Drawable divider;
	 				// Bookmarks with a non-empty detail_template property get the light dialog
	 				// divider, all others the bright one.
	 				if (book != null && book.getProperty("detail_template").length() > 0) {
	 					divider = getContext().getResources().getDrawable(R.drawable.dialog_divider_horizontal_light);	
	 				} else {
	 					divider = getContext().getResources().getDrawable(R.drawable.divider_horizontal_bright);
	 				}
	 				setDivider(divider);
	 			}
 			}

        		Drawable d = mAdapter.getBackgroundDrawable(getContext());
        		if (d != null) {
        			setBackgroundDrawable(d);
        		} 
 
        	} 
        }
 
 	@Override
 	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
 		super.onCreateContextMenu(menu);
 	 	
 	 	
 		if (v instanceof ListView && mAdapter != null) {
 			// The pressed row's index comes from the AdapterContextMenuInfo that ListView supplies
 			// for its items.
 			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
 
 			BaseItemsAdapter adapter = mAdapter.getItemsAdapter();
 			if (adapter != null) {
 			 	Object item = mAdapter.getItem(mInfo.position);
 			 	adapter.onCreateContextMenu(menu, v, menuInfo, item);
 			}
 		}
 	}
 
 	@Override
 	public void onItemClick(AdapterView<?> parent, View view, int position,
 			long id) {
 		
 		// Rows the adapter reports as disabled ignore taps completely.
 		if (mAdapter.isEnabled(position)) {

	 		BaseItemListActivity activity = (BaseItemListActivity) getContext();
 			Object item = mAdapter.getItem(position);
 			// In expanding layouts the tapped row is recorded before the navigator sees it, so the
 			// activity knows the row even when the navigator consumes the tap.
 			if (supportsFolderExpansion()) {
 				activity.setListPosition(position);
 			}
 	 		
 	 		if (!activity.getNavigator().onItemClicked(item)) {
	 			if (item instanceof GroupListItem) {
	 				
	 				if (supportsFolderExpansion()) { 
		 				// ToggleGroupItem returns -1 when there is no row to scroll to; afterwards
		 				// the group position is saved and the list position cleared to -1, as no
		 				// single item is now chosen.
		 				int toggledPosition = mAdapter.ToggleGroupItem(position);
		 				// Scroll to the toggled group item
		 				if (toggledPosition != -1) {
		 					setSelectionFromTop(toggledPosition, 0);
		 				}
		 				activity.setGroupPosition(mAdapter.getCurrentItemPos());
						activity.setListPosition(-1);

	 				} else {
	 					// Initialize folder / group / category here
	 					String boomkarId = ((GroupListItem)item).getId();
	 					Bookmark bItem = GroupDataCache.getInstance().getBookmarkById(boomkarId);
	
		 				// Always launch separate activity
		 		        Intent intent = new Intent(getContext(), ContentSubActivity.class);
		 		        // The bookmark's own navigator layout is added only when the cache finds
		 		        // the bookmark; the activity always gets the id.
		 		        intent.putExtra("BOOKMARKID", boomkarId);
		 		
		 		        if (bItem != null) {
		 		        	intent.putExtra("NAVIGATOR", bItem.navigator_layout());
		 		        }
		 		        getContext().startActivity(intent);
	 				} // supportsFolderExpansion
		 		} else {
	 	        	// Store position info
	 	        	activity.setAdapterPosition(mAdapter.getItemAdapterPosition(item));
		 			
		 			// Let the adapter notify any other listener of the item selection
		 			mAdapter.onItemClicked(item);
		 		}	
	 		}
 		}
 	}
 	
	
   @Override
    public int getItemPosition() {
           // The position comes from ListView's current selection, not from anything this class
           // stores.
           return super.getSelectedItemPosition();
    }

}
