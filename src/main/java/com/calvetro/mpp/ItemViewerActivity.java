package com.calvetro.mpp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.widget.BaseItemsAdapter;
import com.calvetro.mpp.widget.ContentViewGroup;
import com.calvetro.mpp.widget.ItemView;
import com.calvetro.mpp.widget.StoryAdapter;
import com.calvetro.mpp.widget.StoryView;

/**
 * Story detail screen: pages through the stories of one folder in a ContentViewGroup, with the
 * position line, the nav buttons and the current view's button bar.
 */
public class ItemViewerActivity extends BaseActivity implements ContentViewGroup.ViewChangeListener
{
	private static final String TAG = "ItemViewerActivity";

	/** Request code of the subscriber login (AuthActivity) started by a paid story. */
	public static final int ITEM_RC_SUBSCRIPTION = 102;
	private static final int ITEM_RC_TEXTSIZE = 103;
	/** How often the story on screen may refresh its live data (the view keeps to its TTL). */
	private static final int REALTIME_CHECK_DELAY = 10000;

	private String mBookmarkId = "";
	private String mStoryId = null;
	private String mItemsOrder = null;
	private String mCustomAdapter = null;
	private boolean mFromPush = false;
	private int mWidgetId = 0;
	private ContentViewGroup mStoryLayout = null;
	private BaseItemsAdapter mAdapter = null;

	/**
	 * A new story list for the folder (an update on the server's answer) rebuilds the pages,
	 * keeping the story on screen.
	 */
	private final DataChangedListener mDataChangeListener = new DataChangedListener()
	{
		@Override
		public void onChanged()
		{
			// Nothing is rebuilt while the group structure is marked modified. Otherwise the
			// rebuild is posted to mHandler rather than run inside the observer call.
			if (!GroupDataCache.getInstance().isStructureModified())
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// Passing -1 makes showItems find the page by mStoryId, so the story on
						// screen stays in place after the rebuild.
						showItems(-1);
					}
				});
			}
		}
	};

	private final Runnable mRealtimeCheck = new Runnable()
	{
		public void run()
		{
			View current = getCurrentView();
			if (current instanceof ItemView)
			{
				((ItemView)current).onCheckRealtimeData();
			}
			// Reposts itself, so the check repeats every REALTIME_CHECK_DELAY until onPause
			// removes it.
			mHandler.postDelayed(this, REALTIME_CHECK_DELAY);
		}
	};

	private final View.OnClickListener mOnClickNavButton = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			View current = getCurrentView();
			if (v.getId() == R.id.nav_home)
			{
				goHome();
			}
			else if (current instanceof ItemView)
			{
				((ItemView)current).onClickNavButton(v.getId());
				// The button's action may change which nav buttons apply, so they are worked out
				// again.
				setupNavigatorButtons(current);
			}
		}
	};

	public ItemViewerActivity()
	{
		super();
		setActivityLayoutId(R.layout.itemdetail);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mBookmarkId = intent.getStringExtra("BOOKMARKID");
		mStoryId = intent.getStringExtra("STORY_ID");
		mItemsOrder = intent.getStringExtra("ITEMS_ORDER");
		mCustomAdapter = intent.getStringExtra("CUSTOMADAPTER");
		int position = intent.getIntExtra("ITEMPOSITION", -1);
		mFromPush = intent.getBooleanExtra("FROMPUSHMESSAGE", false);
		mWidgetId = intent.getIntExtra("widgetId", 0);
		// Widgets open the story they show, so they ask for the saved position to be ignored.
		if (savedInstanceState != null && intent.getBooleanExtra("restoreState", true))
		{
			mStoryId = savedInstanceState.getString("STORY_ID", mStoryId);
			// The saved story id wins over the intent's position. Position -1 makes showItems look
			// the story up by id.
			position = -1;
		}
		Diagnostics.d(TAG, "onCreate - " + mBookmarkId + " story:" + mStoryId + " push:" + mFromPush + " widget:" + mWidgetId);

		mStoryLayout = (ContentViewGroup)findViewById(R.id.story_layout);
		mStoryLayout.setViewChangeListener(this);
		showItems(position);
		adjustFixedAds(mBookmarkId);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered here and unregistered in onPause, so a paused viewer never rebuilds its
		// pages.
		ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
		mHandler.postDelayed(mRealtimeCheck, REALTIME_CHECK_DELAY);
	}

	@Override
	public void onPause()
	{
		ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
		mHandler.removeCallbacks(mRealtimeCheck);
		super.onPause();
	}

	/**
	 * Builds the adapter the extras name and shows the story mStoryId, or the given position when
	 * it is 0 or more.
	 */
	private void showItems(int position)
	{
		// Cleared first so that a failed custom adapter falls back to StoryAdapter below.
		mAdapter = null;
		// A custom adapter (the football roster) is named by class and built with the same
		// (bookmarkId, itemsOrder) constructor as StoryAdapter.
		if (mCustomAdapter != null)
		{
			try
			{
				// The named class must extend BaseItemsAdapter and have a public (String, String)
				// constructor. Any failure is logged and StoryAdapter is used.
				mAdapter = (BaseItemsAdapter)Class.forName(mCustomAdapter)
						.getConstructor(String.class, String.class).newInstance(mBookmarkId, mItemsOrder);
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, e);
			}
		}
		if (mAdapter == null)
		{
			mAdapter = new StoryAdapter(mBookmarkId, mItemsOrder);
		}

		// The default is the first story. It is used when mStoryId is null, unknown in the cache,
		// or there is no cache.
		if (position < 0)
		{
			position = 0;
			BookmarkItem itemsCache = mAdapter.getItemsCache();
			if (itemsCache != null && mStoryId != null)
			{
				BaseItem item = itemsCache.getItem(mStoryId);
				if (item != null)
				{
					position = mAdapter.getItemPosition(item);
				}
			}
		}

		// With no drawable from the adapter, the layout keeps whatever background it had.
		Drawable drawable = mAdapter.getBackgroundDrawable(this);
		if (drawable != null)
		{
			mStoryLayout.setBackgroundDrawable(drawable);
		}
		mStoryLayout.setAdapter(mAdapter);
		if (mAdapter.getCount() > 0)
		{
			mStoryLayout.setCurrentScreen(position);
		}
		// Called directly so the position line and buttons are set even when there are no stories.
		onFinishedScroll(mStoryLayout.getCurrentScreenView());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		View current = getCurrentView();
		if (current instanceof ItemView)
		{
			((ItemView)current).onSaveInstanceState(outState);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Opened from a push message or a widget, the viewer is alone in its task, so back goes
		// to the home screen instead of leaving the app.
		if ((mFromPush || mWidgetId > 0) && isTaskRoot())
		{
			goHome();
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void goHome()
	{
		Intent intent = new Intent(this, ContentListActivity.class);
		// CLEAR_TOP returns to a ContentListActivity already in the task, closing what was above
		// it. finish also closes the viewer when none was there.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns the view of the story on screen, or null when the folder has no stories.
	 */
	public View getCurrentView()
	{
		return mStoryLayout != null ? mStoryLayout.getCurrentScreenView() : null;
	}

	/*
	 * ContentViewGroup.ViewChangeListener
	 */
	@Override
	public void onFinishedScroll(View v)
	{
		TextView tv = (TextView)findViewById(R.id.position_text);
		if (v instanceof ItemView)
		{
			ItemView sView = (ItemView)v;
			if (sView.getNewsItem() != null)
			{
				// between two stories the interstitial may take the screen, as configured
				if (mStoryId != null && !mStoryId.equals(sView.getNewsItem().getId()))
				{
					AdvertisingCache.getInstance().showInterstitialAd(mBookmarkId);
				}
				mStoryId = sView.getNewsItem().getId();
			}
			String fmt = getResources().getString(R.string.item_of);
			// The screen index counts from 0. The third of 12 stories gives the arguments 3 and
			// 12.
			tv.setText(String.format(fmt, mStoryLayout.getCurrentScreen() + 1, mAdapter.getCount()));

			setupNavigatorButtons(sView);
			adjustButtonBar(sView);
			sView.requestItemDetails();
			sView.onFinishedScroll();
		}
		else
		{
			tv.setText("");
			setupNavigatorButtons(null);
			adjustButtonBar(null);
		}
	}

	@Override
	public void onLayoutClicked()
	{
	}

	/**
	 * Rebuilds the button bar from the view's button layout; the bar is hidden when the view has
	 * none or none of its buttons is visible.
	 */
	public void adjustButtonBar(ItemView v)
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.action_bar_internal);
		ll.removeAllViews();
		int nVisible = 0;
		// An id of 0, or no view, means no buttons; the bar is then hidden below.
		int btnID = v != null ? v.getButtonBarContentId() : 0;
		if (btnID > 0)
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(btnID, ll, true);
			v.updateButtonBarButtons(ll);
			for (int i = 0; i < ll.getChildCount(); i++)
			{
				if (ll.getChildAt(i).getVisibility() == View.VISIBLE)
					nVisible++;
			}
		}
		ll.setVisibility(nVisible == 0 ? View.GONE : View.VISIBLE);
	}

	private void setupNavigatorButtons(View contentview)
	{
		LinearLayout vGroup = (LinearLayout)findViewById(R.id.nav_buttons);
		for (int i = 0; i < vGroup.getChildCount(); i++)
		{
			View btn = vGroup.getChildAt(i);
			if (onIsNavButtonEnabled(btn.getId(), contentview))
			{
				// A listener is set only on enabled buttons. Disabled ones are just hidden.
				btn.setOnClickListener(mOnClickNavButton);
				btn.setVisibility(View.VISIBLE);
			}
			else
			{
				btn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean onIsNavButtonEnabled(int id, View contentview)
	{
		// Without an ItemView on screen, every nav button is disabled.
		return contentview instanceof ItemView && ((ItemView)contentview).isNavButtonEnabled(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.story_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		View current = getCurrentView();
		switch (item.getItemId())
		{
			case R.id.open_in_browser:
				if (current instanceof ItemView)
				{
					ContentUtils.openInBrowser(this, ((ItemView)current).getNewsItem());
				}
				return true;
			case R.id.text_size:
				Intent intent = new Intent(this, TextSizeActivity.class);
				intent.putExtra("PositiveButtonText", android.R.string.ok);
				intent.putExtra("NegativeButtonText", android.R.string.cancel);
				startActivityForResult(intent, ITEM_RC_TEXTSIZE);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		View current = getCurrentView();
		if (current instanceof StoryView)
		{
			StoryView sView = (StoryView)current;
			BaseItem story = sView.getNewsItem();
			switch (item.getItemId())
			{
				case R.id.zoom_image:
					sView.handleZoomImage();
					return true;
				case R.id.slide_show:
					// Opens the full-screen viewer on this story's images, starting at the first.
					ContentUtils.viewFullImages(this, story.getBookmarkId(), story.getId(), 0);
					return true;
				case R.id.view_caption:
					Enclosure image = story.getArticleImage();
					Toast.makeText(this, Html.fromHtml(image.getContent()), Toast.LENGTH_LONG).show();
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ITEM_RC_SUBSCRIPTION && resultCode == RESULT_OK)
		{
			// Signed in: the folder's update carries the new token, the server's answer sets the
			// authorisation (MppRSSHandler), and the rebuilt pages then fetch the paid story in full.
			new Thread(new MppRSS(this, mBookmarkId, true)).start();
		}
		else if (requestCode == ITEM_RC_TEXTSIZE && data != null && data.getIntExtra("SelectedButton", 1) == 0)
		{
			// TextSizeActivity has stored the size; every story page on hand takes it.
			float size = AppSettings.getInstance().getTextSize();
			for (int i = 0; i < mStoryLayout.getChildCount(); i++)
			{
				View child = mStoryLayout.getChildAt(i);
				if (child instanceof StoryView)
				{
					((StoryView)child).updateTextSize(size);
					// Redrawn so the new size shows at once.
					child.invalidate();
				}
			}
		}
	}

	/**
	 * Dialogs not created by the controller or the custom data handlers belong to the story on
	 * screen.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		// The base class is asked first; the current view only gets ids it did not handle.
		Dialog dialog = super.onCreateDialog(id);
		View current = getCurrentView();
		if (dialog == null && current instanceof ItemView)
		{
			dialog = ((ItemView)current).onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		// Preparing always reaches the current view as well, whichever side created the dialog.
		super.onPrepareDialog(id, dialog);
		View current = getCurrentView();
		if (current instanceof ItemView)
		{
			((ItemView)current).onPrepareDialog(id, dialog);
		}
	}
}
