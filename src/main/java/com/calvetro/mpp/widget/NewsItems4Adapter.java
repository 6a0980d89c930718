/*
 * Shows items as square grid tiles of a fixed width with a title and a thumbnail, with no bold or
 * plain styling for read state; the rest of the adapter is inherited from NewsItems6Adapter.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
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

public class NewsItems4Adapter extends NewsItems6Adapter {

	public NewsItems4Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	/**
	 * Computed once, when the class is first initialized, by converting 150 to pixels with the
	 * application context; it is then set on the grid for every tile.
	 */
	private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);

	public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView,
			ViewGroup parent) {
		// Fixed column width for the grid
		ContentGridLayout grid = (ContentGridLayout) parent;
		grid.setColumnWidth(mColumnWidth);

		View newView = null;

		// Only a recycled view whose root was inflated from news_items_4 is reused.
		if (convertView != null && convertView.getId() == R.id.news_items_4_layout)
			newView = convertView;
		else {
			newView = LayoutInflater.from(context).inflate(R.layout.news_items_4, null);
		}

		int pixels = Utils.getPixels(context, 150);
		// Width and height both equal the converted 150, which keeps each tile square and as wide
		// as the column.
		AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(pixels, pixels);
		newView.setLayoutParams(lParams);

		TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
		titleView.setText(nItem.getTitle());

		ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
		iView.setThumbnail(adapter, nItem, 0);

		return newView;
	}

}
