package com.calvetro.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.ContentViewGroup;
import com.calvetro.mpp.widget.ImageViewerAdapter;

import java.util.HashSet;

/**
 * Full-screen photos: pages through the images of a photo folder, or of one story, with the
 * title and count line, the caption toggle and a slide show.
 */
public class ImageViewerActivity extends BaseActivity implements ContentViewGroup.ViewChangeListener
{
	private static final String TAG = "ImageViewerActivity";

	/** Milliseconds a loaded slide stays on screen before the next one. */
	private static final int SLIDE_DELAY = 4000;

	private String mBookmarkId = "";
	private ContentViewGroup mImageLayout = null;
	private ImageViewerAdapter mAdapter = null;
	private boolean mSlideShow = false;
	/** Images whose load failed; the slide show passes over them. */
	private final HashSet<Enclosure> mFailedSlides = new HashSet<Enclosure>();

	/**
	 * Moves one page on and goes back through onFinishedScroll, which starts the next timer. On
	 * the last page the slide show ends rather than wrapping to the first.
	 */
	private final Runnable mNextSlide = new Runnable()
	{
		public void run()
		{
			if (mSlideShow)
			{
				int next = mImageLayout.getCurrentScreen() + 1;
				if (next < mAdapter.getCount())
				{
					mImageLayout.setCurrentScreen(next);
					onFinishedScroll(mImageLayout.getCurrentScreenView());
				}
				else
				{
					mSlideShow = false;
				}
			}
		}
	};

	public ImageViewerActivity()
	{
		super();
		setActivityLayoutId(R.layout.imageviewer);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mBookmarkId = intent.getStringExtra("BOOKMARKID");
		String storyId = intent.getStringExtra("STORY_ID");
		int position = intent.getIntExtra("ITEMPOSITION", -1);
		// A saved position overrides the intent's one unless the intent sets restoreState to
		// false.
		if (savedInstanceState != null && intent.getBooleanExtra("restoreState", true))
		{
			position = savedInstanceState.getInt("ITEMPOSITION", position);
		}
		Diagnostics.d(TAG, "onCreate - " + mBookmarkId + " story:" + storyId + " widget:" + intent.getIntExtra("widgetId", 0));

		mAdapter = new ImageViewerAdapter(mBookmarkId, storyId);
		// With no position given, the page is found from the story id.
		if (position < 0)
		{
			position = mAdapter.getItemPosition(storyId);
		}

		mImageLayout = (ContentViewGroup)findViewById(R.id.imageviewer_layout);
		mImageLayout.setAdapter(mAdapter);
		mImageLayout.setViewChangeListener(this);
		// setCurrentScreen runs only when there are pages. onFinishedScroll still runs with no
		// pages, so the count line is blanked.
		if (mAdapter.getCount() > 0)
		{
			mImageLayout.setCurrentScreen(position);
		}
		onFinishedScroll(mImageLayout.getCurrentScreenView());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("ITEMPOSITION", mImageLayout.getCurrentScreen());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen stops the slide show and drops any pending advance, so it never moves
		// pages while hidden. The user has to start it again.
		mSlideShow = false;
		mHandler.removeCallbacks(mNextSlide);
	}

	/*
	 * ContentViewGroup.ViewChangeListener
	 */
	@Override
	public void onFinishedScroll(View v)
	{
		TextView tv = (TextView)findViewById(R.id.title_count);
		int position = mImageLayout.getCurrentScreen();
		Enclosure image = (Enclosure)mAdapter.getItem(position);
		if (image != null)
		{
			String title = "";
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mAdapter.getBookmarkId());
			BaseItem story = bItem != null ? bItem.getItem(image.getItemId()) : null;
			if (story != null)
			{
				title = story.getTitle() + "  ";
			}
			String fmt = getResources().getString(R.string.item_of);
			tv.setText(title + String.format(fmt, position + 1, mAdapter.getCount()));
			// A slide that is still loading gets no timer here; onSlideAvailable starts it when
			// the image arrives.
			if (mSlideShow && image.isImageAvailable())
			{
				mHandler.removeCallbacks(mNextSlide);
				mHandler.postDelayed(mNextSlide, SLIDE_DELAY);
			}
			else if (mSlideShow && mFailedSlides.contains(image))
			{
				// The page was built beside the last one, so its load may have failed already.
				mHandler.removeCallbacks(mNextSlide);
				mHandler.post(mNextSlide);
			}
		}
		else
		{
			tv.setText("");
		}
		showCaptions();
	}

	@Override
	public void onLayoutClicked()
	{
	}

	/**
	 * Shows or hides the caption of every page on hand as the adapter says.
	 */
	private void showCaptions()
	{
		int visibility = mAdapter.getCaption() ? View.VISIBLE : View.GONE;
		for (int i = 0; i < mImageLayout.getChildCount(); i++)
		{
			// Only the pages the layout holds at this moment are touched.
			View caption = mImageLayout.getChildAt(i).findViewById(R.id.caption);
			if (caption != null)
			{
				caption.setVisibility(visibility);
			}
		}
	}

	/**
	 * Called by ImageViewerAdapter when a page is tapped.
	 */
	public void onToggleCaption()
	{
		mAdapter.toggleCaption();
		showCaptions();
	}

	/**
	 * Called by PhotoView when an image has loaded, possibly off the UI thread; during a slide show
	 * the loaded current slide starts its timer.
	 */
	public void onSlideAvailable(final Enclosure image)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Only the image on the current page restarts the timer. A neighbouring page
				// finishing its load in the background leaves the running timer alone.
				if (mSlideShow && image == mAdapter.getItem(mImageLayout.getCurrentScreen()))
				{
					mHandler.removeCallbacks(mNextSlide);
					mHandler.postDelayed(mNextSlide, SLIDE_DELAY);
				}
			}
		});
	}

	/**
	 * Called by PhotoView when an image cannot be loaded; a slide show skips it at once, otherwise
	 * the page keeps its loading picture.
	 */
	public void onSlideError(final Enclosure image)
	{
		Diagnostics.w(TAG, "Image not available: " + image.getUrl());
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// The image is recorded even outside a slide show, so onFinishedScroll can skip it
				// later if its page becomes current.
				mFailedSlides.add(image);
				if (mSlideShow && image == mAdapter.getItem(mImageLayout.getCurrentScreen()))
				{
					mHandler.removeCallbacks(mNextSlide);
					mHandler.post(mNextSlide);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.images_options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.slide_show).setTitle(mSlideShow ? R.string.image_stop_slide : R.string.image_start_slide);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.slide_show)
		{
			// Either way any pending advance is dropped, so toggling twice never leaves two timers
			// running.
			mSlideShow = !mSlideShow;
			mHandler.removeCallbacks(mNextSlide);
			if (mSlideShow)
			{
				// The current slide gets its full time only once its image is there; otherwise
				// onSlideAvailable starts the timer.
				Enclosure image = (Enclosure)mAdapter.getItem(mImageLayout.getCurrentScreen());
				if (image != null && image.isImageAvailable())
				{
					mHandler.postDelayed(mNextSlide, SLIDE_DELAY);
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
