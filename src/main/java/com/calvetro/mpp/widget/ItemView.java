/*
 * Abstract base for a detail view that shows one story from a bookmark. It holds the current
 * story, its bookmark id and an optional ad view, and it supplies click listeners for full story,
 * share, save and retry. Server progress callbacks store the completion code and post Runnables to
 * the view, so the hosting BaseActivity shows or hides its progress indicator on the UI thread.
 * Callers use initialize to pick the story and then requestItemDetails to mark it read and load
 * the top ad; subclasses supply the button bar content and its button states.
 */
package com.calvetro.mpp.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;

public abstract class ItemView extends LinearLayout implements ISupportProgress
{
	protected ScrollView storyScroll = null;
	protected BaseItem mStory = null;
	protected String mBookmark = "";
	protected AdView adLayout = null;
	protected AppSettings mSettings = null;
	protected Handler mHandler = new Handler();
	
	protected int mStoryIdx = 0;
	protected int mTTL = 0;
	protected boolean mViewInitialized = false;
	/**
	 * Holds the last code passed to onFinishedProgress; it starts at 200 until a request finishes.
	 */
	public int mCompletionCode = 200;
	
	protected OnClickListener mOnClickFullStory = new OnClickListener()
	{
		public void onClick(View v)
		{
			ContentUtils.openInBrowser(getContext(),mStory);
		}	
	};

	protected OnClickListener mOnClickShare = new OnClickListener()
	{
		public void onClick(View v)
		{
			if (mStory != null)
			{
				Utils.ShareStory(getContext(), mStory);
			}
		}	
	};
		
	
	protected OnClickListener mOnClickSave = new OnClickListener()
	{
		public void onClick(View v)
		{
			SaveStory();
		}	
	};
		
				
	protected OnClickListener mOnClickRetry = new OnClickListener()
	{	
		public void onClick(View arg0) 
		{	
			requestItemDetails();
		}
	};
	/**
	 * Both tasks cast the context to BaseActivity, so this view must be hosted by a BaseActivity,
	 * or a ClassCastException is thrown when a task runs.
	 */
	protected final Runnable mStartProgressTask = new Runnable()
	{
		public void run()
		{		
			BaseActivity activity = (BaseActivity) getContext();
			activity.showProgress();
		}
	};
	protected final Runnable mFinishProgressTask = new Runnable()
	{
		public void run()
		{
			BaseActivity activity = (BaseActivity) getContext();
			activity.hideProgress();
		}
	};
	public ItemView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		setOrientation(LinearLayout.VERTICAL);
		// Vertical layout that wraps its width and fills its parent's height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		mSettings = AppSettings.getInstance();
		setClickable(true);
	}
	
	
	@Override
	public void onStartProgress(MppServerBase ps)
	{
		// Posting through the view lets the server call back from any thread while the progress UI
		// is updated on the UI thread.
		this.post(mStartProgressTask);
	}
	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		// The code is stored before the hide task is posted, so it is already set when the task
		// runs.
		mCompletionCode = completionCode;
		this.post(mFinishProgressTask);	
	}
	@Override
	public void onCommandCompleted(ISupportSupercall sc)
	{
	}
	@Override
	public void onCommandError(ISupportSupercall sc)
	{		
	}
	
	
	@Override
	public void onAccountError(MppServerBase ps) 
	{	
	}
	
	
	public ItemView(Context context)
	{
		this(context,null);
	}
	public BaseItem getNewsItem()
	{
		return mStory;
	}
	public void setNewsItem(BaseItem item)
	{
		mStory = item;
	}
	public int getStoryIdx()
	{
		return mStoryIdx;
	}
	public boolean isSharable()
	{
		return mStory == null ? false : mStory.isShareable();
	}
	
	public void onCheckRealtimeData()
	{		
	}
	
	public abstract int getButtonBarContentId();
	public abstract void updateButtonBarButtons(View buttonBar);
	
	public void onFinishedScroll()
	{
		if (mStory != null)
		{
			mStory.reportViews();
		}		
	}
	public void onSaveInstanceState(Bundle outState)
	{
		if (mStory != null)
		{
			// Only the story id is saved, under STORY_ID; if there is no story, nothing is
			// written.
			outState.putString("STORY_ID", mStory.getId());
		}
	}
	
	public void onRestoreInstanceState(Bundle outState)
	{
	}
	/**
	 * Selects the story for this view from the cached bookmark item. The story is replaced only
	 * when none is held yet, or when storyID is non-empty and differs from the current id. For
	 * example, an empty storyID keeps the current story, while "a2" replaces a current "a1". If
	 * the bookmark item is not cached, the story and TTL keep their previous values.
	 */
	public void initialize(String bookmarkId,String storyID,int selNdx,int totalcount)
	{
		mViewInitialized = false;
		mBookmark = bookmarkId;
		mStoryIdx = selNdx;
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
		if (bItem != null)
		{
			if (mStory == null || 
					((!mStory.getId().equals(storyID)) && storyID.length() > 0))
			{	
				mStory = bItem.getItem(storyID);
			}
			mTTL = bItem.getTTL();
			// saved stories get their own background
			if (bItem.Id.equals("GSAVED"))
			{
				Drawable drawable = getItemBackgroundDrawable(getContext());
				if (drawable != null)
				{
					setBackgroundDrawable(drawable);
				}
			}
		}
		if (adLayout != null)
		{
			// The ad is reset on every initialize, because the same view can be rebound to another
			// story.
			adLayout.resetAd();
		}
	}

	/**
	 * Save is enabled only for an unsaved story and unsave only for a saved one; both are disabled
	 * when there is no story. Home is always enabled, and unknown ids are disabled.
	 */
	public boolean isNavButtonEnabled(int id)
	{
		switch (id)
		{
			case R.id.nav_save:
				if (getNewsItem() != null)
				{
					return !getNewsItem().isSaved();
				}
				break;
			case R.id.nav_unsave:
				if (getNewsItem() != null)
				{
					return getNewsItem().isSaved();
				}
				
				break;
			case R.id.nav_share:
				return isSharable();
			case R.id.nav_home:
				return true;
		}
		return false;
	}
	public void onClickNavButton(int id)
	{
		switch (id)
		{
			// Save and unsave both go through the same SaveStory call.
			case R.id.nav_save:
			case R.id.nav_unsave:
				SaveStory();
				break;
			case R.id.nav_share:
				Utils.ShareStory(getContext(), getNewsItem());
				break;
		}
	}
	/**
	 * Marks the story as read and, when top ads are enabled and an ad view exists, requests an ad
	 * at placement 0 for the story's bookmark and title. The retry listener calls this again. The
	 * base version always returns false.
	 */
	public boolean requestItemDetails()
	{
		if (mStory != null)
		{
			mStory.setStoryRead(true);
			if (AppSettings.getInstance().ads_show_top() && adLayout != null)
			{
				adLayout.setAdPlacement(0);
				adLayout.createAdView(mStory.getBookmarkId(),mStory.getTitle());
			}
		}
		return false;
	}
		
	public void SaveStory()
	{
		if (mStory != null)
		{
			Context context = getContext();			
			ContentUtils.SaveStory(context,mStory,mBookmark);
			// The button bar is refreshed and the save is logged only when the host is an
			// ItemViewerActivity; in any other host the story is still saved.
			if (context instanceof ItemViewerActivity)
			{
				ItemViewerActivity activity = (ItemViewerActivity)context;
				activity.adjustButtonBar(this);
				EventLog.trackEvent("story_saved", mBookmark, mStory.getId());
			}
		}
	}
	public Drawable getItemBackgroundDrawable(Context context)
	{
		// An empty property name means no custom background, and null is returned.
		String name = Configuration.getProperty("article_detail_background");
		if (name.length() > 0)
		{
			return Utils.getDrawable(context, name);
		}
		
		return null;
	}
	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		return false;
	}
	public Dialog onCreateDialog(int id)
	{
		return null;
	}
}
