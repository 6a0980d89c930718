/*
 * Shows one image enclosure with its caption, laid out from image_layout inside a vertical
 * LinearLayout. initialize uses an enclosure passed earlier through setEnclsoure, or else the
 * story's first image, which also makes the view clickable to open the full image viewer. If the
 * bitmap is already loaded it is shown at once. Otherwise the view registers itself as the
 * enclosure's ImageReadyListener and shows a loading placeholder, and onImageReady later posts
 * UpdateScreen to mHandler to draw the real bitmap. Image callbacks are also forwarded to the
 * hosting ImageViewerActivity when the context is one.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;

import java.util.ArrayList;

public class PhotoView extends ItemView implements Enclosure.ImageReadyListener {
	@SuppressWarnings("unused")
	private static final String TAG = "PhotoView";

	/**
	 * The enclosure to display; when set before initialize it replaces the story's first image and
	 * provides the story id.
	 */
	private Enclosure mEnclosure = null;
	
	/**
	 * attrs is not passed to super; inflating with attachToRoot true adds the layout's children to
	 * this view, so later findViewById calls for image and caption resolve.
	 */
	public PhotoView(Context context, AttributeSet attrs) {
		super(context);
        setOrientation(VERTICAL);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
        		   LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT );
        setLayoutParams(param);
		LayoutInflater inflaterMenu = (LayoutInflater) getContext().getSystemService
									(Context.LAYOUT_INFLATER_SERVICE);
		inflaterMenu.inflate(R.layout.image_layout, this, true);
	}
	
	public PhotoView(Context context) {
		this(context, null);
	}
	
	@Override
	public int getButtonBarContentId() {
		return -1;
	}
	@Override
	public void updateButtonBarButtons(View view) {
		return;
	}
	  
	/**
	 * Takes effect only if called before initialize, because initialize reads mEnclosure to choose
	 * the story id and skips the first-image lookup.
	 */
	public void setEnclsoure( Enclosure enc ) {
		mEnclosure = enc;
	}
	
	@Override
	public void initialize( String bookmarkId, String storyId, int nCount, int nTotal ) {
		// With a preset enclosure the story id comes from the enclosure and nCount becomes -1,
		// whatever the caller passed.
		if( mEnclosure != null ) {
			storyId = mEnclosure.getItemId();
			nCount = -1;
		}
		super.initialize( bookmarkId, storyId, nCount, nTotal);
		
		// mStory is filled by super.initialize; if it stays null nothing is drawn and
		// mViewInitialized keeps its value.
		if (mStory != null ) {
			Diagnostics.d("PhotoView", "init Item:"+ mStory.getId() );
			if( mEnclosure == null ) {
				ArrayList<Enclosure> images = mStory.getImages();
				// Returning here also leaves mViewInitialized unset, so a story without images
				// never counts as initialized.
				if( images == null || images.size() == 0 ) {
					Diagnostics.d("PhotoView", "no image to show");
					return;
				}
				// Retrieve 1st image
				mEnclosure = images.get(0);
				
				// The click listener is attached only when the image came from the story, and
				// always opens the full viewer at index 0.
				setOnClickListener( new OnClickListener(){ 
					public void onClick(View view) {
						ContentUtils.viewFullImages(getContext(), mBookmark, mStory.getId(), 0); 
					}
				});
			}
		
			if( mEnclosure != null ) {
				// Tag joins the enclosure id and its item id, e.g. id 7 and item "s12" give
				// "7:s12".
				setTag(mEnclosure.getID()+":"+ mEnclosure.getItemId());
				ImageView iView = (ImageView) findViewById(R.id.image);
	            TextView tView = (TextView)findViewById(R.id.caption);
	            Drawable bkDrawable;
	        	Drawable curDrawable; 
	            curDrawable = iView.getDrawable();
	            if( curDrawable != null ) {
	            	// Detaching the old drawable's callback stops it from holding a reference back
	            	// to this ImageView once it is replaced.
	            	curDrawable.setCallback(null);
	            }
	        	bkDrawable = tView.getBackground();
	        	if( bkDrawable != null ) {
	        		// Alpha 170 out of 255 makes the caption background roughly two-thirds opaque
	        		// over the image.
	        		bkDrawable.setAlpha(170);
	        	}
	            Bitmap image = mEnclosure.getBitmap();
	            if( image != null ) {
					iView.setScaleType( ImageView.ScaleType.FIT_CENTER );
					iView.setImageBitmap(image);
					String caption = mEnclosure.getContent();
					
		            // The caption is HTML, reduced to plain text; an empty caption clears any text
		            // left from an earlier bind.
		            if (caption.length() > 0 ) {
						tView.setText(Html.fromHtml(caption ).toString());
					}
					else { 
		        		tView.setText("");
		        	}
	            } else {
	            	// Bitmap not ready yet, so register this view for the callback and show the
	            	// loading drawable and text until onImageReady fires.
	            	mEnclosure.setImageReadyListener(this, this);
	            	iView.setImageResource( R.drawable.photo_loading );
	            	iView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
	            	tView.setText(R.string.loading);
	            	tView.setVisibility(View.VISIBLE);
	            }
			}
			
			// Reached only when a story exists and an enclosure was found or preset.
			mViewInitialized = true;
		}
	}
	
	/**
	 * Runs on the handler's thread and reads the bitmap again; if it is still null the loading
	 * placeholder and text stay as they were.
	 */
	class UpdateScreen implements Runnable {
		public void run() {
			Bitmap image = mEnclosure.getBitmap();
            if( image != null ) {
            	ImageView iView = (ImageView) findViewById(R.id.image);
				iView.setImageBitmap(image);
				iView.setScaleType( ImageView.ScaleType.FIT_CENTER );
				String caption = mEnclosure.getContent();
				
            	TextView tView = (TextView)findViewById(R.id.caption);
	        	if (caption.length() > 0 ) {
					tView.setText(Html.fromHtml(caption).toString());
				}
				else { 
	        		tView.setText("");
	        	}
            }
        }
	}

	
	/**
	 * ImageReadyListener member
	 * 	 
	 * Call Back Listener when an image find 
	 * 
	 */ 
	public void onImageReady( Enclosure image )
	{
		// Post message back to UI thread
		mHandler.post(new UpdateScreen());
		
		// If it is image viewer activity that is reqesting the image
		// call back it's onSlideAvailable as well 
		Context context = getContext();
		// The UI update above is posted in every case; the activity is told only when it is the
		// view's context.
		if( context instanceof ImageViewerActivity )
		{
			((ImageViewerActivity)context).onSlideAvailable(image);
		}
		
	}
	/**
	 * ImageReadyListener member
	 * 	 
	 * Call Back Listener when an image is not avialbe
	 * 
	 */ 
	public void onImageError( Enclosure image, int errorcode )
	{
		// If it is image viewer activity that is reqesting the image
		// call back it's onSlideError as well 
		Context context = getContext();
		// On error the view keeps its loading placeholder; only a hosting ImageViewerActivity is
		// notified.
		if( context instanceof ImageViewerActivity )
		{
			((ImageViewerActivity)context).onSlideError(image);
		}
		
	}
}
