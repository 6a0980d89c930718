package com.calvetro.mpp.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.BaseItemListActivity;
import com.calvetro.mpp.DataChangedListener;
import com.calvetro.mpp.GroupChanged;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;

/**
 * Navigator layout for large landscape screens.
 *
 * Wraps an internal navigator and shows the items of the selected group
 * in a detail view next to it, together with a position line and button bars.
 */
public class NavigatorLandLarge
	extends NavigatorLayoutBase
	implements ContentViewGroup.ViewChangeListener, GroupChanged, AdapterView.OnItemClickListener {
    private final static String TAG = "NavigatorLandLarge";
    private String mBookmarkId = "";
    private String mStoryID = "";

    protected NavigatorLayout mNavigator = null;
    protected ContentViewGroup mStoryLayout = null;
    protected BaseItemsAdapter mItemDetailAdapter = null;
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();
	
	protected View.OnClickListener mOnClickNavBarButton = new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
        	switch(v.getId())
        	{
        	}
		}
	};	

    public NavigatorLandLarge(Context context) {
        this(context, null);
    }
    
    public NavigatorLandLarge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * The internal navigator is looked up lazily and cached, because the child view may not be
     * inflated when this view is constructed. Every delegating method calls this first and does
     * nothing while it is still null.
     */
    private void checkInternalNavigator() {
        if (mNavigator == null) {
            mNavigator = (NavigatorLayout)this.findViewById(R.id.navigator_internal);        
        }        
        
    }
    /*
     * NavigatorLayout implementation
     * ---------------------------------------
     */
    
    @Override
    public void addNotifyListener(GroupChanged client) {
        checkInternalNavigator();
        if (mNavigator != null)  {
            mNavigator.addNotifyListener(client);
            // This view registers itself along with each client, so it receives group changes from
            // the internal navigator. removeNotifyListener removes only the client, not this view.
            mNavigator.addNotifyListener(this);
        }
    }

    @Override
    public void removeNotifyListener(GroupChanged client) {
        checkInternalNavigator();
        if (mNavigator != null)  {
            mNavigator.removeNotifyListener(client);            
        }
    }
    
    @Override
    public NavigatorAdapter getAdapter() {

        checkInternalNavigator();
        return (mNavigator != null) ? mNavigator.getAdapter() : null;
    }    
    
    /**
     * This is called by the activity when the onPrepareDialog(id, dialog) is called
     * 
     * @param id - dialog id
     * @param d - dialog to prepare
     */
    @Override
    public boolean onPrepareDialog(int id, Dialog d) {
        boolean retVal = false;
        
        // delegate to the current view which is an ItemView subclass
        if (mStoryLayout != null) {
            // Dialogs belong to the story view that is currently on screen; any other view type
            // gives false here.
            View view = mStoryLayout.getCurrentScreenView();
            if (view != null && (view instanceof ItemView)) {
                retVal = ((ItemView)view).onPrepareDialog(id, d);
            }
        }
        
        return retVal;
    }

    /**
     * This is called by the activity when the onCreateDialog(id) is called
     * 
     * @param id - dialog id
     * @return the dialog if correctly created or null otherwise
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog retVal = null;
        
        // delegate to the current view which is an ItemView subclass
        if (mStoryLayout != null) {
            View view = mStoryLayout.getCurrentScreenView();
            if (view != null && (view instanceof ItemView)) {
                retVal = ((ItemView)view).onCreateDialog(id);
            }
        }
        
        return retVal;
    }

    /*
     * LayoutBase overrides
     * ---------------------------------------
     * Handles all the extra layout initializations
     */    
    @Override
    public void onCreate(Bundle bundle, boolean isTopNavigator, String id) {
        Diagnostics.d(TAG, "onCreate - " + id);
        checkInternalNavigator();
        if (mNavigator != null) {
            mNavigator.onCreate(bundle, isTopNavigator, id);
        }
        mStoryLayout = (ContentViewGroup)findViewById(R.id.content_layout_details);
        mInitialized = true;
    }
    
    @Override
    public void onResume() {
        Diagnostics.d(TAG, "onResume");
        checkInternalNavigator();
        if (mNavigator != null) {
            mNavigator.onResume();
        }
        // Registration here is matched by the unregistration in onPause, so data change
        // notifications arrive only while this view is resumed.
        ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
        // Stories that arrived while this view was not registered are shown now.
        mDataChangeListener.onChanged();
    }

    @Override
    public void onPause() {
        Diagnostics.d(TAG, "onPause");
        checkInternalNavigator();
        if (mNavigator != null) {
            mNavigator.onPause();
        }
        ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
    }

    @Override
    public void ignoreDefaultAttributes() {     
        Diagnostics.d(TAG, "ignoreDefaultAttributes");
        checkInternalNavigator();
        if (mNavigator != null) {
            mNavigator.ignoreDefaultAttributes();
        }
    }   
    
    /*
     * Navigator Listener implementation
     * ---------------------------------------
     */    
    @Override
    public void initializeTopGroup(String bookmarkId) {
        Diagnostics.d(TAG, "initializeTopGroup - " + bookmarkId);

        // Forward this to the internal navigator
        checkInternalNavigator();
        if (mNavigator != null) {
            mNavigator.initializeTopGroup(bookmarkId);
        }
    }

    @Override
    public void setTopGroup(String bookmarkId) {
        Diagnostics.d(TAG, "setTopGroup - " + bookmarkId);
        
        // Forward this to the internal navigator
        checkInternalNavigator();
        if (mNavigator != null) {
            mNavigator.setTopGroup(bookmarkId);
        }
    }

    @Override
    public void onTabChanged(String bookmarkId) {
        Diagnostics.d(TAG, "onTabChanged - " + bookmarkId);
        
        // clean-up only
        mStoryID = "";
        // Clearing the story and the detail adapter forces onGroupChanged to rebuild both for the
        // new tab.
        mItemDetailAdapter = null;
    }
    
    @Override
    public void onGroupChanged(String bookmarkId) {
        Diagnostics.d(TAG, "onGroupChanged - " + bookmarkId);
        int position = 0;
        BaseItemsAdapter itemsadapter = null;
        Context context = getContext();
        if (context instanceof BaseItemListActivity) {
            BaseItemListActivity activity = (BaseItemListActivity)context;
            // get the itemsAdapter
            IContentLayout layout = activity.getContentView();
            if (layout != null) {
                ContentLayoutAdapter adapter = layout.getAdapter();
                // The bookmark id from the content adapter replaces the argument, because the id
                // that was passed in may be a tab rather than the group whose items are shown.
                itemsadapter = adapter.getItemsAdapter();   
                // this will get the real group
                bookmarkId = adapter.getItemsBookmark(); 
            }
            // get the position for the adapter.
            position = activity.getAdapterPosition();
        }
        
        // When neither the argument nor the content adapter gives an id, the navigator adapter's
        // bookmark id is used.
        if (bookmarkId.length() == 0) {
            NavigatorAdapter adapter = getAdapter();
            if (adapter != null) {
                bookmarkId = adapter.getBookmarkId();
            }
        }               
        
        // save it in any case.
        mBookmarkId = bookmarkId;
        
        // At this point the itemsadapter has to be valid. We need it for the detail adapter contents
        if (itemsadapter == null) {
            // With no items adapter from the activity, one is built for the bookmark and filled
            // once, so the detail adapter has items to show.
            itemsadapter = BaseItemsAdapter.createItemsAdapter(null, bookmarkId);
            if (itemsadapter != null) {
                itemsadapter.updateAvailableItems(false, false);
            }
        }
        
        // Create the detail adapter and select the appropriate story.
        BookmarkItem itemsCache = null;
        if (itemsadapter != null) {
        	itemsCache = itemsadapter.getItemsCache();
        }
        if (itemsCache != null) {
            createDetailAdapter(itemsadapter);
          
            // A remembered story id takes priority over the activity's adapter position, so the
            // same story stays selected after a refresh. For example, a story at index 3 of the
            // new cache selects screen 3.
            if (mStoryID.length() > 0) {
                BaseItem item = itemsCache.getItem(mStoryID);
                if (item != null) {
                    position = mItemDetailAdapter.getItemPosition(item);
                    
                }
            }

            // Update the category line
            TextView tv = (TextView)findViewById(R.id.category_text);
            if (tv != null) {
                tv.setText(itemsCache.Label);
            }
            
             // Update the storyLayout
            if (mStoryLayout != null && mItemDetailAdapter != null && itemsCache.getItemsCount() > 0) {
                mStoryLayout.setCurrentScreen(position);
                onFinishedScroll(mStoryLayout.getCurrentScreenView());
            }
            else {
                // Update the position line as empty
                TextView tv2 = (TextView)findViewById(R.id.position_text);
                if (tv2 != null) {
                    tv2.setText("");
                }
                adjustButtonBar(null);
            }            
        }
    }

    @Override
    public void onFinishedScroll(View v) {
        Diagnostics.d(TAG, "onFinishedScroll");
    	TextView tv = (TextView)findViewById(R.id.position_text);
        if (v instanceof ItemView) {
        	ItemView sView = (ItemView)v;
        
            // Update the "Item x of y" line
	        if (tv != null) {
	        	String fmt = getResources().getString(R.string.item_of);
	        	// The story index is zero-based, so the first story shows as item 1 of the count.
	        	String title = String.format(fmt, sView.getStoryIdx()+1, mItemDetailAdapter.getCount());
	        	tv.setText(title);
	        }
	        
	        // The id is remembered so that onGroupChanged can reselect this story after a data
	        // change.
	        mStoryID = sView.mStory.getId();
	        
	        // Handle the nav buttons
	        setupNavigatorButtons(sView);
	
	        // Adjust the button bars
	        adjustButtonBar(sView);
	        
	        // Request item details
	        sView.requestItemDetails();
	        
	        // Tell the view that the scroll is finished
	        sView.onFinishedScroll();
            
        } else {
            // A view that is not an ItemView may still show a photo. Photo groups show the current
            // screen position and record a t4 stat; any other group clears the line.
            Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
            if (bookmark != null && bookmark.isPhoto()) {
                
                // Update any known t4 stats
                ItemsDataCache.getInstance().addT4(mBookmarkId);
                
                int position = mStoryLayout.getCurrentScreen();
                if (tv != null) {
                    String fmt = getResources().getString(R.string.item_of);
                    String title = String.format(fmt, position+1, mItemDetailAdapter.getCount());
                    tv.setText(title);
                }                
            }
            else
                if (tv != null) {
                    tv.setText("");       	
            }
            setupNavigatorButtons(null);
            adjustButtonBar(null);
        }
    }


    /**
     * If supported listen to click events on the various items.
     *
     * This will show the full images for the current detail item.
     */
    @Override
    public void onLayoutClicked() {
        Diagnostics.d(TAG, "onLayoutClicked()");
        // This assumes a detail adapter and a story layout already exist, as they do after
        // onGroupChanged.
        int position = mStoryLayout.getCurrentScreen();
        Object obj = mItemDetailAdapter.getItem(position);
        if (obj instanceof Enclosure) {
            Enclosure enc = (Enclosure)obj;
            ContentUtils.viewFullImages(getContext(), mBookmarkId, enc.getItemId(), 0);
        } else if (obj instanceof BaseItem) {
            BaseItem sbObj = (BaseItem)obj;
            if (sbObj.isPhoto())
            {
                ContentUtils.viewFullImages(getContext(), mBookmarkId, sbObj.getId(), 0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // do nothing ... we will use the onItemClicked
    }
    
    /**
     * If supported listen to click events on the various items.
     *
     * This will change the detail item within the same layout.
     */
    @Override
    public boolean onItemClicked(Object item) {
        boolean retVal = false;
        if (item instanceof BaseItem) {
            BaseItem sItem = (BaseItem)item;
                    
            // Update to the root list item when is possible.
            BaseItemListActivity activity = (BaseItemListActivity)getContext();
            IContentLayout layout = activity.getContentView();
            if (layout != null ) {
                ContentLayoutAdapter adapter = layout.getAdapter();
                activity.setAdapterPosition(adapter.getItemAdapterPosition(item));
                
                // See if we need to re-create the detail adapter for custom sort
                if (adapter.usesCustomSort() && mItemDetailAdapter != null && !mItemDetailAdapter.containsItem(item))
                {
                    BaseItemsAdapter itemsadapter = adapter.getItemsAdapter();                
                    createDetailAdapter(itemsadapter);
                }
            }
    
            if (mItemDetailAdapter != null) {
                // if item has a different bookmark we need to go with it on the same layout...    
                if (!mItemDetailAdapter.getBookmarkId().equals(sItem.getBookmarkId())) {                           
                    onGroupChanged(sItem.getBookmarkId());
                }

                // We set a new position to the detail adapter
                int position = 0;
                // Photo groups are looked up by item id, other groups by the item object, matching
                // the ImageViewerAdapter and StoryAdapter built in createDetailAdapter.
                Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
                if (mItemDetailAdapter == null)
                    return retVal;
                if (bookmark != null && bookmark.isPhoto())
                    position = mItemDetailAdapter.getItemPosition(sItem.getId());
                else
                    position = mItemDetailAdapter.getItemPosition(sItem);
                mStoryLayout.setCurrentScreen(position);
                onFinishedScroll(mStoryLayout.getCurrentScreenView());
                retVal = true;
            }
        } else if (item instanceof GroupListItem) {
            GroupListItem gItem = (GroupListItem)item;
            // Selecting the group that is already shown does nothing; any other group resets the
            // story and reloads.
            if (!gItem.getId().equals(mBookmarkId)) {
                // story
                mStoryID = "";
                mItemDetailAdapter = null;            
                mBookmarkId = gItem.getId();
                onGroupChanged(mBookmarkId);
            }
        }

        return retVal;
    }
    
    protected void createDetailAdapter(BaseItemsAdapter adapter) {
		Diagnostics.d(TAG, "createDetailAdapter - " + mBookmarkId);
        Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);        
        if (bookmark != null && bookmark.isPhoto())
        {
            mItemDetailAdapter = new ImageViewerAdapter(mBookmarkId, mStoryID);
        }
        else
        {
        	// Soccer team and football team or stats bookmarks in sports content get no detail
        	// adapter, and neither does an unknown bookmark; the story layout is then left empty.
        	boolean bCreateAdapter = true;
        	if (bookmark != null)
        	{
        		if (bookmark.isSportsContent())  // this is all sports schedules/teams/stats
        		{
        			if (bookmark.isSoccerTeams())
        				bCreateAdapter = false;
        			if (bookmark.isFootballTeams() || bookmark.isFootballStatsTeam() || bookmark.isFootballStatsPlayer())
        				bCreateAdapter = false;
        		}
        	}
        	else
        		bCreateAdapter = false;
        	
        	if (bCreateAdapter)
        	{
	            if (adapter == null)
	            {
	                adapter = BaseItemsAdapter.createItemsAdapter(null, mBookmarkId);
	                adapter.updateAvailableItems(false, false);
	            }
	            String itemsOrder = adapter.getItemsOrder();
	            mItemDetailAdapter = new StoryAdapter(mBookmarkId, itemsOrder);
        	}
        	else
        		mItemDetailAdapter = null;
        }
        
        // Set up the background drawable
        if (mItemDetailAdapter != null)
        {
        	View contentContainer = findViewById(R.id.content_layout_container);
        	if (contentContainer != null)
        	{	
	        	Drawable drawable = mItemDetailAdapter.getBackgroundDrawable(getContext());
	        	if (drawable != null) contentContainer.setBackgroundDrawable(drawable);
        	}
        }

        // Set the adapters to the main view
        if(mStoryLayout != null) {
            // Old views are removed before the new adapter is set, so no screens from the previous
            // group remain.
            mStoryLayout.removeAllViews();
            mStoryLayout.setAdapter(mItemDetailAdapter);
            mStoryLayout.setViewChangeListener(this);
        }        
    }

    /**
     * Called whenever the items data changes.
     *
     * If the group structure was not modified, the current group is refreshed
     * on the UI thread.
     */
    class LocalDataChangedListener extends DataChangedListener {
        @Override
        public void onChanged() {

            Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");

            // Only changes that leave the group structure unchanged are handled here. The refresh
            // is posted to the handler, so onGroupChanged runs on the UI thread.
            if (!(GroupDataCache.getInstance().isStructureModified() )) {
                // Simple update
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            Diagnostics.d(TAG, " -- Simple update.  Refreshing adpater.");

                            // An empty group id falls back first to the top bookmark and then to
                            // the top tab.
                            if (mBookmarkId.length() == 0) {
                                mBookmarkId = AppSettings.getInstance().getTopBookmark();
                            }

                            if (mBookmarkId.length() == 0) {
                                mBookmarkId = AppSettings.getInstance().getTopTab();
                            }

                            onGroupChanged(mBookmarkId);
                        }
                    });

                }
            }
        }
    };
    
    public void adjustButtonBar(ItemView sView)
    {
		LinearLayout ll = (LinearLayout)findViewById(R.id.action_bar_internal);
		if (ll != null)
		{
			// The bar is rebuilt from the view's layout each time. It is hidden when no inflated
			// button is visible, or when the view has no layout id, since 0 or less means none.
			ll.removeAllViews();
			int btnID = 0;
			int nVisible = 0;
			if (sView != null)
				btnID = sView.getButtonBarContentId();
			if (btnID > 0)
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(btnID, ll, true);
				sView.updateButtonBarButtons(ll);
				int numBtns = ll.getChildCount();
				for(int cnt=0; cnt < numBtns; cnt++) 
				{
					View  v = ll.getChildAt(cnt);
					if(v != null && v.getVisibility() == VISIBLE) 
						nVisible++;
				}
			}
			ll.setVisibility(nVisible == 0 ? View.GONE : View.VISIBLE);
		}
	}
    
    
	/**
	 * Tells whether a navigation button is enabled for the given content view.
	 * 
	 * @param button - id of the button in question
	 * @param contentview - the current content view
	 */
	protected boolean onIsNavButtonEnabled(int button, View contentview) {
		boolean enabled = false;

		if (!(contentview instanceof ItemView)) return false;
		
		enabled = ((ItemView)contentview).isNavButtonEnabled(button);

		return enabled;
	}
	
	protected void setupNavigatorButtons(View contentview) {
	    LinearLayout vGroup = (LinearLayout)findViewById(R.id.nav_buttons);
	    if (vGroup != null) {
	        int numBtns = vGroup.getChildCount();
	        for(int cnt=0; cnt<numBtns; cnt++) {
	            View btn = vGroup.getChildAt(cnt);
	            // Buttons are reused as they are. An enabled button gets the shared click listener
	            // and is shown; the rest are hidden, including every button when the view is not
	            // an ItemView.
	            if(onIsNavButtonEnabled(btn.getId(), contentview)) {
                    btn.setOnClickListener(mOnClickNavBarButton);
                    btn.setVisibility(VISIBLE);
                } else {
	                btn.setVisibility(GONE);
	            }
	        }
	    }
	}
}
