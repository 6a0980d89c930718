/*
 * Specialises SportsAdapter for score lists: it keeps the same bucketing, turns off list dividers
 * and reports one view type for every position. Its static helpers build score rows. scoresRow
 * reuses or inflates a row whose tag is a ScoresViewHolder. setLogo fills a team logo view, either
 * straight from a loaded bitmap or by registering the adapter to be told when the image is ready.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.sports.Participant;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class SportsScoresAdapter extends SportsAdapter
{
	public SportsScoresAdapter(String bookmarkId, BaseAdapter parentAdapter, int noItemsStringId, int nBucketType)
	{
		// SportsAdapter applies the same no-scores fallback, so a zero id reaches it already
		// replaced.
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
		// Every position, selector and content rows alike, reports view type 21.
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

	/**
	 * The recycled row when it carries a ScoresViewHolder, else a new row of the layout with its
	 * holder as its tag.
	 */
	static View scoresRow(Context context, View convertView, int layoutId)
	{
		// A recycled view without a holder is not reused; a fresh row of the given layout is
		// inflated instead.
		if (convertView != null && convertView.getTag() instanceof ScoresViewHolder)
			return convertView;
		View newView = LayoutInflater.from(context).inflate(layoutId, null);
		ScoresViewHolder holder = new ScoresViewHolder();
		holder.date = (TextView) newView.findViewById(R.id.date);
		holder.time = (TextView) newView.findViewById(R.id.time);
		holder.group = (TextView) newView.findViewById(R.id.group);
		holder.home_logo = (ImageView) newView.findViewById(R.id.home_logo);
		holder.home_team = (TextView) newView.findViewById(R.id.home_team);
		holder.match_info = (TextView) newView.findViewById(R.id.match_info);
		holder.away_logo = (ImageView) newView.findViewById(R.id.away_logo);
		holder.away_team = (TextView) newView.findViewById(R.id.away_team);
		newView.setTag(holder);
		return newView;
	}

	/**
	 * Shows the team logo, or hides the view until the adapter is told the image has loaded. The
	 * view's tag is the team id, which the adapter's image callback checks against.
	 */
	static void setLogo(Context context, BaseItemsAdapter adapter, Participant team, ImageView view)
	{
		// The tag is set before the early return, so a recycled view never keeps an earlier team's
		// id.
		view.setTag(team.getID());
		Enclosure logo = team.hasParticipantLogo() ? team.getParticipantLogoEnclosure() : null;
		if (logo == null)
		{
			view.setVisibility(View.INVISIBLE);
			return;
		}
		// Requests a square image 30 units on a side, as converted by Utils.getPixels.
		int pixels = Utils.getPixels(context, 30);
		logo.setImageSize(pixels, pixels);
		Bitmap bitmap = logo.getBitmap();
		if (bitmap != null)
		{
			view.setImageBitmap(bitmap);
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			// Until the bitmap loads, the view stays INVISIBLE, keeping its space in the row, and
			// the adapter with this view is registered as the listener for the enclosure tagged
			// with the team id.
			if (adapter != null)
				adapter.initHandler();
			logo.setItemId(team.getID());
			logo.setImageReadyListener(adapter, view);
			view.setVisibility(View.INVISIBLE);
		}
	}
}
