/*
 * An abstract Android view that shows one story item. It shows the story text, an image that
 * switches between a thumbnail and a width-fitted full image, a button bar whose buttons depend on
 * the story type, and a hidden retry panel for connection errors. The constructor inflates the
 * layout chosen by the subclass and caches its child views. updateButtonBarButtons wires the bar
 * and sets visibility and weights from mStory. handleZoomImage flips mDisplayFullImage and swaps
 * image and text using mStoryBreakIdx. requestItemDetails starts a background MppContent fetch.
 * The static updateImageDimensions fills size placeholders in content text.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvetro.mpp.AuthActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppContent;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;

public abstract class StoryView extends ItemView
{
	protected static final String TAG = "StoryView";

	// Max number of width placeholders replaced per story.
	protected static final int maxNumberImagesPerStory = 32;

	/**
	 * Flipped on every handleZoomImage call; true means the full-size image and the whole text are
	 * meant to be shown.
	 */
	protected boolean mDisplayFullImage = false;
	/**
	 * Set by updateTextSize when the font changes while the partial text is visible.
	 */
	protected boolean mStorySplitRequired = false;
	/**
	 * Offset into the story text; in thumbnail mode vText shows only the text from here to the
	 * end.
	 */
	protected int mStoryBreakIdx = 0;

	protected ImageView vZoom = null;
	protected TextView vText = null;

	protected TextView vPartialText = null;

	protected ImageView vThumbImage = null;
	protected ImageView vTopImage = null;
	protected TextView vCredit = null;
	protected ImageView vFullView = null;

	// Used for zooming image
	protected RelativeLayout imageLayout = null;
	protected LinearLayout storyImgLayout = null;
	protected LinearLayout connErrLayout = null;
	protected ScrollView storyScroll;
	

	/**
	 * Cached scaled copy of the article image; handleZoomImage rebuilds it only when it is null or
	 * recycled.
	 */
	protected Bitmap mFullImage = null;

	/**
	 * Delegates with null attributes, so inflation and view lookup are the same for code-created
	 * views.
	 */
	public StoryView(Context context)
	{
		this(context, null);
	}

	public StoryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Runs during construction, before subclass field initializers, so getContentViewLayout
		// overrides must not depend on subclass fields. attachToRoot is true, so the inflated
		// children become children of this view.
		li.inflate(getContentViewLayout(), this, true);
	    
		// initialize story view references
		vText = (TextView)findViewById(R.id.story_text);
        // Links are auto-detected only when configuration enables article links; otherwise the
        // text stays plain.
        if (vText != null && Configuration.articleLinksEnabled())
        {
        	int color = getContext().getResources().getColor(R.color.color_selection_link);
        	vText.setLinkTextColor(color);
	        vText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        }
		vPartialText = (TextView) findViewById(R.id.story_text_partial);
		imageLayout = (RelativeLayout) findViewById(R.id.story_image_bg);
		vZoom = (ImageView) findViewById(R.id.story_zoom);
		vThumbImage = (ImageView) findViewById(R.id.story_image);
		vTopImage = (ImageView) findViewById(R.id.story_image_top);
		vCredit = (TextView) findViewById(R.id.story_credit);
		vFullView = (ImageView) findViewById(R.id.full_images);
		storyImgLayout = (LinearLayout)findViewById(R.id.story_image_layout);
		connErrLayout = (LinearLayout)findViewById(R.id.noconnection_layout);
		adLayout = (AdView) findViewById(R.id.ad_layout);
		storyScroll = (ScrollView)findViewById(R.id.story_scroll);
		
		// The error panel starts hidden; its retry button is wired to mOnClickRetry.
		if(connErrLayout != null) {
			connErrLayout.setVisibility(View.GONE);
			Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
			btnRetry.setOnClickListener(mOnClickRetry);
		}
	}

	/**
	 * Subclasses supply the layout resource; it must contain the ids looked up in the constructor
	 * for those features to work.
	 */
	abstract protected int getContentViewLayout();

	public int getButtonBarContentId()
	{
		return R.layout.story_buttons;
	}

		
	//This function is used to add listeners on ButtonBar
	public void updateButtonBarButtons(View actionBar)
	{
		// Buttons missing from the supplied bar are skipped; the visibility and layout steps below
		// build on these references.
		Button fullBtn = (Button) actionBar.findViewById(R.id.story_full);
		if (fullBtn != null)
		{
			fullBtn.setOnClickListener(mOnClickFullStory);
		}

		Button shareBtn = (Button)actionBar.findViewById(R.id.story_share);
		if (shareBtn != null)
		{
			shareBtn.setOnClickListener(mOnClickShare);
		}
		
		Button schedBtn = (Button)actionBar.findViewById(R.id.story_schedule);
		if (schedBtn != null)
		{
			schedBtn.setOnClickListener(mOnClickSched);
		}

		Button saveBtn = (Button)actionBar.findViewById(R.id.story_save);
		if (saveBtn != null)
		{
			saveBtn.setOnClickListener(mOnClickSave);
		}

		// The full-story button stays only if configuration supports it or the story is a Twitter
		// item.
		if (!Configuration.isFullStoryButtonSupported() && !mStory.isTwitter())
		{
			if(fullBtn != null) {
				fullBtn.setVisibility(View.GONE);
			}
		}

		// The save button label toggles between add and remove according to the story's saved
		// state.
		if (mStory.isSaved())
		{
			if(saveBtn != null) {
				saveBtn.setText(R.string.remove_favorite);
			}
		}
		else
		{
			if(saveBtn != null) {
				saveBtn.setText(R.string.favorite);
			}
		}
		
		if(shareBtn != null) {
			if(!isSharable()) {
				shareBtn.setVisibility(View.GONE);
			}
			else {
				shareBtn.setVisibility(View.VISIBLE);
			}
		}

			// Commodity and currency items get their own share label and no save button.
			if(mStory.isCommodity()) {
				shareBtn.setText(R.string.sharecommodity);
				saveBtn.setVisibility(View.GONE);				//don't make favorite graph
			} else if(mStory.isCurrency()) {
				shareBtn.setText(R.string.sharecurrency);
				saveBtn.setVisibility(View.GONE);				//don't make favorite graph
			}

		if(schedBtn != null) {
			// Schedule items show the schedule button only when they have a non-empty item link,
			// and never the save button.
			if(mStory.isSchedule()) {
				if(mStory.getItemLink().length() > 0) {
					schedBtn.setVisibility(View.VISIBLE);
				}
				else {
					schedBtn.setVisibility(View.GONE);
				}
				if(saveBtn != null) {
					saveBtn.setVisibility(View.GONE);
				}
			}
			else {
				schedBtn.setVisibility(View.GONE);
			}
		}
		
		Button btn = (Button)actionBar.findViewById(R.id.story_video);
		if (btn != null)
		{
			if (!mStory.isVideo())
			{
				btn.setVisibility(View.GONE);
			}
			else
			{
				// Video stories keep the button but disable it when the item is paid.
				btn.setEnabled(!mStory.isPaid());
				btn.setOnClickListener(mPlayVideo);
			}
		}

		// With save hidden and no video, share stands alone: weight 0, wrap content and
		// getPixels(50) padding on each side instead of a stretched weight.
		if (saveBtn != null && saveBtn.getVisibility() == View.GONE && !mStory.isVideo() && shareBtn != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 0;
			int pixels = Utils.getPixels(getContext(), 50); 
			shareBtn.setPadding(pixels, 0, pixels, 0);
			shareBtn.setLayoutParams(params);
		}

		if (shareBtn != null && shareBtn.getVisibility() == View.GONE && !mStory.isVideo() && saveBtn != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 0;
			int pixels = Utils.getPixels(getContext(), 50); 
			saveBtn.setPadding(pixels, 0, pixels, 0);
			saveBtn.setLayoutParams(params);
		}

		// A visible schedule button stands alone with padding if share is hidden; otherwise both
		// get one weight-0.5 params object and split the row evenly.
		if(schedBtn != null && schedBtn.getVisibility() == View.VISIBLE) {
			if(shareBtn.getVisibility() == View.GONE) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.weight = 0;
				int pixels = Utils.getPixels(getContext(), 50); 
				schedBtn.setPadding(pixels, 0, pixels, 0);
				schedBtn.setLayoutParams(params);
			}
			else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.weight = 0.5f;
				schedBtn.setLayoutParams(params);
				if(shareBtn != null) {
					shareBtn.setLayoutParams(params);
				}
			}
		}
	}
	

	public void handleZoomImage()
	{
		// Toggling happens first, so each call alternates mode even when no image change follows.
		String text = mStory.getStoryText();
		mDisplayFullImage = !mDisplayFullImage;
		Enclosure imgEnclosure = mStory.getArticleImage();

		// The full branch needs an article image; with a null enclosure the else branch runs even
		// when the flag is now true.
		if (mDisplayFullImage && (imgEnclosure != null))
		{
			if ((mFullImage == null) || mFullImage.isRecycled())
			{
				Bitmap bmp = imgEnclosure.getBitmap();

				if (bmp != null)
				{
					int h = bmp.getHeight();
					int w = bmp.getWidth();
					// Scales to the layout width minus getPixels(20), keeping aspect ratio: a
					// 400x300 bitmap with layout width 700 and a 40-pixel margin gives layout_w
					// 660, ratio 1.65, and a 660x495 result.
					int layout_w = storyImgLayout.getWidth() - Utils.getPixels(Configuration.getApplicationContext(), 20);

					double ratio = ((double) layout_w) / w;

					w = layout_w;
					h = (int) (h * ratio);

					try
					{
						mFullImage = Bitmap.createScaledBitmap(bmp, w, h, true);
					}
					catch (OutOfMemoryError e) {
						Diagnostics.e(TAG, e);
						System.gc();
					}
				}
			}

			if (mFullImage != null)
			{
				vThumbImage.setImageBitmap(mFullImage);
				vZoom.setImageResource(R.drawable.zoom_out);

				// Full mode hides the partial text and puts the whole story into vText.
				vPartialText.setVisibility(View.GONE);
				vText.setText(text);
				imageLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in));
			}
		}
		else
		{
			// Retrieve the thumbnail image from the enclosure only if the enclosure exists
			Enclosure thumb = mStory.getThumbnail();
			if(thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null)
				{
					imageLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out));
					vThumbImage.setImageBitmap(bitmap);
					vZoom.setImageResource(R.drawable.zoom_in);
				}
			}

			vPartialText.setVisibility(View.VISIBLE);
			vPartialText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_slow));
			// Thumbnail mode shows the partial text again and only the remainder after
			// mStoryBreakIdx in vText.
			vText.setText(text.substring(mStoryBreakIdx, text.length()));
		}
	}

	//This function is used to update Story view text dynamically as user changed the font size
	public void updateTextSize(float size)
	{
		vText.setTextSize(size);

		if ((vPartialText != null) && (vPartialText.getVisibility() != View.GONE))
		{
			if (Diagnostics.getInstance().isEnabled(4))
			{
				Diagnostics.d(TAG,"UpdateTextSize :" + mStory.getId());
			}
			vPartialText.setTextSize(size);
			mStorySplitRequired = true;
		}
	}

	/**
	 * Returns true only when a full-story fetch thread was started. It returns false when no full
	 * story is needed, it is unsupported, the link is null or empty, or the item is paid and the
	 * stored auth value is not "1".
	 */
	public boolean requestItemDetails()
	{
		super.requestItemDetails();

		if ((mStory != null) && mStory.needsFullStory() && Configuration.isFullStorySupported() && (mStory.getFullStoryLink() != null))
		{
			//paid content and paid account?
			if(mStory.isPaid() && !AppSettings.getInstance().getAuthWL().equals("1")) {	
				return false;
			}
			else if(mStory.getFullStoryLink().length() > 0) {
				// MppContent receives this view and the story and runs on its own thread, so the
				// fetch does not block the caller.
				MppContent ps = new MppContent(this, mStory);
				if (ps != null)
				{
					Thread t = new Thread(ps);
					t.start();
					return true;
				}
			}
		}

		return false;
	}
	
	// OnClick Listeners go here
	protected OnClickListener mOnClickSched = new OnClickListener() {
		public void onClick(View v) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				String link = mStory.getItemLink();
				if(link.contains("tel:")) {
					link = link.replace("-", "");
				}
				Uri url = Uri.parse(link.replace("wap://", "http://"));
				i.setData(url);
				getContext().startActivity(i);
			}
			catch (Exception e){
				Diagnostics.w(TAG, e);
			}			
		}
	};

	protected OnClickListener mOnClickZoom = new OnClickListener() {
		public void onClick(View v) {
			handleZoomImage();
		}
	};

	protected OnClickListener mOnSubscribeListener = new OnClickListener()
	{
		public void onClick(View v)
		{
		   	// The context is cast to Activity so AuthActivity can return its result under the
		   	// subscription request code.
		   	Intent i = new Intent(getContext(), AuthActivity.class);
		   	Activity a = (Activity)getContext();

		    if (a != null)
		    {
		    	a.startActivityForResult(i,ItemViewerActivity.ITEM_RC_SUBSCRIPTION);
		    }
		    else
		    {
		    	getContext().startActivity(i);
		    }
		}
	};
	
	protected OnClickListener mPlayVideo = new OnClickListener()
	{
		public void onClick(View v)
		{
			// The full-story view is reported before playback. YouTube items open in the browser;
			// others go to the player with the story's video URL.
			mStory.reportFullStoryView();
		
			if (mStory.isYouTube())
			{
				ContentUtils.openInBrowser(getContext(), mStory);
			} else
			{
				ContentUtils.playVideo(getContext(), mStory, mStory.getVideoUrl());
			}	
		}
	};
	
	protected OnClickListener mOnClickFullImages = new OnClickListener()
	{
		public void onClick(View v)
		{
		// Opens the full image viewer for this story, starting at index 0.
		ContentUtils.viewFullImages(getContext(), mStory.getBookmarkId(), mStory.getId(), 0);
		}
	};

	/**
	 * Edits content in place, each pass replacing the first remaining width or height placeholder
	 * tag with the given values. A null or empty builder is left untouched.
	 */
	public static void updateImageDimensions(StringBuilder content, String maxWidth, String maxHeight)
	{
		if (content == null || content.length() < 1)
			return;
			
		int nStartTagIndex = 0;
		int nImageCnt = 0;

		String tagWidth = "FR360_w";
		String tagHeight = "FR360_h";

		// Replace the width placeholders, up to the per-story limit
		while ((nStartTagIndex >= 0) && (nImageCnt < maxNumberImagesPerStory))
		{
			nImageCnt++;

			nStartTagIndex = content.indexOf(tagWidth);
			int nEndTagIndex = nStartTagIndex + tagWidth.length();

			if(nStartTagIndex >= 0 ) {
				content.replace(nStartTagIndex, nEndTagIndex, maxWidth);
			}
		}

		nStartTagIndex = 0;
		nImageCnt = 0;

		// Replace every height placeholder
		while (nStartTagIndex >= 0)
		{
			nImageCnt++;

			nStartTagIndex = content.indexOf(tagHeight);
			int nEndTagIndex = nStartTagIndex + tagHeight.length();

			if(nStartTagIndex >= 0) {
				content.replace(nStartTagIndex, nEndTagIndex, maxHeight);
			}
		}
	}
}
