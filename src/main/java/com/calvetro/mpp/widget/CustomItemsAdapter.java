/*
 * Lets CustomDataManager, keyed by the bookmark's attribute string, override the behaviour of the
 * inherited items adapter. Each hook asks the manager first and falls back to the superclass when
 * the manager returns false or null. Loading items runs the superclass, then the manager, then
 * adds a placeholder, date separators and ads in that order.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.GroupDataCache;

public class CustomItemsAdapter extends BaseItemsAdapter {
	/**
	 * Stays empty when the bookmark is not in the global cache; every manager call receives this
	 * value.
	 */
	protected String mAttributes = "";

	public CustomItemsAdapter(String bookmarkId, BaseAdapter adapter,
			int noDataStringResId) {
		super(bookmarkId, adapter, noDataStringResId);

		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(
				bookmarkId);
		if (bmark != null) {
			mAttributes = bmark.getAttribute();
		}
	}
	
	public boolean isCustomAdapter()
	{
		return true;
	}

	@Override
	public Drawable getBackgroundDrawable(Context context) {
		return CustomDataManager.getInstance().getItemsBackgroundDrawable(mAttributes, context);
	}

	@Override
	public boolean providesContainerSettings() {
		return CustomDataManager.getInstance().providesContainerSettings(
				mAttributes);
	}

	@Override
	public void configureContainer(ViewGroup container) {
		CustomDataManager.getInstance().configureContainer(mAttributes,
				container);
	}

	@Override
	public boolean isEnabled(int position) {
		return CustomDataManager.getInstance().isEnabled(mAttributes,
				getItem(position));
	}

	@Override
	public boolean onItemClicked(Object oItem) {
		if (CustomDataManager.getInstance().onItemClicked(mAttributes,
						oItem))
			return true;

		return super.onItemClicked(oItem);
	}

	@Override
	public boolean onMenuItemSelected(MenuItem menuItem, Object oData) {
		if (CustomDataManager.getInstance().onMenuItemSelected(
						mAttributes, menuItem, oData))
			return true;

		return super.onMenuItemSelected(menuItem, oData);
	}

	@Override
	public void updateAvailableItems(boolean refreshFromWeb,
			boolean isBoxAdapter) {
		// The superclass loads with the box flag off; the manager then adds its own items and gets
		// the real flag.
		super.updateAvailableItems(refreshFromWeb, false);

		CustomDataManager.getInstance().updateAvailableItems(mAttributes, this,
				refreshFromWeb, isBoxAdapter);

		// An empty result gets one placeholder row with the manager's message, or the adapter's
		// no-data string resource when the manager gives none or an empty one.
		if (mItems.size() == 0) {
			String noItemsString = CustomDataManager.getInstance()
					.getNoItemsString(mAttributes);

			Context context = Configuration.getApplicationContext();

			if (noItemsString == null || noItemsString.length() == 0)
				noItemsString = context.getResources().getString(
						mNoItemsStringId);

			ListActionItem actionNoData = new ListActionItem(mBookmarkId,
					"ActionNoData", noItemsString, -1);
			mItems.add(actionNoData);
		}

		// Separators and ads are inserted after the placeholder, and ads only when some exist or
		// this is a box adapter.
		insertDateSeparators();

		if (mAds.size() > 0 || isBoxAdapter == true)
			insertAds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null view from the manager means the superclass builds the row.
		View v = CustomDataManager.getInstance().getView(mAttributes,
				parent.getContext(), getItem(position), position, convertView,
				parent);
		if (v == null)
			v = super.getView(position, convertView, parent);
		return v;
	}

}
