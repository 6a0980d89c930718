/*
 * Builds one browse-list row from an id, choosing row type, layout and display fields from a
 * bookmark or feed found in a given cache or in the global GroupDataCache, or from explicit values
 * for a custom action row. Callers read the public fields directly.
 */
package com.calvetro.mpp.widget;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.ironman.R;

public class ContentWrapper {
	public enum ItemType {Group, Feed, Custom, Leaf};
	
	public ItemType Type;
	public int IconRes, Level, LayoutId;
	public String Label, Link, Id, Attrs;
	public boolean Expanded, IsFavorite, IsRequestedAdd, IsRequestedDelete, IsFeed;

	/**
	 * Tries the given cache's bookmark first, then the global cache's; only when neither has it is
	 * the id looked up as a feed, again given cache first. If no feed is found either, Type, Label
	 * and Id stay null.
	 */
	public ContentWrapper(GroupDataCache dataCache, String bmarkId, int level) {
		Expanded = false;
		IsFavorite = false;
		IsRequestedAdd = false;
		IsRequestedDelete = false;
		IconRes = 0;
		IsFeed = false;
		Level = 0;

		Bookmark bmark = dataCache.getBookmarkById(bmarkId);

		if (bmark == null && GroupDataCache.getInstance().getBookmarkById(bmarkId) == null ) {
			// if not a bookmark, then check if it is a feed
			Feed feed = dataCache.getFeedById(bmarkId);
			if (feed == null)
				feed = GroupDataCache.getInstance().getFeedById(bmarkId);
			if (feed != null) {
				Type = ItemType.Feed;
				LayoutId = R.layout.browse_category;
				IsFavorite = feed.Subscribed || feed.isFeed();
				IsFeed = feed.isFeed();
				Label = feed.Label;
				Link = feed.Link;
				Id = feed.Id;
				Level = level;
				Attrs = feed.getAttribute();
			}
		}
		else if (bmark == null) {
			// The bookmark is found only in the global cache. It is loaded here and shown as a leaf
			// or a group.
			bmark = GroupDataCache.getInstance().getBookmarkById(bmarkId);
			// A global bookmark becomes a Leaf row with the category layout or a Group row with
			// the group layout, the same split the last two branches make for local bookmarks.
			Type = bmark.isCatLeaf() ? ItemType.Leaf : ItemType.Group;
			LayoutId = bmark.isCatLeaf() ? R.layout.browse_category : R.layout.browse_group;
			IsFavorite = bmark.Subscribed;
			IsFeed = bmark.isFeed();
			Id = bmark.Id;
			Label = bmark.Label;
			Level = level;
			Attrs = bmark.getAttribute();
		}
		else if (bmark.getFeedCount() == 1 && bmark.isFeed() == false && Configuration.getBrowseSingleFeedFlag()) {
			Feed feed = dataCache.getFeedById(bmark.getContent());
			Type = ItemType.Feed;
			LayoutId = R.layout.browse_category;
			IsFavorite = feed.Subscribed;
			IsFeed = bmark.isFeed();
			Label = bmark.Label;
			Link = feed.Link;
			Id = feed.Id;
			Level = level;
			Attrs = feed.getAttribute();
		}
		else if (bmark != null &&  bmark.isCatLeaf()) {
			Type = ItemType.Leaf;
			LayoutId = R.layout.browse_category;
			IsFavorite = bmark.Subscribed;
			IsFeed = bmark.isFeed();
			Id = bmark.Id;
			Label = bmark.Label;
			Level = level;
			Attrs = bmark.getAttribute();
		}
		else if (bmark != null) {
			Type = ItemType.Group;
			LayoutId = R.layout.browse_group;
			IsFavorite = bmark.Subscribed;
			IsFeed = bmark.isFeed();
			Id = bmark.Id;
			Label = bmark.Label;
			Level = level;
			Attrs = bmark.getAttribute();
		}
	}

	/**
	 * Makes a custom action row; Link and Attrs are empty strings rather than null, and IsFeed
	 * keeps its default false.
	 */
	public ContentWrapper(String id, String label, int iconResId, int level) {
		Expanded = false;
		IsFavorite = false;
		IsRequestedAdd = false;
		IsRequestedDelete = false;
		
		Type = ItemType.Custom;
		LayoutId = R.layout.action_item;
		IconRes = iconResId;
		Label = label;
		Id = id;
		Level = level;
		Link = "";
		Attrs = "";
	}
}
