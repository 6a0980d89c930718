package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.ironman.R;

/**
 * Scores variant of SportsAdapter that draws no list dividers.
 */
public class SportsScoresAdapter extends SportsAdapter
{
	public SportsScoresAdapter(String bookmarkId, BaseAdapter parentAdapter, int noItemsStringId, int nBucketType)
	{
		super(bookmarkId, parentAdapter, noItemsStringId != 0 ? noItemsStringId: R.string.no_scores, nBucketType);
	}

	@Override
	public boolean usesListItemDivider()
	{
		return false;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Every row reports the same view type, including selector and ad rows; getView tells them
		// apart by the ids of the recycled views.
		return 21;
	}

	static class ScoresViewHolder
	{
		TextView	date;
		TextView	time;
		TextView	group;
		ImageView	home_logo;
		TextView	home_team;
		TextView	match_info;
		ImageView	away_logo;
		TextView	away_team;
	}
}
