/*
 * Adapter for a list of photos: a click on an item opens the full image viewer, and the static
 * getView binds one photo_item row. Each row shows an optional age stamp, the item's article
 * image, a saved marker and a text line. The image is scaled to the ImageView's measured size when
 * that is known. If the bitmap is not loaded yet, a placeholder is shown and baseAdapter is
 * registered as the image-ready listener for that ImageView. The row text is the image caption, or
 * the item title when the caption is empty or could not be read.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;

import java.util.Date;

public class PhotosListAdapter extends NewsItems1Adapter {
	private static final String TAG = "PhotosListAdapter";
	
    public PhotosListAdapter(String bookmarkId, BaseAdapter adapter, int noitems ) {
    	// A noitems of 0 selects R.string.no_photos as the empty-list message.
    	super( bookmarkId, adapter, (noitems == 0)? R.string.no_photos : noitems);
    }
    
    @Override
    public boolean onItemClicked(Object item) { 	
    	// delegate the item click to the proper item builder
    	boolean bProcessed = false;
    	// Only BaseItem clicks are handled; anything else returns false.
    	if (item instanceof BaseItem ) {
    		ContentUtils.viewFullImages(Configuration.getApplicationContext(), item, this);
    		bProcessed = true;
    	}
    	return bProcessed;
    }
    
    public static View getView(Context context, Object item, BaseItemsAdapter baseAdapter, View view, int position) {
    	BaseItem nItem = (BaseItem) item;
    	boolean useCache = false;
    	if( view != null ){
    		// A recycled view is reused only when its root id is photo_layout; any other row type
    		// leads to a fresh inflate.
    		if( view.getId() == R.id.photo_layout ){
    			useCache = true;
    		}
    	}
    	
    	View newView = (useCache)? view : LayoutInflater.from(context).inflate(R.layout.photo_item,null);  
    	TextView timestampView = (TextView)newView.findViewById(R.id.headline_timestamp);
	   	if( baseAdapter.mShowHeadlineAge && !nItem.isUndated()){
	   		// Age is measured from the current time to the item's timestamp.
	   		timestampView.setText(Utils.formatTimeSince(context, new Date().getTime(), nItem.getTimestampLong()));
	   		timestampView.setVisibility(View.VISIBLE);
    	} else {
	   		timestampView.setVisibility(View.GONE);
    	}
    	// Set headline tile    		
    	String bodytext="";
		TextView view1 = (TextView) newView.findViewById(R.id.headline_title);
		
		ImageView iView = (ImageView) newView.findViewById(R.id.headline_image);
		Drawable curDrawable = iView.getDrawable();
        if( curDrawable != null ) {
        	curDrawable.setCallback(null);
        }

		Enclosure imageMeta = nItem.getArticleImage();
		// The ImageView is tagged with the current item id on every bind, so a recycled row
		// carries the id of the item it now shows.
		iView.setTag( nItem.getId());
		
		if( imageMeta != null ) {
			
			try {
				Bitmap bm = imageMeta.getBitmap();
				if( bm != null )
				{
					int width = iView.getWidth();
					int height = iView.getHeight();

					// Before layout the size is 0, so the bitmap is set unscaled.
					if( width == 0 || height == 0 ) {
			    		iView.setImageBitmap(bm);
					} else {
						int bwidth = bm.getWidth();
						int bheight = bm.getHeight();
						Bitmap sbm = null;
						// Portrait images are fitted to the view width and landscape or square
						// ones to the view height, keeping the aspect ratio. Example: a 400x800
						// bitmap in a 200-wide view gives height 2.0*200 = 400, so 200x400; an
						// 800x400 bitmap in a 100-high view gives width 200, so 200x100.
						if( bheight > bwidth)
						{
							int resizeHeight = (int)(((double)bheight/(double)bwidth) * (double)width);
							sbm = Bitmap.createScaledBitmap(bm, width, resizeHeight, true);
							iView.setImageBitmap(sbm);
							bm.recycle();
						}
						else
						{
							int resizeWidth = (int)(((double)bwidth/(double)bheight) * (double)height);
							sbm = Bitmap.createScaledBitmap(bm, resizeWidth, height, true);
							iView.setImageBitmap(sbm);
							bm.recycle();
						}
	
					}
				} else {
					if( ( baseAdapter != null )) {
						// The adapter's handler is prepared before it becomes the listener for
						// this ImageView.
						baseAdapter.initHandler();
					}
					iView.setImageResource( R.drawable.photo_loading );
					iView.setTag( nItem.getId());
					
					imageMeta.setImageReadyListener(baseAdapter, iView);
					// Using Image Meta ID for item
					imageMeta.setItemId(nItem.getId());
				}
				// Skipped if scaling throws, so bodytext stays empty and the title is used
				// instead.
				bodytext = imageMeta.getContent();
			}
			catch (OutOfMemoryError e) {
				// Errors are only logged and the row is still returned with its text and saved
				// marker.
				Diagnostics.e(TAG, "not enough memory to create scaledBitmap");
			}
			catch (IllegalArgumentException e) {
				Diagnostics.e(TAG, "invalid arguments for scaledBitmap");
			}
		} else {
			// Without an enclosure only the placeholder is shown and no listener is registered.
			iView.setImageResource( R.drawable.photo_loading );
			Diagnostics.w(TAG, "no image enclosure");
		}

		ImageView imageDownloaded = (ImageView) newView.findViewById(R.id.story_saved);
		if( nItem.isSaved()){
			imageDownloaded.setVisibility(View.VISIBLE);
		} else {
			imageDownloaded.setVisibility(View.GONE);
		}
	
		if( bodytext.length() == 0 ) {
			bodytext = nItem.getTitle();
		}
    	
		// Only the literal "<br/>" is removed; other markup stays in the text.
		view1.setText(bodytext.replace("<br/>", ""));
		
        return newView;
    }    	
}
