package com.calvetro.mpp;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.ContentAdapter;
import com.calvetro.mpp.widget.ContentLayoutAdapter;
import com.calvetro.mpp.widget.ContentViewGroup;
import com.calvetro.mpp.widget.IContentLayout;
import com.calvetro.mpp.widget.NavigatorLayout;

/**
 * A navigator over a set of folders joined to the paged content of those folders: the navigator
 * (R.id.navigator) reports tab and group changes, the content (R.id.content_layout) shows one
 * page per navigator item and reports the page the user scrolled to.
 */
public class BaseItemListActivity extends BaseActivity implements GroupChanged, ContentViewGroup.ViewChangeListener {
	private static final String TAG = "BaseItemListActivity";

	protected NavigatorLayout mNavigator = null;
	protected ContentViewGroup mContentLayout = null;
	protected ContentAdapter mContentAdapter = null;
	protected boolean mIsSubNavigator = false;
	protected String mBookmarkId = "";

	private String mGroupId = "";
	private int mAdapterPosition = 0;
	/**
	 * -1 means no row is selected.
	 */
	private int mListPosition = -1;
	private int mGroupPosition = -1;
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();

	public NavigatorLayout getNavigator() {
		return mNavigator;
	}

	/**
	 * The page on screen, or null when there is none yet.
	 */
	public IContentLayout getContentView() {
		View view = mContentLayout != null ? mContentLayout.getCurrentScreenView() : null;
		return (view instanceof IContentLayout) ? (IContentLayout)view : null;
	}

	public int getAdapterPosition() { return mAdapterPosition; }
	public void setAdapterPosition(int position) { mAdapterPosition = position; }
	public int getListPosition() { return mListPosition; }
	public void setListPosition(int position) { mListPosition = position; }
	public void setGroupPosition(int position) { mGroupPosition = position; }

	/**
	 * content_list_activityN for navigator N; unknown numbers get the default navigator 4.
	 */
	protected static int getContentLayoutId(int navigator) {
		switch (navigator) {
		case 1: return R.layout.content_list_activity1;
		case 2: return R.layout.content_list_activity2;
		case 3: return R.layout.content_list_activity3;
		case 5: return R.layout.content_list_activity5;
		case 6: return R.layout.content_list_activity6;
		case 7: return R.layout.content_list_activity7;
		case 8: return R.layout.content_list_activity8;
		case 9: return R.layout.content_list_activity9;
		default: return R.layout.content_list_activity4;
		}
	}

	/**
	 * Shows the layout of navigator number navigator and joins its navigator to the content.
	 * Subclasses call this from onCreate.
	 *
	 * @param isSubNavigator - true for a folder below home
	 * @param bookmarkId - the folder, "" for the navigator's default
	 */
	protected void setupNavigator(Bundle savedInstanceState, int navigator, boolean isSubNavigator, String bookmarkId) {
		Diagnostics.d(TAG, "setupNavigator " + navigator + " sub=" + isSubNavigator + " id=" + bookmarkId);
		mIsSubNavigator = isSubNavigator;
		mBookmarkId = bookmarkId;

		setContentView(getContentLayoutId(navigator));
		mNavigator = (NavigatorLayout)findViewById(R.id.navigator);
		mContentLayout = (ContentViewGroup)findViewById(R.id.content_layout);
		if (mContentLayout != null)
			mContentLayout.setViewChangeListener(this);

		createNavigator(savedInstanceState);
	}

	/**
	 * (Re)builds the navigator for the folder, the content pages over its adapter, and selects the
	 * current group. Run again when the folder tree changes.
	 */
	private void createNavigator(Bundle savedInstanceState) {
		mNavigator.onCreate(savedInstanceState, mIsSubNavigator, mBookmarkId);
		mContentAdapter = new ContentAdapter(this, mNavigator.getAdapter());
		if (mContentLayout != null)
			mContentLayout.setAdapter(mContentAdapter);
		mNavigator.addNotifyListener(this);
		mNavigator.initializeTopGroup(mGroupId);

		// Navigators that select nothing at start still show their first page.
		if (mContentLayout != null && mContentLayout.getChildCount() == 0)
			mContentLayout.setCurrentScreen(0);
	}

	/**
	 * The folder of the page on screen.
	 */
	protected String getShownBookmarkId() {
		String id = "";
		if (mContentLayout != null && mContentAdapter != null)
			id = mContentAdapter.getBookMarkId(mContentLayout.getCurrentScreen());
		return id.length() > 0 ? id : mBookmarkId;
	}

	/**
	 * Lets the controller, else the navigator and the page on screen, ask for stale data, then
	 * sets up the fixed ads of the folder shown.
	 */
	protected void checkStaleData() {
		if (!onHandleCheckStateData()) {
			mNavigator.onHandleCheckStaleData();
			IContentLayout view = getContentView();
			if (view != null && view.getAdapter() != null)
				view.getAdapter().onCheckStaleData();
			adjustFixedAds(getShownBookmarkId());
		}
	}

	/**
	 * Rebinds every content page to the cached data.
	 */
	protected void refreshContent() {
		if (mContentLayout == null)
			return;
		int count = mContentLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mContentLayout.getChildAt(i);
			if (child instanceof IContentLayout) {
				IContentLayout layout = (IContentLayout)child;
				ContentLayoutAdapter adapter = layout.getAdapter();
				if (adapter != null) {
					if (adapter.getItemsAdapter() != null)
						adapter.refreshItemAdapter();
					else
						adapter.initAdapter();
					adapter.notifyDataSetChanged();
				}
				layout.invalidateViews();
			}
		}
	}

	/*
	 * Lifecycle
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mNavigator != null) {
			mNavigator.onResume();
			ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
			refreshContent();
			checkStaleData();
		}
	}

	@Override
	protected void onPause() {
		if (mNavigator != null) {
			ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
			mNavigator.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mNavigator != null)
			mNavigator.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mNavigator != null)
			mNavigator.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mNavigator != null && mNavigator.onBackKeyPressed())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null && mNavigator != null)
			dialog = mNavigator.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (mNavigator != null && mNavigator.onPrepareDialog(id, dialog))
			return;
		super.onPrepareDialog(id, dialog);
	}

	/*
	 * GroupChanged
	 */
	public void onTabChanged(String bookmarkId) {
		Diagnostics.d(TAG, "onTabChanged - " + bookmarkId);
		ItemsDataCache.getInstance().setTopTab(bookmarkId, false);

		// The navigator now lists other groups, so the pages are built again; the group change
		// that follows selects the page.
		mContentAdapter.updateAvailableItems();
		if (mContentLayout != null)
			mContentLayout.setAdapter(mContentAdapter);
	}

	public void onGroupChanged(String bookmarkId) {
		Diagnostics.d(TAG, "onGroupChanged - " + bookmarkId);
		if (!bookmarkId.equals(mGroupId)) {
			mGroupId = bookmarkId;
			mAdapterPosition = 0;
			mListPosition = -1;
			mGroupPosition = -1;
		}
		ItemsDataCache.getInstance().setTopBookmark(bookmarkId, false);

		if (mContentLayout != null)
			mContentLayout.setCurrentScreen(mContentAdapter.getCategoryIndex(bookmarkId));
		adjustFixedAds(getShownBookmarkId());
	}

	/*
	 * ContentViewGroup.ViewChangeListener
	 */
	public void onFinishedScroll(View newView) {
		// The user paged to another folder: the navigator selects it and reports it back.
		String id = mContentAdapter.getBookMarkId(mContentLayout.getCurrentScreen());
		Diagnostics.d(TAG, "onFinishedScroll - " + id);
		mNavigator.setTopGroup(id);
	}

	public void onLayoutClicked() {
	}

	/**
	 * Called from the server threads when item data changed. A changed folder tree rebuilds the
	 * navigator; otherwise the pages show the new data. The flags are read here, as the caller
	 * resets them once the observers return.
	 */
	class LocalDataChangedListener extends DataChangedListener {
		@Override
		public void onChanged() {
			final boolean structureModified = GroupDataCache.getInstance().isStructureModified();
			final boolean ignoreDefaults = GroupDataCache.getInstance().isIgnoreDefaltsSet();
			mHandler.post(new Runnable() {
				public void run() {
					Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION! structure=" + structureModified);
					if (structureModified) {
						if (ignoreDefaults)
							mNavigator.ignoreDefaultAttributes();
						createNavigator(null);
					} else {
						refreshContent();
					}
				}
			});
		}
	}
}
