/*
 * Lists the server's catalog: group rows expand and collapse in place, and feed and folder rows
 * can be subscribed or unsubscribed. onCreate starts the catalog fetch on its own thread. AddFeed
 * and RemoveFeed mark a row as pending and start the matching request through sendRequest, which
 * files the row in mRequests under that request. Each finished request is reposted through
 * mHandler to onRequestFinished, which refills the list for call 304 or, for the four change
 * calls, settles the row and the cached Subscribed flags.
 */
package com.calvetro.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppCatalog;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppRSSBookmarkAdd;
import com.calvetro.mpp.server.MppRSSBookmarkDelete;
import com.calvetro.mpp.server.MppRSSFeedAdd;
import com.calvetro.mpp.server.MppRSSFeedDelete;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.widget.BrowseAdapter;
import com.calvetro.mpp.widget.ContentWrapper;

import java.util.IdentityHashMap;

/**
 * Manage favourites: the server's catalog as an expandable tree whose feeds and folders are
 * added to or removed from the user's tree.
 */
public class BrowseActivity extends BaseActivity
{
	private static final String TAG = "BrowseActivity";

	private BrowseAdapter mAdapter = null;
	private MppCatalog mCatalog = null;
	/** Rows waiting for their add or remove request, by request. */
	private final IdentityHashMap<MppServerBase, ContentWrapper> mRequests = new IdentityHashMap<MppServerBase, ContentWrapper>();

	/**
	 * Group rows toggle between expanded and collapsed; Custom rows are action rows that open a
	 * dialog for the folder they sit under. Other row types do nothing here.
	 */
	private final AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ContentWrapper item = (ContentWrapper)mAdapter.getItem(position);
			if (item.Type == ContentWrapper.ItemType.Group)
			{
				if (item.Expanded)
				{
					// Collapsing removes the rows below the group, starting at the child level
					// Level + 1.
					mAdapter.removeContentAtPosition(position + 1, item.Level + 1);
				}
				else
				{
					// Expanding looks up the bookmark with the row's id in the catalog cache and
					// inserts its content directly under the group, one level deeper, with the
					// group as parent.
					Bookmark bookmark = mCatalog.getCatalogCache().getBookmarkById(item.Id);
					mAdapter.insertContentAtPosition(bookmark.getContent(), position + 1, item.Level + 1, item);
				}
				item.Expanded = !item.Expanded;
				mAdapter.onChanged();
			}
			else if (item.Type == ContentWrapper.ItemType.Custom)
			{
				// Action rows work on their enclosing folder, so the parent's id, not the action
				// row's, goes to the dialog.
				ContentWrapper parentItem = getParentItem(position);
				if (item.Id.equals("ActionAddFeed"))
				{
					startAddFeed(parentItem.Id);
				}
				else if (item.Id.equals("ActionAddItem"))
				{
					Intent intent = new Intent(BrowseActivity.this, GenericDialog.class);
					intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.AddSymbols");
					intent.putExtra("LAYOUT_ID", R.layout.add_symbols);
					intent.putExtra("BOOKMARKID", parentItem.Id);
					startActivityForResult(intent, 101);
				}
			}
		}
	};

	public BrowseActivity()
	{
		super();
		setActivityLayoutId(R.layout.browse_activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mAdapter = new BrowseAdapter(this);
		ListView list = (ListView)findViewById(R.id.content);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(mOnItemClick);

		// The list stays empty until the catalog call finishes with id 304 and onRequestFinished
		// fills it from the catalog cache.
		mCatalog = new MppCatalog(this, true);
		new Thread(mCatalog).start();
	}

	/**
	 * The row a child row was inserted under: the nearest row above it at a lower level.
	 */
	private ContentWrapper getParentItem(int position)
	{
		ContentWrapper item = (ContentWrapper)mAdapter.getItem(position);
		for (int i = position - 1; i >= 0; i--)
		{
			ContentWrapper parent = (ContentWrapper)mAdapter.getItem(i);
			if (parent.Level < item.Level)
			{
				return parent;
			}
		}
		// With no lower-level row above it, the row is its own parent. Example: for levels 0, 1, 1
		// at positions 0 to 2, position 2 skips position 1 (same level) and returns row 0.
		return item;
	}

	private void startAddFeed(String bookmarkId)
	{
		Intent intent = new Intent(this, GenericDialog.class);
		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.AddAtomFeed");
		intent.putExtra("LAYOUT_ID", R.layout.add_feed);
		intent.putExtra("BOOKMARKID", bookmarkId);
		startActivity(intent);
	}

	/**
	 * Called by BrowseAdapter when an unsubscribed feed or folder is starred.
	 */
	public void AddFeed(ContentWrapper item)
	{
		MppServerBase ps;
		if (item.Type == ContentWrapper.ItemType.Feed)
			ps = new MppRSSFeedAdd(this, item.Id);
		else
			ps = new MppRSSBookmarkAdd(this, item.Id);
		// The pending flag is set before sendRequest refreshes the adapter, so the row shows its
		// waiting state at once; onRequestFinished clears it.
		item.IsRequestedAdd = true;
		sendRequest(ps, item);
	}

	/**
	 * Called by BrowseAdapter when a subscribed feed or folder is unstarred.
	 */
	public void RemoveFeed(ContentWrapper item)
	{
		MppServerBase ps;
		if (item.Type == ContentWrapper.ItemType.Feed)
			ps = new MppRSSFeedDelete(this, item.Id);
		else
			ps = new MppRSSBookmarkDelete(this, item.Id);
		item.IsRequestedDelete = true;
		sendRequest(ps, item);
	}

	private void sendRequest(MppServerBase ps, ContentWrapper item)
	{
		// The row is stored before the thread starts, so it is in the map when the finish callback
		// looks the request up.
		mRequests.put(ps, item);
		mAdapter.onChanged();
		new Thread(ps).start();
	}

	@Override
	public void onFinishedProgress(final MppServerBase ps, int completionCode)
	{
		super.onFinishedProgress(ps, completionCode);
		// The adapter and toasts are touched only from the posted runnable, on the handler's
		// thread.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				onRequestFinished(ps);
			}
		});
	}

	/**
	 * Runs on the UI thread once a request has finished.
	 */
	private void onRequestFinished(MppServerBase ps)
	{
		Diagnostics.d(TAG, "onRequestFinished - " + ps.getCallId() + " error:" + ps.isResponeError());
		switch (ps.getCallId())
		{
			case 304:
				mAdapter.setContent(mCatalog.getCatalogCache());
				mAdapter.onChanged();
				break;
			case 313:
			case 317:
			case 314:
			case 324:
				ContentWrapper item = mRequests.remove(ps);
				item.IsRequestedAdd = false;
				item.IsRequestedDelete = false;
				// On failure the pending flags are cleared but the subscription state is left as
				// it was, and the server's message is shown.
				if (ps.isResponeError())
				{
					Toast.makeText(this, ps.getResponeString(), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Calls 313 and 317 count as subscribing, 314 and 324 as unsubscribing.
					boolean subscribed = ps.getCallId() == 313 || ps.getCallId() == 317;
					GroupDataCache catalog = mCatalog.getCatalogCache();
					// The row's id is looked up both as a feed and as a bookmark; whichever the
					// cache holds gets the new flag.
					Feed feed = catalog.getFeedById(item.Id);
					if (feed != null)
						feed.Subscribed = subscribed;
					Bookmark bookmark = catalog.getBookmarkById(item.Id);
					if (bookmark != null)
						bookmark.Subscribed = subscribed;
					item.IsFavorite = subscribed;
					// The user's tree is fetched again so home shows the change.
					new Thread(new MppRSS(this, true)).start();
				}
				// Refreshed on both paths, so the row loses its pending state either way.
				mAdapter.onChanged();
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.browse_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.collapse_all:
				mAdapter.onCollapse();
				return true;
			case R.id.add_feed:
				Bookmark myFeeds = mCatalog.getCatalogCache().getMyFeedsBookmark();
				// An empty bookmark id is passed when the catalog has no bookmark for
				// getMyFeedsBookmark.
				startAddFeed(myFeeds != null ? myFeeds.Id : "");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
