/*
 * Abstract detail view for a sports event; each subclass draws the event through
 * refreshGameDetails. initialize scrolls to the top and draws the story with refreshData true.
 * requestItemDetails fetches full content on a worker thread when the event has neither actions
 * nor home-team players. Completion for call ids 300 and 316 posts mFinishedProgressTask to the UI
 * thread. That task marks and saves the bookmark item, reloads the story from the cache and
 * redraws it with refreshData false. onCheckRealtimeData re-fetches data only while the event is
 * live. mViewInitialized is false while a redraw after loading is in progress.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.data.sports.Team;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppContent;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;

public abstract class SportsView extends ItemView
{
	protected static final String TAG = "SportsView";

	public SportsView(Context context)
	{
		this(context, null);
	}

	public SportsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
    @Override
    public int getButtonBarContentId()
 	{
 		return R.layout.sports_game_buttons;
 	}

     @Override
     public void updateButtonBarButtons(View actionBar)
     {
 		// The save button's label switches between the remove-from-favorites and the favorites
 		// text, based on the story's saved state.
 		Button btn = (Button)actionBar.findViewById(R.id.story_save);
 		if (btn != null)
 		{
 			btn.setOnClickListener(mOnClickSave);
 			if (mStory.isSaved())
			{
	 			btn.setText(R.string.remove_from_favs);
     		}
 			else
 			{
 	 			btn.setText(R.string.favorites);
 			}
 		}

 		btn = (Button)actionBar.findViewById(R.id.story_share);
 		if (btn != null)
 		{
 			btn.setOnClickListener(mOnClickShare);
 			if (!mStory.isShareable())
			{
 				btn.setVisibility(View.GONE);
 			}
 			else
 			{
 				btn.setVisibility(View.VISIBLE);
 			}

 			// When the share button is hidden, the save button's weight is forced to 0
	 		// and its padding is increased so that it stays centered in the bar.
 			if (btn.getVisibility() == View.GONE)
			{
	   			// If the share button was hidden, adjust the layout of the save button.
	   			Button saveButton = (Button)actionBar.findViewById(R.id.story_save);
				if (saveButton != null)
				{
					// A fresh LayoutParams object replaces the button's existing parameters, so
					// any margins those parameters held are dropped, not just the weight.
					LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lParams.weight = 0;
					int pad = Utils.getPixels(getContext(), 50);
					saveButton.setPadding(pad, 0, pad, 0);
					saveButton.setLayoutParams(lParams);
				}
			}
 		}
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount)
	{
		super.initialize(bookmarkId, storyID, selNdx, totalcount);

		// Scrolling to the top happens before drawing, so a newly initialized story starts at its
		// beginning.
		if (storyScroll != null)
		{
			storyScroll.fullScroll(View.FOCUS_UP);
		}

		if (mStory != null)
		{
			// Drawing happens, and mViewInitialized is set, only when the base initialize resolved
			// a story.
			refreshGameDetails(true);
			mViewInitialized = true;
		}
	}

	/**
	 * The flag is true on first display and false after a server fetch has already updated the
	 * cached data.
	 */
	protected abstract void refreshGameDetails(boolean refreshData);

	@Override
	public Drawable getItemBackgroundDrawable(Context context)
	{
		// An empty property value means no custom background, and null is returned.
		String bgStr = Configuration.getProperty("sports_detail_background");
		if (bgStr.length() > 0)
		{
	        return Utils.getDrawable(context, bgStr);
		}
		return null;
	}
	
	@Override
	public void onCheckRealtimeData()
	{
		if (mStory == null)
		{
			Diagnostics.e(TAG, "onCheckRealtimeData(), mStory == null");
		}
		else
		{
			// Expects the parsed content to be a SportsEvent or null; a finished or upcoming event
			// is logged and not refreshed.
			SportsEvent event = (SportsEvent)mStory.getParsedContent();
	        if (event != null)
	        {
	            if (event.isLive())
	            {
	            	if (Diagnostics.getInstance().isEnabled(4))
	        		{
	        			Diagnostics.d(TAG, "onCheckRealtimeData() = FootballEvent.STATUS_MID_EVENT");
	        		}

	            	// When the story has a detail link, only this story is re-fetched, once it is
	            	// older than mTTL. Otherwise the whole bookmark feed is reloaded when the
	            	// bookmark item is stale.
	            	String detailLink = mStory.getFullStoryLink();
	            	if (detailLink != null)
	            	{
		            	if (mStory.isStale(mTTL))
		            	{
		            		// The timestamp is set before the request starts, so later checks
		            		// treat the story as fresh and do not start a second fetch.
		            		mStory.setLastUpdatedNow();
		        			MppContent server = new MppContent(this, mStory);
		            		if (server != null)
		        			{
		        				new Thread(server).start();
		        			}
		            	}
	            	}
	            	else
	            	{
	                	BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
	                	if (bItem != null && bItem.isStale())
	                	{
	                		// Marking the item pending before the request keeps the next check
	                		// from starting another feed load.
	                		bItem.setLastUpdatedPending();

	                		// Saved stories are not refreshed from the server.
	                		if (!mStory.getBookmarkId().equals("GSAVED"))
	                		{
		        				MppRSS server = new MppRSS(this, bItem.Id, true);
		        				new Thread(server).start();
	                		}
	                	}
	            	}
	            }
	            else
	            {
	            	if (Diagnostics.getInstance().isEnabled(4))
	        		{
	        			Diagnostics.d(TAG, "onCheckRealtimeData() event not LIVE");
	        		}
	            }
	        }
		}
	}

	/**
	 * Runs on the UI thread through post() once a fetch completes. mViewInitialized stays false
	 * until the redraw below has finished.
	 */
	protected Runnable mFinishedProgressTask = new Runnable() {
		public void run()
		{
			if (Diagnostics.getInstance().isEnabled(4))
			{
				Diagnostics.d(TAG, "Finished Progress:" + mStory.getId());
			}

			// The view's context must be a BaseActivity for this cast.
			BaseActivity activity = (BaseActivity)getContext();

			mViewInitialized = false;

			// Hide the progress indicator.
			if (activity != null)
			{
				activity.hideProgress();
			}

			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
			if (bItem != null)
			{
				// Since we are getting the latest data from server.
				bItem.SetDirty();
				bItem.SaveBookmarkItem();

				// The story is looked up again by id, because the fetch replaced the cached item
				// objects.
				mStory = bItem.getItem(mStory.getId());
				if (mStory != null)
				{
					mStory.setLastUpdatedNow();
				}
			}

			refreshGameDetails(false);
			mViewInitialized = true;
		}
	};

	@Override
	public boolean requestItemDetails()
	{
		super.requestItemDetails();

		// Returns true only when a content fetch was started here; in every other case the caller
		// gets false after the base request.
		if (mStory != null && mStory.getFullStoryLink() != null)
		{
			Object object = mStory.getParsedContent();
			if (object instanceof SportsEvent)
			{
				SportsEvent event = (SportsEvent)object;

				// The participant at position 0 is taken as the home team and must be a Team.
				Team          hTeam  = (Team)event.getParticipantByPosition(0);
				int           actionsCount = event.getEventActionsCount();
				int           playerCount  = hTeam.getPlayersCount();

				// Having neither actions nor players is treated as the details not being loaded
				// yet.
				if (actionsCount <= 0 && playerCount <= 0)
				{
					MppContent server = new MppContent(this, mStory);
					if (server != null)
					{
						BaseActivity activity = (BaseActivity)getContext();
					    if (activity != null)
					    {
					    	activity.showProgress();
					    }

					    new Thread(server).start();

					    return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onFinishedProgress(MppServerBase server, int completionCode)
	{
		super.onFinishedProgress(server, completionCode);

		switch (server.getCallId())
		{
			// Only these two call ids trigger a redraw; other completions are handled by the base
			// class alone.
			case 300:
			case 316:
			{
				// Refresh the item header and the linescore.
				post(mFinishedProgressTask);
			}
			break;

			default:
			break;
		}
	}
}
