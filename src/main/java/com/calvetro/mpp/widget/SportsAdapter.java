/*
 * Groups a bookmark's items into buckets by day, month or soccer round and shows one bucket at a
 * time under a selector row. updateAvailableItems sorts the items, builds mBuckets and picks
 * mDatePosition. It then rebuilds mItems as the selector ListActionItem followed by the chosen
 * bucket's items, or leaves the items flat when there is no bucketing. getView draws the selector
 * as radio buttons, an arrowed label, a spinner or a plain header, depending on mDateSelector.
 * Every selector listener calls updateItemsFromBucket, which swaps the content items and tells the
 * parent adapter to refresh, so the selector state only exists after updateAvailableItems has
 * filled it.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SportsAdapter extends BaseItemsAdapter
{
	private static final String TAG = "SportsScoresAdapter";

	/**
	 * Id of the ListActionItem that marks the selector row; getView draws it and
	 * updateItemsFromBucket keeps it at the head of mItems.
	 */
	protected static final String ACTION_DATE_SELECTOR = "ActionDateSelector";
	protected static final String ACTION_GROUP_HDR = "ActionGroupHeader";
	/**
	 * Bundle key under which onSaveInstanceState stores mDatePosition.
	 */
	protected static final String BUCKET_POSITION = "BucketPosition";

	// The way the data is bucketed/filtered
	public static final int BUCKET_BY_NONE = 0;
	/**
	 * Day, month and round bucketing sort items by timestamp first; BUCKET_BY_NONE keeps the
	 * source order and puts items straight into mItems with no buckets or selector.
	 */
	public static final int BUCKET_BY_DAY = 1;
	public static final int BUCKET_BY_MONTH = 2;
	public static final int BUCKET_BY_ROUND = 3;
	public static final int BUCKET_BY_OUTCOME = 4;

	/**
	 * Buckets in the order they were first created; an index here is the value held in
	 * mDatePosition, the radio tab number and the spinner position.
	 */
	protected ArrayList<DateBucket> mBuckets;
	/**
	 * Index into mBuckets of the bucket whose items are listed, or -1 while updateAvailableItems
	 * has not chosen one.
	 */
	protected int mDatePosition;
	/**
	 * Selector style for getView: 0 radio buttons, 1 label with arrows, 2 spinner, 3 plain group
	 * header; set from the bucket count in updateAvailableItems.
	 */
	protected int mDateSelector;
	protected int mBucketType = BUCKET_BY_DAY;

	public SportsAdapter(String bookmarkId, BaseAdapter parentAdapter, int noItemsStringId, int nBucketType)
	{
		// A zero string id falls back to the no-scores message, which is used for the empty
		// placeholder row.
		super(bookmarkId, parentAdapter, noItemsStringId != 0 ? noItemsStringId: R.string.no_scores);
		mBucketType = nBucketType;
	}

	@Override
	public int getBucketCount()
	{
		return mBuckets!=null ? mBuckets.size() : 0;
	}

	@Override
	public int getBucketItemsCount(int bucketpos)
	{
		// Positions at or past the bucket count, or any position before buckets exist, report 0
		// items.
		if (mBuckets!= null && bucketpos < mBuckets.size())
		{
			DateBucket bucket = mBuckets.get(bucketpos);
			if (bucket.Items != null)
				return bucket.Items.size();
		}
		return 0;
	}

	@Override
	public Object getBucketItem(int bucketpos, int index)
	{
		if (mBuckets!= null && bucketpos < mBuckets.size())
		{
			DateBucket bucket = mBuckets.get(bucketpos);
			if (bucket.Items != null)
				return bucket.Items.get(index);
		}
		return null;
	}

	/**
	 * Save the date position so it can be restored later.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(BUCKET_POSITION, mDatePosition);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState)
	{
		// Bundle.getInt gives 0 when the key is absent; -1 is stored when no bucket was chosen,
		// and then the current list is left as it is.
		int position = savedState.getInt(BUCKET_POSITION);
		if (position != -1)
			updateItemsFromBucket(position);
	}

	@Override
	public Drawable getBackgroundDrawable(Context context)
	{
		String name = Configuration.getProperty("sports_items_background");
		// An empty property means no background, so null is returned.
		if (name.length() > 0)
			return Utils.getDrawable(context, name);
		else
			return null;
	}

	@Override
	public String getItemsOrder()
	{
		ArrayList<Object> items;
		StringBuilder sbOrder = new StringBuilder();
		// Before the first update there are no buckets and the result is an empty string.
		if (mBuckets != null)
		{
			// Uses the selected bucket's items, or mItems when no valid bucket is selected; for a
			// bucket holding items with ids 7 and 9 plus an ad, the result is "7,9".
			if (mDatePosition >= 0 && mDatePosition < mBuckets.size())
				items = mBuckets.get(mDatePosition).Items;
			else
				items = mItems;

			for (Object item: items)
			{
				if (item instanceof BaseItem)
				{
					if (sbOrder.length()>0)
						sbOrder.append(",");
					sbOrder.append(((BaseItem)item).getId());
				}
			}
		}
		return sbOrder.toString();
	}

	@Override
	public boolean usesCustomSort()
	{
		return true;
	}
	
	protected void onSortItems(List<BaseItem> items)
	{
		// Sorts the given list in place by ascending timestamp; the other bucket types keep the
		// order the bookmark supplies.
		if (mBucketType == BUCKET_BY_DAY || mBucketType == BUCKET_BY_MONTH || mBucketType == BUCKET_BY_ROUND)
			Collections.sort(items, new SortChron());
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		Context context = Configuration.getApplicationContext();
		Date dt;
		int saveDatePosition = -1;

		// mAds is rebuilt on every call, and insertAds runs at the end when any ads were carried
		// over or bInsertAds asks for them.
		mAds.clear();

		// A refresh keeps the selected bucket index and the ads already in the list, since both
		// are wiped below.
		if (bRefreshData)
		{
			// To maintain our place, we need to save the date position.
			saveDatePosition = mDatePosition;
			// Save any Ad Items to append after update.
			for (Object item : mItems)
			{
				if (item instanceof AdvertisingCache.AdvertisingItem)
					mAds.add((AdvertisingCache.AdvertisingItem)item);
			}
		}

		if (mBuckets != null)
			mBuckets.clear();
		mBuckets = new ArrayList<>();
		mContentItemCount = 0;
		mItems.clear();
		Diagnostics.d(TAG,"update Available items:" + mBookmarkId);

		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
		if (bItem != null)
		{
			List<BaseItem> stories = bItem.getItems();
			Date curDate = Utils.MaximumDate;
			DateBucket bucket = null;
			String curRound = "";
			int nCount;
			boolean bDaySelected = false;
			// mDatePosition is recomputed below; the position saved above replaces it later if it
			// is still in range.
			mDatePosition = -1;

			nCount = stories.size();

			// sort items
			onSortItems(stories);

			int i = 0;
			for (i = 0; i < nCount; i++)
			{
				Object item = stories.get(i);

				if (item instanceof BaseItem)
				{
					BaseItem sItem = (BaseItem) item;
					dt = new Date(sItem.getTimestampLong());

					if (mBucketType == BUCKET_BY_DAY)
					{
						// Items are in time order, so a new bucket starts each time the day
						// changes. Each past day moves mDatePosition; today, or else the first
						// future day, claims it and stops later days from moving it. With buckets
						// for yesterday, tomorrow and the day after, yesterday sets 0 and tomorrow
						// sets 1 and keeps it; with today present, today wins instead.
						if (!Utils.isSameDay(curDate, dt))
						{
							bucket = new DateBucket();
							if (Utils.isToday(dt))
							{
								bucket.Label = context.getString(R.string.today);
								mDatePosition = mBuckets.size();
								bDaySelected = true;
								
							}
							else
							{
								if (Utils.isDayPast(dt))
								{
									mDatePosition = mBuckets.size();
								}
								else if (!bDaySelected)
								{
									mDatePosition = mBuckets.size();
									bDaySelected = true;
								}
								bucket.Label = Utils.formatDateSeparator(context, dt);
							}
							Diagnostics.i(TAG,"New BUCKET = " + bucket);
							mBuckets.add(bucket);		
							curDate = dt;
						}
					}
					else if (mBucketType == BUCKET_BY_MONTH)
					{
						// Selects the last bucket that is this month or whose first item is past;
						// with buckets for January, February (current) and March, index 1 is
						// chosen.
						if (!Utils.isSameMonth(curDate, dt))
						{
							bucket = new DateBucket();
							if (Utils.isThisMonth(dt))
							{
								mDatePosition = mBuckets.size();
							}
							else if (Utils.isDayPast(dt))
							{
								mDatePosition = mBuckets.size();
							}
							bucket.Label = Utils.formatDateSeparatorByMonth(context, dt);
							Diagnostics.i(TAG,"New BUCKET = " + bucket);
							mBuckets.add(bucket);
							curDate = dt;
						}
					}
					else if (mBucketType == BUCKET_BY_ROUND)
					{
						// Round buckets are looked up by label, so a round that reappears after
						// another round joins its earlier bucket instead of starting a new one.
						// Items that are not a SoccerEvent, or that share the previous round, go
						// into the bucket of the last round seen.
						Object so = sItem.getParsedContent();
						if (so instanceof SoccerEvent)
						{
							SoccerEvent event = (SoccerEvent) so;
							if (event != null)
							{
								String round = event.getRound();
								if (! curRound.equals(round))
								{
									bucket = getBucket(round);
									bucket.Label = round;									
									curRound = round;
								}
							}
						}
					}
					else if (mBucketType == BUCKET_BY_NONE)
					{
						// With no bucketing, bucket stays null, so these items are added only
						// here.
						mItems.add(sItem);
					}

					// bucket holds the most recently opened bucket; in the bucketed modes, items
					// met before any bucket exists are not listed.
					if (bucket != null)
					{
						Diagnostics.i(TAG,dt.toLocaleString()+ " " +sItem);
						bucket.Items.add(sItem);
					}
				}
			}
			
			if (mBuckets.size() > 0)
			{
				// A single bucket needs no navigation: month mode shows it as a header (3), the
				// others as the arrowed label with its arrows hidden (1). For more buckets, 5 day
				// buckets give style 1 and 12 give the spinner (2).
				if (mBuckets.size() == 1)
				{
					if (mBucketType == BUCKET_BY_MONTH)
						mDateSelector = 3;
					else
						mDateSelector = 1;
				}
				else if (mBuckets.size() <= 3)	// up to 3 get a radio button
					mDateSelector = 0;
				else if (mBuckets.size() <=7)	// up to 7 get a text view with arrows
					mDateSelector = 1;
				else							// spinner if more than 7
					mDateSelector = 2;

				// If refreshing, restore the saved position while it is still valid.
				if (saveDatePosition != -1 && saveDatePosition < mBuckets.size())
					mDatePosition = saveDatePosition;
				// Default to the first bucket if none was selected.
				if (mDatePosition == -1) mDatePosition = 0;

				// Add the date selector to the list
				mItems.add(new ListActionItem(mBookmarkId, ACTION_DATE_SELECTOR,"",-1));

				// Add the items for the currently selected date group
				mItems.addAll(mBuckets.get(mDatePosition).Items);
			}

			// Counted before the placeholder is added, so an empty bookmark reports 0 content
			// items while still showing the no-data row.
			mContentItemCount = mItems.size();

			if ((mItems.size() == 0))
			{
				// Notify that the bookmark has no items.
				onEmptyBookmarkItem();
			}

			if (mItems.size() == 0)
			{
				// No data at all -- add a special item to say 'No Items Available'
				ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData",context.getResources().getString(mNoItemsStringId),-1);
				mItems.add(actionNoData);
			}

			if (mAds.size() > 0 || bInsertAds)
				insertAds();
		}
		else
		{
			Diagnostics.e(TAG, "folder unavailable:" + mBookmarkId);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View newView = null;
		Object item = getItem(position);
		final Context	context = parent.getContext();

		if (item instanceof ListActionItem)
		{
			ListActionItem lItem = (ListActionItem)item;

			if (lItem.Id.equals(ACTION_DATE_SELECTOR))
			{
				// The selected bucket, read by the arrowed-label style.
				DateBucket bucket = mBuckets.get(mDatePosition);
				// Radio buttons serve two or three buckets; with two, the third button is hidden.
				if (mDateSelector == 0)
				{
					// Radio Button group with days as labels and optional icons for each button.
					if (convertView != null && convertView.getId() == R.id.date_selector_0)
						newView = convertView;
					else
					{
						LayoutInflater layout = LayoutInflater.from(context);
						newView = layout.inflate(R.layout.date_selector_0, null);
					}

					RadioGroup group = (RadioGroup)newView;
					// The listener is attached before a button is checked below, so checking fires
					// onCheckedChanged for the current position, which updateItemsFromBucket
					// ignores as no change.
					group.setOnCheckedChangeListener(onCheckedChangeListener);

					RadioButton btn0 = (RadioButton)newView.findViewById(R.id.tab0);
					RadioButton btn1 = (RadioButton)newView.findViewById(R.id.tab1);
					RadioButton btn2 = (RadioButton)newView.findViewById(R.id.tab2);

					if (mBuckets.size() == 2)
					{
						DateBucket bkt0 = mBuckets.get(0);
						DateBucket bkt1 = mBuckets.get(1);
						// With a label, the icon sits to the left of the text; without one, the
						// icon is placed above on its own.
						if (bkt0.Label.length() > 0)
						{
							if (bkt0.IconResId > 0)
								btn0.setCompoundDrawablesWithIntrinsicBounds(bkt0.IconResId, 0, 0, 0);
							btn0.setText(bkt0.Label);
						}
						else if (bkt0.IconResId > 0)
							btn0.setCompoundDrawablesWithIntrinsicBounds(0, bkt0.IconResId, 0, 0);

						if (bkt1.Label.length() > 0)
						{
							if (bkt1.IconResId > 0)
								btn1.setCompoundDrawablesWithIntrinsicBounds(bkt1.IconResId, 0, 0, 0);
							btn1.setText(bkt1.Label);
						}
						else if (bkt1.IconResId > 0)
							btn1.setCompoundDrawablesWithIntrinsicBounds(0, bkt1.IconResId, 0, 0);

						btn2.setVisibility(View.GONE);
					}
					else if (mBuckets.size() == 3)
					{
						DateBucket bkt0 = mBuckets.get(0);
						DateBucket bkt1 = mBuckets.get(1);
						DateBucket bkt2 = mBuckets.get(2);
						// Shown again because this view may be recycled from a two-bucket state
						// that hid it.
						btn2.setVisibility(View.VISIBLE);
						if (bkt0.Label.length() > 0)
						{
							if (bkt0.IconResId > 0)
								btn0.setCompoundDrawablesWithIntrinsicBounds(bkt0.IconResId, 0, 0, 0);
							btn0.setText(bkt0.Label);
						}
						else if (bkt0.IconResId > 0)
							btn0.setCompoundDrawablesWithIntrinsicBounds(0, bkt0.IconResId, 0, 0);

						if (bkt1.Label.length() > 0)
						{
							if (bkt1.IconResId > 0)
								btn1.setCompoundDrawablesWithIntrinsicBounds(bkt1.IconResId, 0, 0, 0);
							btn1.setText(bkt1.Label);
						}
						else if (bkt1.IconResId > 0)
							btn1.setCompoundDrawablesWithIntrinsicBounds(0, bkt1.IconResId, 0, 0);

						if (bkt2.Label.length() > 0)
						{
							if (bkt2.IconResId > 0)
								btn2.setCompoundDrawablesWithIntrinsicBounds(bkt2.IconResId, 0, 0, 0);
							btn2.setText(bkt2.Label);
						}
						else if (bkt2.IconResId > 0)
							btn2.setCompoundDrawablesWithIntrinsicBounds(0, bkt2.IconResId, 0, 0);
					}

					// Select the day.
					switch (mDatePosition)
					{
					case 0: btn0.setChecked(true); break;
					case 1: btn1.setChecked(true); break;
					case 2: btn2.setChecked(true); break;
					}
				}
				else if (mDateSelector == 1)
				{
					// Text view with left and right arrows for navigation.
					if (convertView != null && convertView.getId() == R.id.date_selector_1)
						newView = convertView;
					else
					{
						LayoutInflater layout = LayoutInflater.from(context);
						newView = layout.inflate(R.layout.date_selector_1, null);
					}

					ImageView arrLeft = (ImageView)newView.findViewById(R.id.left_icon);
					ImageView arrRight = (ImageView)newView.findViewById(R.id.right_icon);

					if (bucket.IconResId > 0)
					{
						ImageView iv = (ImageView)newView.findViewById(R.id.icon);
						if (iv != null)
							iv.setImageResource(bucket.IconResId);
					}

					if (bucket.Label.length() > 0)
					{
						TextView tv = (TextView)newView.findViewById(R.id.label);
						tv.setText(bucket.Label);
					}
					// With one bucket there is nowhere to move, so the arrows and separators are
					// hidden; otherwise they are shown again in case this recycled view had hidden
					// them.
					if (mBuckets.size() == 1)
					{
						arrLeft.setVisibility(View.GONE);
						arrRight.setVisibility(View.GONE);

						newView.findViewById(R.id.left_separator).setVisibility(View.GONE);
						newView.findViewById(R.id.right_separator).setVisibility(View.GONE);
					}
					else
					{
						arrLeft.setVisibility(View.VISIBLE);
						arrRight.setVisibility(View.VISIBLE);
						newView.findViewById(R.id.left_separator).setVisibility(View.VISIBLE);
						newView.findViewById(R.id.right_separator).setVisibility(View.VISIBLE);

						arrLeft.setOnClickListener(onClickLeftArrow);
						// Arrows are disabled at the ends: with 5 buckets at position 4, only the
						// left arrow is enabled.
						arrLeft.setEnabled(mDatePosition != 0);

						arrRight.setOnClickListener(onClickRightArrow);
						arrRight.setEnabled(mDatePosition < mBuckets.size() - 1);
					}
				}
				else if (mDateSelector == 2)
				{
					// Spinner with the days
					Spinner spinner;
					// A spinner that is reused keeps its existing listener and gets a new adapter,
					// so its labels follow the current buckets.
					if (convertView != null && convertView.getId() == R.id.date_selector_2)
					{
						newView = convertView;
						spinner = (Spinner)newView.findViewById(R.id.date_spinner);
						spinner.setAdapter(new DateAdapter(context));
					}
					else
					{
						LayoutInflater layout = LayoutInflater.from(context);
						newView = layout.inflate(R.layout.date_selector_2, null);
	
						spinner = (Spinner)newView.findViewById(R.id.date_spinner);
						spinner.setOnItemSelectedListener(onItemSelectedListener);
						spinner.setAdapter(new DateAdapter(context));
					}
					// Any onItemSelected fired here carries mDatePosition, which
					// updateItemsFromBucket treats as no change.
					spinner.setSelection(mDatePosition);
				}
				else if (mDateSelector == 3)
				{
					// A single month bucket gets a plain header with the first bucket's icon and
					// label, and no way to switch.
					if (convertView != null && convertView.getId() == R.id.group_separator)
						newView = convertView;
					else
					{
						LayoutInflater layout = LayoutInflater.from(context);
						newView = layout.inflate(R.layout.group_separator,null);
					}

					if (mBuckets.get(0).IconResId > 0)
					{
						ImageView iv = (ImageView)newView.findViewById(R.id.group_icon);
						iv.setImageResource(mBuckets.get(0).IconResId);
					}
					if (mBuckets.get(0).Label.length() > 0)
					{
						TextView tv = (TextView)newView.findViewById(R.id.group_label);
						tv.setText(mBuckets.get(0).Label);
					}
				}
			}
			else if (lItem.Id.equals(ACTION_GROUP_HDR))
			{
				// Group header rows share the group_separator layout and show the action item's
				// own label.
				if (convertView != null && convertView.getId() == R.id.group_separator)
					newView = convertView;
				else
				{
					LayoutInflater layout = LayoutInflater.from(context);
					newView = layout.inflate(R.layout.group_separator,null);
				}

				TextView tv = (TextView)newView.findViewById(R.id.group_label);
				tv.setText(lItem.Label);
			}
		}

		// Any other row, including ads and content items, is drawn by the base adapter.
		if (newView == null)
			newView = super.getView(position, convertView, parent);

		return newView;
	}

	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
		{
			// The spinner's DateAdapter lists bucket labels in mBuckets order, so pos is the
			// bucket index.
			updateItemsFromBucket(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			switch (checkedId)
			{
			// Tab ids map to bucket indexes 0 to 2.
			case R.id.tab0: updateItemsFromBucket(0); break;
			case R.id.tab1: updateItemsFromBucket(1); break;
			case R.id.tab2: updateItemsFromBucket(2); break;
			}
		}
	};

	View.OnClickListener onClickLeftArrow = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Bounds are checked here as well as by enabling the arrows, so a click at an end does
			// nothing.
			if (mDatePosition > 0)
				updateItemsFromBucket(mDatePosition - 1);
		}
	};

	View.OnClickListener onClickRightArrow = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mDatePosition < mBuckets.size() - 1)
				updateItemsFromBucket(mDatePosition + 1);
		}
	};

	/**
	 * Shows the items of the given bucket in place of the current ones, keeping the head ads and
	 * the selector row, then has the parent adapter recompute its offsets and redraw. A request
	 * for the current position does nothing, and a position past the last bucket falls back to 0.
	 */
	private void updateItemsFromBucket(int position)
    {
		// If not changing tab, nothing to do.
		if (position == mDatePosition || mBuckets == null)
			return;
		if (position >= mBuckets.size())
		{
			Diagnostics.w(TAG, "Invalid Date Position selected, setting to 0.");
			position = 0;
		}
		ItemsDataCache.getInstance().addT0(mBookmarkId);

    	mDatePosition = position;

    	// Keep the ads and the date selector at the head of the list; the first
    	// item that is not a ListActionItem marks the start of the content items.
    	ArrayList<Object> temp = new ArrayList<>();
    	// The scan stops at the first content item, so only rows before it are kept; other
    	// ListActionItems there, such as the no-data row, are dropped.
    	for (Object item: mItems)
    	{
    		if (item instanceof AdvertisingCache.AdvertisingItem)
    			temp.add(item);
    		else if (!(item instanceof ListActionItem))
    			break;
    		else if (((ListActionItem)item).Id.equals(ACTION_DATE_SELECTOR))
    			temp.add(item);
    	}
    	mItems.clear();
    	mItems.addAll(temp);

    	if (mBuckets.size() > 0)
    	{
			if (mDatePosition < mBuckets.size())
        		mItems.addAll(mBuckets.get(mDatePosition).Items);
    	}
		mContentItemCount = mItems.size();

		// The parent adapter must be a ContentLayoutAdapter, since any other type makes this cast
		// throw ClassCastException.
		ContentLayoutAdapter pAdapter = (ContentLayoutAdapter)mParentAdapter;
		pAdapter.refreshAdapterOffsets();
		initHandler();
		onChange();
    }

	private DateBucket getBucket(String bucketName)
	{
		// Linear search by label, called from round bucketing; an unknown name gets a new empty
		// bucket appended, whose label the caller then sets.
		for (DateBucket bucket : mBuckets)
		{
			if (bucket.Label.equals(bucketName))
				return bucket;
		}
		
		DateBucket bucket = new DateBucket();
		Diagnostics.i(TAG,"New BUCKET = " + bucket);
		mBuckets.add(bucket);
		
		return bucket;
	}
	
	class DateAdapter extends ArrayAdapter<String>
	{
		public DateAdapter(Context context)
		{
			super(context, android.R.layout.simple_spinner_item);

			// Labels are added in mBuckets order so that a spinner position equals a bucket index.
			for (int i = 0; i < mBuckets.size(); i++)
				add(mBuckets.get(i).Label);

			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	class DateBucket
	{
		/**
		 * Starts empty rather than null, so getView's Label.length() checks work for unlabelled
		 * buckets.
		 */
		public String Label = "";
		/**
		 * 0 means no icon; getView only sets drawables for values above 0.
		 */
		public int IconResId = 0;
		public Object Tag = null;
		public ArrayList<Object> Items = new ArrayList<>();

		public DateBucket()
		{
		}

		public DateBucket(String label, String tag)
		{
			Label = label;
			Tag = tag;
		}

		public DateBucket(String label, String tag, int iconres)
		{
			Label = label;
			IconResId = iconres;
			Tag = tag;
		}

		@Override
		public String toString()
		{
			return Label;
		}
	}

	class SortChron implements Comparator<BaseItem>
	{
		@Override
		public int compare(BaseItem object1, BaseItem object2)
		{
			// Orders by ascending timestamp, comparing with < and > so the long values are never
			// subtracted and narrowed to int.
			return object1.getTimestampLong() > object2.getTimestampLong() ? 1 : object1.getTimestampLong() < object2.getTimestampLong() ? -1 : 0;
		}

	}
}
