/*
 * Builds square grid tiles of item thumbnails, falling back to the title when no thumbnail is set.
 * The static getView sets the grid's column width, reuses or inflates the tile and gives it a
 * fixed square size. The overrides turn off list dividers, date separators and ads, and take the
 * background from the "list_background_image" setting.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

/**
 * View adapter for the "Grid" template.
 */

public class NewsItems6Adapter extends BaseItemsAdapter {
	
	/**
	 * Computed once when the class loads, from the application context, so that context must exist
	 * before this class is first used.
	 */
	private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(),100);

	public NewsItems6Adapter(String bookmarkId, BaseAdapter callback, int noItemsStringId) {
		super(bookmarkId, callback, noItemsStringId);
	}
	
	@Override
	public boolean usesListItemDivider() {
		return false;
	}

    @Override
    public void insertDateSeparators() {
    	//no op
    }
    
    @Override
    public void insertAds() {
    	//no op
    }
    
    @Override
    public Drawable getBackgroundDrawable(Context context) {
        String name = Configuration.getProperty("list_background_image");
        // An empty setting means no background, returned as null.
        if (name.length() > 0) {
        	return Utils.getDrawable(context, name);
        }
        return null;
    }

    public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
		
		// The parent must be a ContentGridLayout or this cast fails.
		ContentGridLayout grid = (ContentGridLayout) parent;
		grid.setColumnWidth(mColumnWidth);
    	View newView;
		if (convertView != null && convertView.getId() == R.id.news_items_6_layout) {
			newView = convertView;
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			newView = inflater.inflate(R.layout.news_items_6, null);
		}
		
		int pixels = Utils.getPixels(context,100);
		// Set on every call so reused and freshly inflated tiles get the same square size from
		// Utils.getPixels of 100.
		AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(pixels, pixels);
		newView.setLayoutParams(lparams);

		TextView title = ((TextView) newView.findViewById(R.id.headline_title));
		title.setText(nItem.getTitle());
		
		ThumbnailImageView iView = ((ThumbnailImageView) newView.findViewById(R.id.headline_image));
		
		// The title is only shown when no thumbnail is available
		if ( iView.setThumbnail(adapter, nItem, 0)) {
			title.setVisibility(View.GONE);
		}
		else {
			title.setVisibility(View.VISIBLE);
		}
		
		return newView;
	}
}
