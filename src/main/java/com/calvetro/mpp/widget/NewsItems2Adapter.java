/*
 * Shows items as square grid tiles of a fixed width, each with a title that stays bold until read
 * and a thumbnail; all other adapter behaviour is inherited from NewsItems6Adapter.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class NewsItems2Adapter extends NewsItems6Adapter {

	public NewsItems2Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	/**
	 * Computed once, when the class is first initialized, by converting 150 to pixels with the
	 * application context.
	 */
	private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);

	/**
	 * The parent must be a ContentGridLayout or the cast throws; the column width is set on it for
	 * every tile.
	 */
	public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView,
			ViewGroup parent) {
		// Fixed column width for the grid
		ContentGridLayout grid = (ContentGridLayout) parent;
		grid.setColumnWidth(mColumnWidth);

		View newView = null;

		if (convertView != null && convertView.getId() == R.id.news_items_2_layout)
			newView = convertView;
		else {
			newView = LayoutInflater.from(context).inflate(R.layout.news_items_2, null);
		}

		int pixels = Utils.getPixels(context, 150);
		// Each tile gets the column width for both width and height, so it is square whatever size
		// the inflated layout asks for.
		AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(pixels, pixels);
		newView.setLayoutParams(lParams);

		TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
		if (nItem.isStoryRead())
			titleView.setTypeface(Typeface.DEFAULT);
		else
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setText(nItem.getTitle());

		ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
		iView.setThumbnail(adapter, nItem, 0);

		return newView;
	}

}
