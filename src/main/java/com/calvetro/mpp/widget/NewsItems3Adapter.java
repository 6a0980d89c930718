/*
 * Renders a list whose first content row is a larger lead story, while every other row reuses the
 * NewsItems1Adapter row. The lead row, from news_items_3, adds an abstract with its HTML stripped.
 * When no thumbnail is shown, the lead row collapses its image column and keeps the original width
 * in a view tag.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.Date;

public class NewsItems3Adapter extends NewsItems1Adapter {

	public NewsItems3Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	public static View getView(Context context, BaseItem item, BaseItemsAdapter adapter, int position, View convertView,
			ViewGroup parent) {
		View newView = null;

		// The lead layout goes only to the row at the adapter's first content index, so the lead
		// is found by that index rather than by row 0.
		if (position != adapter.mFirstContentItemIndex)
			newView = NewsItems1Adapter.getView(context, item, adapter, position, convertView, parent);
		else {
			BaseItem nItem = item;

			// A recycled lead row is reused only when its root is news_items_3; a recycled
			// news_items_1 row is inflated again.
			if (convertView != null && convertView.getId() == R.id.news_items_3_layout)
				newView = convertView;
			else {
				newView = LayoutInflater.from(context).inflate(R.layout.news_items_3, null);
			}

			TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
			titleView.setText(nItem.getTitle());

			TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
			if (adapter.mShowHeadlineAge && !nItem.isUndated()){
				String formattedTime;
				if (nItem.isSchedule())	{
					formattedTime = Utils.formatDateSeparator(context, new Date(nItem.getTimestampLong()));
				} else {
					formattedTime = Utils.formatTimeSince(context, adapter.mNow, nItem.getTimestampLong());
				}
				timestampView.setText(formattedTime);
			} else
				timestampView.setText("");

			TextView storyView = (TextView) newView.findViewById(R.id.story_summary);

			if (nItem.isStoryRead())
				titleView.setTypeface(Typeface.DEFAULT);
			else
				titleView.setTypeface(Typeface.DEFAULT_BOLD);

			String storyTxt = nItem.getAbstractText();


			if (storyTxt != null && storyTxt.length() > 0) {
				// Each <br/> becomes a newline first, then any other tag is removed with a
				// non-greedy match. Example: "A<br/>B <b>C</b>" becomes "A", a newline, then "B
				// C".
				storyTxt = storyTxt.replaceAll("\\<br/>", "\n").replaceAll("\\<.*?>","");
				// With an empty abstract the summary is cleared below.
				storyView.setText(storyTxt);
			} else
				storyView.setText("");

			ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);

			Enclosure thumb = null;
			// With image downloads turned off in settings, no thumbnail is looked up, so the image
			// column collapses as if the item had none.
			if (AppSettings.getInstance().getDownloadImages())
				thumb = nItem.getThumbnail();

			if (thumb != null) {
				Object savedWidth = iView.getTag(R.id.headline_image);
				ViewGroup.LayoutParams ilp = iView.getLayoutParams();
				// A saved width exists only if this view was collapsed earlier; restoring it gives
				// the image its space back for the new item.
				if (savedWidth != null && ilp != null) {
					ilp.width = (Integer) savedWidth;
					iView.setLayoutParams(ilp);
				}
				iView.setThumbnail(adapter, nItem, 0);
			} else {
				// Remove space allocation for the image if there is none
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iView.getLayoutParams();
				if (lp != null) {
					// Zero width lets the text take the full row; the original width is kept
					// so a recycled row with an image can restore it.
					if (iView.getTag(R.id.headline_image) == null)
						iView.setTag(R.id.headline_image, lp.width);
					lp.width = 0;
					iView.setLayoutParams(lp);
				}
			}

			if (nItem.isVideo())
				newView.findViewById(R.id.video_image).setVisibility(View.VISIBLE);
			else
				newView.findViewById(R.id.video_image).setVisibility(View.GONE);

			if (nItem.isPaid())
				newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
			else
				newView.findViewById(R.id.key).setVisibility(View.GONE);
			
			View savedImage = newView.findViewById(R.id.story_saved);
			if(savedImage != null) {
				if(nItem.isSaved())
					savedImage.setVisibility(View.VISIBLE);
				else
					savedImage.setVisibility(View.GONE);
			}
		}
		
		return newView;
	}

}
