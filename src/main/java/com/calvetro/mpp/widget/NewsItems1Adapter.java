/*
 * Builds the single-column headline rows for this list style; other adapters also reuse the row
 * through the static getView. updateAvailableItems has the base adapter load items without ads,
 * adds a "no items" action row when none came back, then inserts date separators and, when called
 * for, ads. getView fills a news_items_1 row from one BaseItem: a title that stays bold until
 * read, an age or schedule date, a thumbnail, video, paid and saved badges, and, for bookmarks
 * with a detail template, themed padding, font size and colour.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.Date;

public class NewsItems1Adapter extends BaseItemsAdapter {

	public NewsItems1Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		// Ads are held back at this step and added only at the end, after the placeholder row and
		// the date separators.
		super.updateAvailableItems(bRefreshData, false);

		if (mItems.size() == 0) {
			Context context = Configuration.getApplicationContext();
			String label = context.getResources().getString(mNoItemsStringId);

			// With no items, the list still shows one row, carrying the localized text for the
			// string id given to the constructor.
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", label, -1);
			mItems.add(actionNoData);
		}

		insertDateSeparators();

		// Ads are inserted when the adapter already holds some or when the caller asks for them.
		if (mAds.size() > 0 || bInsertAds)
			insertAds();
	}

	public Drawable getBackgroundDrawable(Context context) {
		String name = Configuration.getProperty("list_background_image", mBookmarkId);

		// A background is returned when the property names one: the drawable resource of that
		// name, else the downloaded image; otherwise null.
		if (name.length() > 0) {
			Drawable backgroundImage = Utils.getDrawable(context, name);

			if (backgroundImage == null) {
				// When no resource matches the name, the generic list_background_image resource is
				// used as a fallback, and the named image is fetched as an enclosure.
				backgroundImage = Utils.getDrawable(context, "list_background_image");
				Enclosure brandingHeaderEnclosure = new Enclosure("image/", name, "", "", mBookmarkId);

				Bitmap headerImage = brandingHeaderEnclosure.getBitmap();

				if (headerImage == null) {
					// If the image is not downloaded yet, this adapter is registered to be told
					// when it arrives, and the fallback, which may be null, is returned for now.
					brandingHeaderEnclosure.setImageReadyListener(this, null);
					return backgroundImage;
				}

				backgroundImage = new BitmapDrawable(headerImage);
				return backgroundImage;
			}
			return backgroundImage;
		}

		return null;
	}

	public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView,
			ViewGroup parent) {
		View newView = null;

		// A recycled view is reused only when its root id shows it was inflated from news_items_1.
		if (convertView != null && convertView.getId() == R.id.news_items_1_layout)
			newView = convertView;
		else {
			newView = LayoutInflater.from(context).inflate(R.layout.news_items_1, null);
		}

		TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
		if (nItem.isStoryRead())
			titleView.setTypeface(Typeface.DEFAULT);
		else
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setText(nItem.getTitle());

		TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
		// An age is shown only when the adapter enables it and the item has a date. Schedule items
		// show their date; other items show the time elapsed since the adapter's mNow.
		if (adapter.mShowHeadlineAge && !nItem.isUndated()) {
			String formattedTime;
			if (nItem.isSchedule())	{
				formattedTime = Utils.formatDateSeparator(context, new Date(nItem.getTimestampLong()));
			} else {
				formattedTime = Utils.formatTimeSince(context, adapter.mNow, nItem.getTimestampLong());
			}
			timestampView.setText(formattedTime);
		} else
			timestampView.setText("");

		ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
		iView.setThumbnail(adapter, nItem, 0);

		if (nItem.isVideo())
			newView.findViewById(R.id.video_image).setVisibility(View.VISIBLE);
		else
			newView.findViewById(R.id.video_image).setVisibility(View.GONE);

		if (nItem.isPaid())
			newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
		else
			newView.findViewById(R.id.key).setVisibility(View.GONE);
			
		View savedImage = newView.findViewById(R.id.story_saved);
		// The saved marker is optional in the layout, so the row is left alone when the view is
		// missing.
		if(savedImage != null) {
			if(nItem.isSaved())
				savedImage.setVisibility(View.VISIBLE);
			else
				savedImage.setVisibility(View.GONE);
		}
		String bookmarkId = nItem.getBookmarkId();
		
		// Theming applies only to bookmarks that define a detail template, and never inside a
		// SavedItemsAdapter list.
		if (Configuration.getProperty("detail_template", bookmarkId).length() > 0) {
			if (!(adapter instanceof SavedItemsAdapter)) {
				int iMarginTop = 0, iMarginLeft = 0, iMarginRight = 0, iMarginBottom = 0;
				// A margin that fails to parse stops the remaining ones. For example, if top
				// parses and left throws, top keeps its value and left, right and bottom stay 0.
				try {
					iMarginTop += Configuration.parseThemeMeasurementValue(Configuration.getProperty("list_item_margin_top", bookmarkId));
					iMarginLeft += Configuration.parseThemeMeasurementValue(Configuration.getProperty("list_item_margin_left", bookmarkId));
					iMarginRight += Configuration.parseThemeMeasurementValue(Configuration.getProperty("list_item_margin_right", bookmarkId));
					iMarginBottom += Configuration.parseThemeMeasurementValue(Configuration.getProperty("list_item_margin_bottom", bookmarkId));
				} catch (NumberFormatException e) {
				}
				newView.setPadding(iMarginLeft, iMarginTop, iMarginRight, iMarginBottom);
				
				// 12 is kept when the property does not parse as a float; setTextSize treats the
				// value as scaled pixels.
				float fontSize = 12f;
				try {
					fontSize = new Float(Configuration.getProperty("list_headline_font_size", bookmarkId));
				} catch (NumberFormatException e) {
				}
				titleView.setTextSize(fontSize);
				
				int themeColor = 0;
				// A colour property that is empty or not hex keeps the headline's own colour.
				try {
					// A focused title takes the selected colour and any other title takes the
					// headline colour; the property holds the hex digits without the leading #.
					if(titleView.hasFocus()) {
						themeColor = Color.parseColor("#" + Configuration.getProperty("list_item_selected_font_color", bookmarkId));
					} else {
						themeColor = Color.parseColor("#" + Configuration.getProperty("list_headline_font_color", bookmarkId));
					}
					titleView.setTextColor(themeColor);
				} catch (IllegalArgumentException e) {
				}
				
			}
		}

		return newView;
	}

}
