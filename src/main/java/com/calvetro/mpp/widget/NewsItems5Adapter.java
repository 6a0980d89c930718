/*
 * Displays one news item in detail, with a strip of up to five thumbnails for the group around it,
 * left and right buttons that step between groups, and a progress bar for the current group. When
 * its parent is a ContentLinearLayout, getView stores that parent and the current group index in
 * fields. The click listeners read both fields and ask the parent to show another item index, so
 * clicks only work after such a getView call. Story clicks go to the activity's navigator first
 * and then to the adapter.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.BaseItemListActivity;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.Date;

public class NewsItems5Adapter extends BaseItemsAdapter {
	protected static final String TAG = "NewsItems5Adapter";
	/**
	 * Items per group. The strip loop indexes thumbnailIds with values below this, so it must not
	 * exceed that array's five entries.
	 */
	protected static int GROUP_SIZE = 5;
	private ContentLinearLayout parent;
	/**
	 * A slot's index here is its offset within the group, which the thumbnail click listener uses
	 * to rebuild the item index.
	 */
	private int[] thumbnailIds = {R.id.image_thumbnail_1, R.id.image_thumbnail_2, R.id.image_thumbnail_3, R.id.image_thumbnail_4, R.id.image_thumbnail_5};
	/**
	 * Group of the position last rendered under a ContentLinearLayout parent; for example,
	 * position 7 gives group 1.
	 */
	private int curGroupPos=0;
	
	public NewsItems5Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds ) {
		// The base update runs with ad insertion off, and ads then go through this class's
		// insertAds when some are held or were requested.
		super.updateAvailableItems(bRefreshData, false);
		if ( mAds.size() > 0 || bInsertAds ) {
			insertAds();
		}
	}

	@Override
	public void insertAds() {
	}
	
    public static View getView(Context context, BaseItem item, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
		if (adapter instanceof NewsItems5Adapter) {
			return ((NewsItems5Adapter) adapter).getView( item, position, convertView, parent);
		}
		return null;
	}
	

	public View getView(Object item, int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		BaseItem nItem = (BaseItem) item;
		
		View newView;
		// A recycled view is reused only when it carries this layout's root id; anything else is
		// replaced by a fresh inflation.
		if (convertView != null && convertView.getId() == R.id.news_items_5_layout) {
			newView = convertView;
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			newView = inflater.inflate(R.layout.news_items_5, null);
		}
		
		TextView title = ((TextView) newView.findViewById(R.id.headline_title));
		title.setText(nItem.getTitle());
		title.setOnClickListener(mOnClickStory);
		
		TextView timestamp = ((TextView) newView.findViewById(R.id.headline_timestamp));
		// Scheduled items show a date, and others show the time elapsed since mNow. Otherwise the
		// text is cleared so a recycled view loses the old value.
		if (mShowHeadlineAge && ! nItem.isUndated()) {
			String formattedTime;
			if (nItem.isSchedule()) {
				formattedTime = Utils.formatDateSeparator(context,new Date(nItem.getTimestampLong()));
			} else {
				formattedTime = Utils.formatTimeSince(context, mNow, nItem.getTimestampLong());
			}
			timestamp.setText(formattedTime);
		} else {
			timestamp.setText("");
		}

		// Story summary text
		TextView storyView = ((TextView) newView.findViewById(R.id.story_summary));
        
        //apply appropriate styles for read/unread state.
        if (nItem.isStoryRead()) {
        	title.setTypeface(Typeface.DEFAULT);
        	storyView.setTypeface(Typeface.DEFAULT);
        } else {
        	title.setTypeface(Typeface.DEFAULT_BOLD);
        	storyView.setTypeface(Typeface.DEFAULT_BOLD);
        }
		
		String storyTxt = nItem.getAbstractText();
		// When the abstract is empty the summary view is cleared, so a recycled view does not
		// keep the previous story's text.
		if( storyTxt != null && storyTxt.length() > 0 ) {
			//strip off any html tags
			storyTxt = storyTxt.replaceAll("\\<br/>", "\n");
			// Line breaks become newlines first so the tag pattern does not remove them, and the
			// lazy match drops each tag on its own, e.g. "a<br/><b>b</b>" becomes "a\nb".
			storyTxt = storyTxt.replaceAll("\\<.*?>", "");
		
			storyView.setText(storyTxt);
		} else {
			storyView.setText("");
		}
		
		storyView.setOnClickListener(mOnClickStory);
		
		ThumbnailImageView iView = ((ThumbnailImageView) newView.findViewById(R.id.headline_image));
		iView.setThumbnail(this, nItem, 0);

		//Show the play icon if the headlineList item is video, otherwise hide play icon
		if (nItem.isVideo()) {
			newView.findViewById(R.id.video_image).setVisibility(View.VISIBLE);
		} else {
			newView.findViewById(R.id.video_image).setVisibility(View.GONE);
		}
		
		iView.setOnClickListener(mOnClickStory);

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
				savedImage.setVisibility(View.GONE);
			}
		}
		
//Navigation Buttons

		if (parent instanceof ContentLinearLayout) {
			ContentLinearLayout parentList = (ContentLinearLayout) parent;
			this.parent = parentList;
			
			// Integer division picks the group: position 12 gives group 2, whose strip covers
			// items 10 to 14.
			curGroupPos = position/GROUP_SIZE;
			
		
			Button btnL = (Button) newView.findViewById(R.id.btn_left);
			btnL.setOnClickListener(mOnClickLeft);
		
			Button btnR = (Button) newView.findViewById(R.id.btn_right);
			btnR.setOnClickListener(mOnClickRight);

			// Left is enabled from the second group on and right before the last; with 12 items
			// there are 3 groups, so group 2 disables right.
			btnL.setEnabled(curGroupPos>0);
			btnR.setEnabled(curGroupPos<getTotalGroups()-1);
			
			int i = curGroupPos*GROUP_SIZE;
			for (int j=0; j<GROUP_SIZE; j++,i++) {
				ThumbnailImageView tniView = ((ThumbnailImageView) newView.findViewById(thumbnailIds[j]));
				
				// Slots past the last item are hidden: with 12 items in group 2, items 10 and 11
				// fill two slots and three are gone. An in-range item that is not a BaseItem
				// leaves its slot untouched.
				if (i < getCount()) {
					Object tnObj = getItem(i);
					if (tnObj instanceof BaseItem) {
						BaseItem tnItem = (BaseItem) tnObj;

						tniView.setThumbnail(this, tnItem, 0);
						tniView.setVisibility(View.VISIBLE);
	
						tniView.setOnClickListener(mOnClickThumbnail);
					}
				}
				else {
					tniView.setVisibility(View.GONE);
				}
			}
		}
		
		//Progress bar
		LinearLayout listLayout = (LinearLayout)  newView.findViewById(R.id.position_container);
		Utils.setProgressBar(listLayout, curGroupPos, getTotalGroups(), context);

		return newView;
	}
	
	protected int getTotalGroups() {
		// Rounds the division up: 12 items give 2 + 1 = 3 groups, 10 give 2, and none give 0.
		return getCount()/GROUP_SIZE + ((getCount()%GROUP_SIZE)>0 ? 1 : 0);
	}

	protected View.OnClickListener mOnClickThumbnail = new View.OnClickListener() {
		@Override
		public void onClick(View btnView) {
			int pos = 0;
			// Finds the clicked slot by view id, falling back to slot 0 if none matches; group 2,
			// slot 1 selects item 11.
			for (int i=0; i<thumbnailIds.length; i++) {
				if (thumbnailIds[i] == btnView.getId()) {
					pos = i;
					break;
				}
			}
			Diagnostics.d(TAG, "mOnClickThumbnail: "+ pos);
			parent.updateView(curGroupPos*GROUP_SIZE + pos);
		}
	};
	
	protected View.OnClickListener mOnClickLeft = new View.OnClickListener() {
		@Override
		public void onClick(View btnView) {
			Diagnostics.d(TAG, "mOnClickLeft: "+ curGroupPos);
			// Shows the first item of the previous group, e.g. index 5 from group 2.
			parent.updateView((curGroupPos-1)*GROUP_SIZE);
		}
	};

	protected View.OnClickListener mOnClickRight = new View.OnClickListener() {
		@Override
		public void onClick(View btnView) {
			Diagnostics.d(TAG, "mOnClickRight: "+ curGroupPos);
			parent.updateView((curGroupPos+1)*GROUP_SIZE);
		}
	};

	protected View.OnClickListener mOnClickStory = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The item comes from the parent's current position, not from the clicked view, and
			// the context must be a BaseItemListActivity. If the navigator does not handle it, the
			// adapter handles the click and the activity gets the current position from the
			// parent's adapter.
			BaseItemListActivity activity = (BaseItemListActivity) v.getContext();
			int position = parent.getItemPosition();
			Object item = getItem(position);
			
			boolean handled = activity.getNavigator().onItemClicked(item);
			
			if (!handled) {
				onItemClicked(item);
			
				activity.setGroupPosition(parent.getAdapter().getCurrentItemPos());
			}
		}
	};
	
}
