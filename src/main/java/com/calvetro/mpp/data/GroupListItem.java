/*
 * Holds one row of a group list: id, label, nesting level, expanded state, optional image and
 * layout id. The icon is resolved lazily. On navigator layouts 2 or 6, the id-and-label
 * constructor marks the icon as pending, and the first getIconResourceId call picks it from the
 * shared GroupDataCache and stores it.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.ironman.R;

public class GroupListItem
{
	private String Id;
	private String Label;
	public int Level = 0;
	public boolean Expanded = false;
	private Enclosure imageEnclosure = null;

    private int IconResourceId = 0;
	public int LayoutId;


	public GroupListItem(String id, String label)
	{
		Id = id;
		Label = label;
        int navigator_layout = AppSettings.getInstance().navigator_layout();
        if(navigator_layout == 2 ||
	       navigator_layout == 6)
            IconResourceId = -1; // So icon is figured out on the fly
	}

	/**
	 * These constructors leave the icon at 0, so getIconResourceId returns 0 without any lookup.
	 */
	public GroupListItem(String id, String label, int level)
	{
		Id = id;
		Label = label;
		Level = level;
	}

	public GroupListItem(String id, String label, boolean expanded)
	{
		Id = id;
		Label = label;
		Expanded = expanded;
	}

	public String getId() { return Id; }
	public String getLabel() { return Label; }

	public void setImageEnclosure(Enclosure enc) { imageEnclosure = enc; }

	public Enclosure getImageEnclosure() { return imageEnclosure; }

    // Calculation is done on the fly
    public int getIconResourceId() {
        // The chosen value replaces -1, so the lookup runs once; later changes to the bookmark do
        // not change the icon.
        if(IconResourceId == -1) {
            if(Id.equals("GSAVED"))
                IconResourceId = R.drawable.save_active;
            else {
                Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(Id);
                if(bmark != null && bmark.isFeed())
                    IconResourceId = R.drawable.my_feeds;
                else
                    IconResourceId = 0;
            }
        }
        return IconResourceId;
    }
}
