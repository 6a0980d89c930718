/*
 * Feeds an image pager with a flat list of Enclosure objects instead of BaseItem rows. For a photo
 * bookmark it collects the images of every cached item, or only of items from mLimitFeedId when
 * that is set. For any other bookmark it collects the images of the single story whose id was
 * passed in. getView binds each enclosure to a PhotoView, and tapping the view asks the hosting
 * ImageViewerActivity to toggle the caption.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;

import java.util.ArrayList;

public class ImageViewerAdapter extends BaseItemsAdapter
{
	private String mStoryId = "";
	private boolean mShowCaption = true;
	/**
	 * Set once in the constructor from the bookmark; if the bookmark is not in GroupDataCache it
	 * stays false, and the story-only path is used.
	 */
	private boolean mPhotoFeed = false;
	public ImageViewerAdapter(String bookmarkid,String storyID)
	{
		super(bookmarkid,null,0);
		
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkid);
		if (bookmark != null)
		{
			mPhotoFeed = bookmark.isPhoto();
		}
		
		mStoryId = storyID;
		// The list is filled at construction, so the pager has its images before the first getView
		// call.
		updateAvailableItems(false,false);
	
	}
	public void updateAvailableItems(boolean bRefreshData,boolean bInsertAds)
	{	
		// Cleared first so that repeated calls rebuild the list instead of appending to it.
		mItems.clear();
		if (mPhotoFeed)
		{
			if (mItemsCache != null)
			{
				mItemsCache.LoadBookmarkItem(false);
				// A non-empty feed id restricts the list to items from that feed; for example,
				// with two feeds cached, only the images of the matching feed's items are added.
				if (mLimitFeedId.length() > 0)
				{
					ArrayList<BaseItem> items = mItemsCache.getItems();
					for (BaseItem s: items)
					{
						if (s != null && s.getFeedId().equals(mLimitFeedId))
						{
							ArrayList<Enclosure> images = s.getImages();
							mItems.addAll(images);
						}
					}
				}
				else
				{
					ArrayList<BaseItem> items = mItemsCache.getItems();
					for (BaseItem s: items)
					{
						if (s != null)
						{
							ArrayList<Enclosure> images = s.getImages();
							mItems.addAll(images);
						}
					}
				
				}
			}
		}
		else
		{
			mItemsCache.LoadBookmarkItem(false);
			// An unknown story id yields null, which leaves the list empty.
			BaseItem story = mItemsCache.getItem(mStoryId);
			if (story != null)
			{
				ArrayList<Enclosure> items = story.getImages();
				if (items != null && items.size()  > 0)
				{
					mItems.addAll(items);
				}
			}
		}
	}
	
	
	View.OnClickListener onClickToggleCaption = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Context context = v.getContext();
			if (context instanceof ImageViewerActivity)
			{
				ImageViewerActivity activity = (ImageViewerActivity)context;
				if (activity != null)
				{
					activity.onToggleCaption();
				}
			}
		}
	};
	
	public void toggleCaption()
	{
		mShowCaption = !mShowCaption;
	}
	public boolean getCaption()
	{
		return mShowCaption;
	}
	/**
	 * Returns the index of the enclosure whose item id matches the given string. A non-string
	 * argument, an empty id or an id with no match all give 0, so the pager opens on the first
	 * image.
	 */
	public int getItemPosition(Object item)
	{
		if (item instanceof String)
		{
			String itemId = (String)item;
			if (itemId == null || itemId.length() == 0)
			{
				return 0;
			}
			
			Enclosure enc;
			for (int i = 0,count=mItems.size(); i < count; i++)
			{
				enc = (Enclosure)mItems.get(i);
				if (enc.getItemId().equals(itemId))
				{
					return i;
				}
			}
		}
		return 0;
	}
	public View getView(int position,View convertView,ViewGroup parent)
	{
		PhotoView newView = null;
		// A recycled view is reused only if it is already a PhotoView; otherwise a new one is
		// created from the parent's context.
		if (convertView != null && convertView instanceof PhotoView)
		{
			newView = (PhotoView)convertView;			
		}
		else
		{
			newView = new PhotoView(parent.getContext());			
		}
		
		newView.setEnclsoure((Enclosure)mItems.get(position));
		// Passes the position and the total count so the view knows its place, for example image 3
		// of 10.
		newView.initialize(mBookmarkId,"", position,mItems.size());
		newView.setClickable(true);
		newView.setOnClickListener(onClickToggleCaption);
		return newView;
	}
}
