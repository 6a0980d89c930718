/*
 * Renders headline rows with read-state styling, author, age, an optional thumbnail, and paid and
 * saved badges. List behaviour is inherited from NewsItems1Adapter. The onImageReady override
 * resizes the image view when a bitmap arrives, matching the size getView sets for items with a
 * thumbnail.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

/**
 * News headline list view with author and thumbnail.
 */
public class NewsItems7Adapter extends NewsItems1Adapter {

	public NewsItems7Adapter(String bookmarkId, BaseAdapter callback, int noItemsStringId) {
		super(bookmarkId, callback, noItemsStringId);
	}

	@Override
	protected void onImageReady( View view, Bitmap bitmap ) {
		Context context = Configuration.getApplicationContext();
		ImageView imageView = ((ImageView) view);
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		lParams.height = Utils.getPixels(context,60);
		lParams.width = Utils.getPixels(context,60);
		imageView.setLayoutParams(lParams);
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}
	
    public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int i, View convertView, ViewGroup parent) {
    	
    	View newView;
		if (convertView != null && convertView.getId() == R.id.news_items_7_layout) {
			newView = convertView;
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			newView = inflater.inflate(R.layout.news_items_7, null);
		}
		
		TextView title = ((TextView) newView.findViewById(R.id.headline_title));
		// Stays empty when age is hidden or the item is undated, which clears a recycled
		// timestamp.
		String formattedTime = "";
        
        //apply appropriate styles for read/unread state.
        if (nItem.isStoryRead()) {
        	title.setTypeface(Typeface.DEFAULT);
        } else {
        	title.setTypeface(Typeface.DEFAULT_BOLD);
        }        
		title.setText(nItem.getTitle());

		TextView author = ((TextView) newView.findViewById(R.id.headline_author));
		String authorText = nItem.getAuthor();
		// With an author, the age uses the abbreviated format. Without one, the full format is
		// used and the author field is cleared.
		if (authorText != null && authorText.length() > 0) {
			if (adapter.mShowHeadlineAge && !nItem.isUndated())
				formattedTime = Utils.formatTimeSinceAbbreviated(context, adapter.mNow, nItem.getTimestampLong());
			author.setText(authorText);
		} else {
			if (adapter.mShowHeadlineAge && !nItem.isUndated())
				formattedTime = Utils.formatTimeSince(context, adapter.mNow, nItem.getTimestampLong());
			author.setText("");
		}
		
		TextView timestamp = ((TextView) newView.findViewById(R.id.headline_timestamp));
		timestamp.setText(formattedTime);
		
		ThumbnailImageView iView = ((ThumbnailImageView) newView.findViewById(R.id.headline_image));
		Enclosure thumb = nItem.getThumbnail();
		// Size and visibility are set on both branches because views are recycled. Without a
		// thumbnail the view shrinks to wrap content and turns INVISIBLE, which still keeps its
		// place in the layout.
		if (thumb != null) {
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) iView.getLayoutParams();
			lParams.height = Utils.getPixels(context,60);
			lParams.width = Utils.getPixels(context,60);
			iView.setLayoutParams(lParams);
			iView.setVisibility(View.VISIBLE);
			iView.setThumbnail(adapter, nItem, 0);
		} else {
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) iView.getLayoutParams();
			lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			iView.setLayoutParams(lParams);
			iView.setVisibility(View.INVISIBLE);
		}
		
		//Show the key icon only if the headlineList item is a premium story
		if (nItem.isPaid()) {
			newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
		} else {
			newView.findViewById(R.id.key).setVisibility(View.GONE);
		}

		//Show the saved icon only if the headlineList item is saved.
		View savedImage = newView.findViewById(R.id.story_saved);
		if (savedImage != null) {
			if (nItem.isSaved()) {
				savedImage.setVisibility(View.VISIBLE);
			} else {
				// The saved badge turns INVISIBLE and keeps its space, while the key badge above
				// turns GONE.
				savedImage.setVisibility(View.INVISIBLE);
			}
		}
		
		return newView;
    }
}
