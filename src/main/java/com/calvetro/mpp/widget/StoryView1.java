/*
 * Shows one story with its title, timestamp, author and text, plus an optional thumbnail that the
 * opening text flows beside. initialize resets the per-story state and fills the views. If a
 * bitmap is not decoded yet, it registers for image callbacks, and onImageReady later posts
 * mUpdateStoryImage. Setting mStorySplitRequired asks the next dispatchDraw to run storySplit,
 * which measures against laid-out widths and divides the text at mStoryBreakIdx between
 * vPartialText beside the image and vText below it. When server call 316 finishes,
 * onFinishedProgress reports the view and posts mFinishedProgressTask, which redoes the image and
 * text setup and shows or hides the connection error panel.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;

import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Acts as its own listener for the thumbnail's context menu and for enclosure image-ready
 * callbacks.
 */
public class StoryView1 extends StoryView implements View.OnCreateContextMenuListener, Enclosure.ImageReadyListener{
	

    public StoryView1(Context context) {
        this(context, null);
    }

    public StoryView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        }
   

    /**
     * Supplies story_content as the layout resource for this story page.
     */
    protected int getContentViewLayout(){
    	return R.layout.story_content;
    }

    /**
     * Create the context menu for the image.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the story image gets this menu; a long press on any other view returns before
        // anything is inflated.
        if (v.getId() != R.id.story_image) {
            return;
        }
		final Context ctx = this.getContext();
		Activity activity = (Activity)ctx;
		MenuInflater inflater = activity.getMenuInflater();
		
        // Create the menu from the xml resource
        inflater.inflate(R.menu.story_context_menu, menu);
        
    	Enclosure imgEnclosure = mStory.getArticleImage();
    	String caption = "";

    	// Zoom and slide show stay only when the full article image is available, and the zoom
    	// title flips between zoom out and zoom in with mDisplayFullImage.
    	if ((imgEnclosure != null)&&imgEnclosure.isImageAvailable()){
        	MenuItem menuItem = menu.findItem(R.id.zoom_image);
        	if (menuItem != null){
        		menuItem.setTitle(mDisplayFullImage?R.string.zoom_out:R.string.zoom_in);
        	}
        	menu.setHeaderIcon(R.drawable.zoom_in);
        }else{
        	menu.removeItem(R.id.zoom_image);
        	menu.removeItem(R.id.slide_show);
        }
        
        if (imgEnclosure != null){
        	caption = imgEnclosure.getContent();
        }
        // The caption stays empty when there is no article image, so the view-caption item is also
        // removed in that case.
        if (caption.length() == 0) {
            menu.removeItem(R.id.view_caption);
        }
    }  
    
    @Override
    public void onFinishedProgress(MppServerBase ps, int completionCode){
    	super.onFinishedProgress(ps, completionCode);
        int id = ps.getCallId();
        if (Diagnostics.getInstance().isEnabled(4)){
			Diagnostics.d("StoryView", Integer.toString(id));
        }
    	// Only call id 316 does extra work here; every other id just gets the base handling above.
    	switch (id){
	        case 316:
	        	// Inside the pager activity, views are reported only for the page currently on
	        	// screen, so pages prepared off screen are not counted.
	        	if (this.getContext() instanceof ItemViewerActivity){
	        		ItemViewerActivity activity = (ItemViewerActivity)getContext();
	        		if (activity.getCurrentView().equals(this)){
	        			mStory.reportViews();
	        		}
	        	}else{
	        		mStory.reportFullStoryView();
	        	}
	        	// Posting defers the view updates to this view's message queue.
	        	post(mFinishedProgressTask);
	        break;
    	}
    }
    /**
     * A null thumbnail is ignored and leaves the image area as it was.
     */
    void setThumbnail(Bitmap thumbnail){
    	if (thumbnail != null){
            if (Diagnostics.getInstance().isEnabled(4)){
            	Diagnostics.d("StoryView", "SetThumbnail Item:" + mStory.getId());
            }
	    	storyImgLayout.setVisibility(VISIBLE);
	    	vThumbImage.setImageBitmap(thumbnail);
	    	vThumbImage.setOnCreateContextMenuListener(this);
    		vZoom.setImageResource(R.drawable.zoom_in);
	    	// With three images, the photo_of_click format receives 1 and 3. Both the credit line
	    	// and the full-view button then open the image gallery.
	    	int imgCount = mStory.getImageCount();
			if (imgCount > 0){
				String fmt = getResources().getString(R.string.photo_of_click);
				String imageCounts = String.format(fmt, Integer.valueOf(1), Integer.valueOf(imgCount));
		    	vCredit.setText(imageCounts);
		    	vCredit.setVisibility(VISIBLE);
		    	vCredit.setOnClickListener(mOnClickFullImages);
		       	vFullView.setVisibility(VISIBLE);
		       	vFullView.setOnClickListener(mOnClickFullImages);
			}else{
				vCredit.setText(R.string.click_to_view);
				vCredit.setVisibility(VISIBLE);
				vFullView.setVisibility(GONE);
			}
			vPartialText.setVisibility(VISIBLE);
		
	    	// The article bitmap is fetched only to check that it decodes, and is recycled right
	    	// away. If it is not ready, a listener is registered so that onImageReady repeats this
	    	// setup later.
	    	Enclosure imgEnclosure = mStory.getArticleImage();
	    	if (imgEnclosure != null){
	    		Bitmap bitmap = imgEnclosure.getBitmap();
	    		if (bitmap != null){
			    	vZoom.setVisibility(VISIBLE);
			    	vThumbImage.setOnClickListener(mOnClickZoom);
			    	bitmap.recycle();
	    	   }else{
	    		   	imgEnclosure.setImageReadyListener(this, null);
	    		   	vThumbImage.setOnClickListener(null);
			    	vZoom.setVisibility(GONE);
	    	   }
	    	}else{
	    		vThumbImage.setOnClickListener(null);
	    		vZoom.setVisibility(GONE);
	    	}
    	}
    }
   
	@Override
	public void onImageReady(Enclosure item) {
    	// Posting moves the update onto the view's queue instead of changing views inside the
    	// enclosure callback.
    	post(mUpdateStoryImage);
	}
	
	@Override
	public void onImageError(Enclosure item, int errorcode) {
	}
	
    /**
     * The split needs the measured width of storyImgLayout and the text line height, which are
     * only valid after layout. The flag is cleared first because storySplit sets new text and
     * causes another draw.
     */
    protected void dispatchDraw(Canvas canvas){
		super.dispatchDraw(canvas);
		if (mStorySplitRequired == true){
			mStorySplitRequired = false;
			storySplit();
		}
	}

    public void initialize(String bookmarkId, String storyID, final int selNdx, final int totalcount){
        if (Diagnostics.getInstance().isEnabled(4)){
        	Diagnostics.d("StoryView", "init Item:" + mStory.getId());
        }
    	super.initialize(bookmarkId, storyID, selNdx, totalcount);
		// Every new story starts scrolled to the top.
		storyScroll.fullScroll(View.FOCUS_UP);
		
		// Resetting the break index and zoom state keeps values from the previous story from
		// cutting the new text.
		if (mFullImage != null){
			mFullImage.recycle();
			mFullImage = null;
		}
		mStorySplitRequired = false;
		mStoryBreakIdx = 0;
		mDisplayFullImage = false;
        if (mStory != null) {
            TextView vTitle = (TextView)findViewById(R.id.story_title);
            vTitle.setText(mStory.getTitle());

            TextView vTimestamp = (TextView)findViewById(R.id.story_timestamp);
            if (mStory.isUndated()){
            	vTimestamp.setVisibility(GONE);
            }else{
            	Date dt = new Date(mStory.getTimestampLong());
            	String strDate = Utils.formatDateLong(getContext(), dt, true) + " " + Utils.formatTime(getContext(), dt);
            	vTimestamp.setText(strDate);
            	vTimestamp.setVisibility(VISIBLE);
            }
        	TextView vAuthor = (TextView)findViewById(R.id.story_author);
        	String author = mStory.getAuthor(); 
        	if ((author == null) || (author.length() == 0)){
        		vAuthor.setVisibility(GONE);;
        	}else{
        		String authorPrefix = getResources().getText(R.string.author) + " ";
        		// The author prefix is added only when it is missing, so an author string that
        		// already carries it is not doubled.
        		if (author.startsWith(authorPrefix) == false){
        			author = authorPrefix + author;
        		}
	        	vAuthor.setText(author);
	        	vAuthor.setVisibility(VISIBLE);
        	}
        	// Without images, whether the story is flagged that way or downloads are off, the
        	// whole text goes into vText.
        	if (mStory.isNoImage() || AppSettings.getInstance().getDownloadImages() == false){
        		if (storyImgLayout != null){
        			storyImgLayout.setVisibility(GONE);
        		}
        		vText.setText(mStory.getStoryText());
        	}else{
        		Enclosure thumb = null;
        		// Twitter stories never look up a thumbnail, so they take the text-only branch
        		// below.
        		if (mStory.isTwitter() == false){
        			thumb = mStory.getThumbnail();
        		}
        		if (thumb != null){
        			Bitmap bitmap = thumb.getBitmap();
        			// When the thumbnail is not decoded yet, the text starts unsplit, and the
        			// registered listener adds the image later.
        			if (bitmap != null){
        				setThumbnail(bitmap);
        			}else{
		        		storyImgLayout.setVisibility(GONE);
		        		vText.setText(mStory.getStoryText());
        				thumb.setImageReadyListener(this, null);
        			}
        		}else{
	        		if (storyImgLayout != null){
	        			storyImgLayout.setVisibility(GONE);
	        		}
	        		if (vPartialText != null){
	        			vPartialText.setVisibility(GONE);
	        		}
	        		vText.setText(mStory.getStoryText());
        		}
        	}

            // Set the text size
            float size = mSettings.getTextSize();
            // The title is six points larger than the body text and capped at 24. For example,
            // size 16 gives a 22 title and a 14 timestamp, and size 20 gives a title capped at 24.
            float title_size = size + 6.0f;
            if (title_size > 24.0f) title_size = 24.0f;
            float timestamp_size = size - 2.0f;
            vTitle.setTextSize(title_size);
            vTimestamp.setTextSize(timestamp_size);
            updateTextSize(size);

            // Auto-linking of web, email and map addresses applies only to the partial text beside
            // the thumbnail.
            if (Configuration.articleLinksEnabled()) {
                TextView vTextShort = (TextView)findViewById(R.id.story_text_partial);
                int color = getContext().getResources().getColor(R.color.color_selection_link);
                vTextShort.setLinkTextColor(color);
                if (vTextShort != null){
                	vTextShort.setAutoLinkMask (   
                		Linkify.WEB_URLS |   
      	                Linkify.EMAIL_ADDRESSES |
      	                Linkify.MAP_ADDRESSES);
                }
            }
            
            View top = findViewById(R.id.subscription_up);
            View bottom = findViewById(R.id.subscription_down);
            // Subscribe controls appear only for paid stories, each one also gated by its
            // configuration flag. Unpaid stories hide both.
            if (mStory.isPaid()){
		        if (Configuration.userRegistrationEnableItemSubscribeControlTop()){
		        	top.setVisibility(View.VISIBLE);
		        	top.setOnClickListener(mOnSubscribeListener);
		        }
		        if (Configuration.userRegistrationEnableItemSubscribeControlBottom()){
		        	bottom.setOnClickListener(mOnSubscribeListener);
		        	bottom.setVisibility(View.VISIBLE);
		        }
            }else{
            	top.setVisibility(View.GONE);
            	bottom.setVisibility(View.GONE);
            }
            mViewInitialized = true;
        }
    }
    
    /**
     * Runs after an image-ready callback and rereads the thumbnail. Only a decoded bitmap triggers
     * setThumbnail and a new split on the next draw.
     */
    final Runnable mUpdateStoryImage = new Runnable() {
        public void run() {
            if (Diagnostics.getInstance().isEnabled(4)){
            	Diagnostics.d("StoryView", "mUpdateStoryImage:" + mStory.getTitle());
            }
        	Enclosure thumb = mStory.getThumbnail();
        	if (thumb != null){
        		Bitmap bitmap = thumb.getBitmap();
        		if (bitmap != null){
 	        		setThumbnail(bitmap);  
 	        		mStorySplitRequired = true;
        		}
        	}
        }
    };

    /**
     * Runs on the view's queue once call 316 finishes. It hides the progress indicator and
     * rebuilds the image and text state from the loaded story.
     */
    final Runnable mFinishedProgressTask = new Runnable() {
        public void run() {
            if (Diagnostics.getInstance().isEnabled(4)){
            	Diagnostics.d("StoryView", "Finished Progress:" + mStory.getId());
            }
            BaseActivity activity = (BaseActivity) getContext();
            if (activity != null) {
                activity.hideProgress();
            }
        	if (mStory.isNoImage() || AppSettings.getInstance().getDownloadImages() == false){
        		storyImgLayout.setVisibility(GONE);
        		vText.setText(mStory.getStoryText());
        	}else{
        		Bitmap bitmap = null;
        		Enclosure thumb = mStory.getThumbnail();
        		if (thumb != null){			       
        			bitmap = thumb.getBitmap();
        			if (bitmap != null){
        				setThumbnail(bitmap);
        			}else{
	        			// The image-ready listener is registered only inside the pager activity.
	        			if (activity instanceof ItemViewerActivity){
	        				// The listener goes to this view, so the image update reaches the
	        				// story page that owns the thumbnail.
	        				thumb.setImageReadyListener(StoryView1.this, null);
	        			}
		        		storyImgLayout.setVisibility(GONE);
		        		vText.setText(mStory.getStoryText());
        			}
        		}
        		Enclosure imgEnclosure = mStory.getArticleImage();
        		if (imgEnclosure != null){
        			if (imgEnclosure.isImageAvailable()){
		     	    	vZoom.setVisibility(VISIBLE);
		     	    	vThumbImage.setOnClickListener(mOnClickZoom);
        			}
        		}
        		// mStoryBreakIdx is 0 after initialize until a split runs, so in that case vText
        		// gets the whole text.
        		String text = mStory.getStoryText();
	        	vText.setText(text.substring(mStoryBreakIdx, text.length()));
    	       	// With a thumbnail, the head of the text goes beside it, and a fresh split is
    	       	// requested because the image may have changed the available width.
    	       	if (bitmap != null){
    	       		if (Diagnostics.getInstance().isEnabled(4)){
    	            	Diagnostics.d("StoryView", "Finished Progress Thumbnail > 0:" + mStory.getId());
    	            }
		       		mStorySplitRequired = true;
		        	vPartialText.setText(text.substring(0, mStoryBreakIdx));
        		}
        	}
    		// Any completion code other than 200 shows the connection error panel.
    		if (mCompletionCode != HttpURLConnection.HTTP_OK){
    			connErrLayout.setVisibility(VISIBLE);
    		}else{
    			connErrLayout.setVisibility(GONE);
    		}
        }
    };
    
    /**
     * Recomputes the break index, then shows everything before it beside the thumbnail and the
     * rest below it.
     */
    void storySplit(){
    	wrapStory();
    	String origText = mStory.getStoryText();
    	vPartialText.setText(origText.substring(0, mStoryBreakIdx));
    	vText.setText(origText.substring(mStoryBreakIdx, origText.length()));
    }
    /**
     * Counts how many leading characters fit in the lines beside the thumbnail. Without a
     * thumbnail bitmap, the index stays 0.
     */
    void wrapStory(){
    	mStoryBreakIdx = 0;
    	final Bitmap bitmap;
    	Enclosure thumb = mStory.getThumbnail();
		if (thumb != null){
			bitmap = thumb.getBitmap();
		}else{
			bitmap = null;
		}
		if (bitmap != null){
			int lineHeight = vPartialText.getLineHeight();
			// Width per line is the image row width minus the bitmap width. For example, 480 − 160
			// gives 320 pixels.
			int mesuredWidth = storyImgLayout.getWidth() - bitmap.getWidth();
			int mesuredHeight = bitmap.getHeight();
	    	int idxStart = 0;
	 		String shortTextLine;
			// The line count is the bitmap height over the line height, rounded. For example,
			// 120/40 gives 3 lines, and 130/40 = 3.25 also gives 3.
			int nmbLines = Math.round((float)mesuredHeight/(float)lineHeight);
			Paint mPaint = vPartialText.getPaint();
			String fullTextStr = mStory.getStoryText();
			for (int i = 0; i < nmbLines; i++){
				int breakText = mPaint.breakText(fullTextStr.toCharArray(), idxStart, fullTextStr.length(), mesuredWidth, null);
				shortTextLine = fullTextStr.substring(0, breakText).trim();
				// The break moves back to just after the last space so that no word is split. For
				// example, if 15 characters of "The quick brown" fit, the last space at index 9
				// makes 10 characters consumed. With no space, the measured count is used as is.
				int idx = shortTextLine.lastIndexOf(" ");
				if (idx > 0){
					 breakText = idx + 1;
				}
				// The remaining string shrinks line by line, while mStoryBreakIdx adds up the
				// consumed counts as an offset into the original text.
				fullTextStr = fullTextStr.substring(breakText);
				mStoryBreakIdx += breakText;
			}
		}
    }
}
