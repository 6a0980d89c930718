/*
 * Chooses and sets what a list row's thumbnail view shows: the item's loaded bitmap, a category
 * drawable, an RSS or default placeholder, or nothing. setThumbnail uses the article image for
 * NewsItems4Adapter and otherwise the thumbnail, but the thumbnail only when image downloading is
 * enabled. When the enclosure has no bitmap yet, it shows a placeholder and registers the adapter
 * as the enclosure's image-ready listener. Full-size article bitmaps go through onImageReady,
 * which scales them to the view and recycles the source when a scaled copy is shown. Out-of-memory
 * errors are logged and followed by a GC request instead of being thrown.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class ThumbnailImageView extends ImageView {
	public ThumbnailImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ThumbnailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailImageView(Context context) {
		super(context);
	}
	
	/**
	 * Returns true only when an already loaded bitmap was displayed; placeholders, a hidden view
	 * or an OutOfMemoryError give false. A resThumb of 0 selects the default thumb drawable.
	 */
	public boolean setThumbnail(BaseItemsAdapter adapter, BaseItem nItem, int resThumb)
	{
	    boolean ret = false;
	    boolean bUseFullImage = false;
	    // Tags the view with the item id so later code holding the view can tell which item it was
	    // last bound to.
	    setTag(nItem.getId());
	    
	    if(adapter instanceof NewsItems4Adapter) {
	        bUseFullImage = true;
	    }
	    if(resThumb == 0) {
	        resThumb = R.drawable.thumb;
	    }
	    Enclosure thumb = null;
	    // thumb stays null when the adapter is not NewsItems4Adapter and downloads are off, which
	    // leads to the category or placeholder branch below.
	    if (bUseFullImage)  {
	        thumb = nItem.getArticleImage();
	    } else if (AppSettings.getInstance().getDownloadImages()) {
	        thumb = nItem.getThumbnail();
	    }
	    
	    try
        {
	        Drawable drawable = getDrawable();
	        if(drawable != null) {
                // Detaches the previous drawable's callback before the view gets a new image.
                drawable.setCallback(null);
	        }

	        if (thumb != null)
	        {
	            Bitmap bitmap = thumb.getBitmap();
	            thumb.setItemId(nItem.getId());
	            if(bitmap != null) {
	                if(bUseFullImage) {
	                    // Article images are rescaled to the view size instead of being set as
	                    // they are.
	                    onImageReady(this, bitmap);
	                } else {
	                    setImageBitmap(bitmap);
	                }
	                ret = true;
	            } else if(adapter != null && adapter.getDisplayCatImages()) {
	                Drawable categoryDrawable = Utils.getDrawableFromCategory(getContext(), nItem.getFeedId(), true);
	                if(categoryDrawable != null) {
	                    setImageDrawable(categoryDrawable);
	                } else {
	                    setImageResource(resThumb);
	                }
                    // The adapter's handler is set up before the adapter is registered to be told
                    // when the bitmap arrives.
                    adapter.initHandler();
                    thumb.setImageReadyListener(adapter, this);
	            } else {
	                if(adapter instanceof NewsItems4Adapter) {
	                    setImageResource(R.drawable.photo_loading);
	                } else {
	                    setImageResource(resThumb);
	                }
	                if(adapter != null) {
	                    adapter.initHandler();
	                }
                    thumb.setImageReadyListener(adapter, this);
	            }
	            setVisibility(View.VISIBLE);
            }
            else
            {
                if(adapter != null && adapter.getDisplayCatImages()) {
                    Drawable categoryDrawable = Utils.getDrawableFromCategory(getContext(), nItem.getFeedId(), true);
                    if(categoryDrawable != null) {
                        setImageDrawable(categoryDrawable);
                    } else {
                        if(nItem.isFeed()) {
                            setImageResource(R.drawable.rss_thumb);
                        } else {
                            setImageResource(resThumb);
                        }
                    }
                    setVisibility(View.VISIBLE);
                } else {
	                // Items flagged as having no thumbnail collapse the view rather than show a
	                // placeholder.
	                if(nItem.isNoThumb()) {
	                    setVisibility(View.GONE);
	                } else if(nItem.isFeed()) {
	                    setImageResource(R.drawable.rss_thumb);
                        setVisibility(View.VISIBLE);
	                } else {
                        setImageResource(resThumb);
                        setVisibility(View.VISIBLE);
	                }
	            }
	        }
        }
        catch (java.lang.OutOfMemoryError e)
        {
        	// The view keeps whatever image it had reached, and the method returns false.
        	Diagnostics.e(TAG, e);
            System.gc();
        }

        return ret;
	}

	/**
	 * Fits the bitmap to the view's size while keeping its aspect ratio. For example, a 400x800
	 * bitmap in a view 300 wide gives 300x600; on a phone layout this shrinks by 0.75 to 225x450.
	 * Both sides are below the source size, so a scaled copy is shown and the source is recycled.
	 */
	protected void onImageReady(ImageView imageView, Bitmap bitmap ) {
        boolean isLargeDevice = Configuration.isTabletLayout();
        int bw, bh;
        bw = bitmap.getWidth();
        bh = bitmap.getHeight();
        boolean bRecycle = true;
        try {
            int width  = imageView.getWidth();
            int height = imageView.getHeight();
            // Before layout the view reports zero size, so the bitmap's own size is used. On a
            // tablet that leaves w=bw and h=bh, and the original is shown unscaled.
            if (width == 0 || height == 0)
            {
                width = bw;
                height = bh;
            }
            try
            {
                if (bh > bw)
                {
                    if (width == 0)
                        width = (int)(bw*0.5);
                    int w = width;
                    int h = (int)((double)bh/bw*width);
                    
                    if(!isLargeDevice) {
                        w = (int) (w * 0.75);
                        h = (int) (h * 0.75);
                    }
                    // A scaled copy is made only when both sides shrink; otherwise the original
                    // bitmap is shown unchanged.
                    if (h < bh && w < bw)
                    {
                        Bitmap b = bitmap;
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, w, h, true);
                        imageView.setImageBitmap(scaledBitmap);
                    }
                    else {
                        imageView.setImageBitmap(bitmap);
                        bRecycle = false;
                    }
                }
                else
                {
                    if (height == 0)
                        height = (int)(bh*0.5);
                    int h = height;
                    int w = (int)((double)bw/bh*height);

                    if(!isLargeDevice) {
                        w = (int) (w * 0.75);
                        h = (int) (h * 0.75);
                    }
                    if (h < bh && w < bw)
                    {
                        Bitmap b = bitmap;
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, w, h, true);
                        imageView.setImageBitmap(scaledBitmap);
                    }
                    else {
                        imageView.setImageBitmap(bitmap);
                        bRecycle = false;
                    }
                }
                // The finally block still runs on this return, but it sees bRecycle false.
                if(!bRecycle) return;
            }
            catch (java.lang.OutOfMemoryError e) {
                Diagnostics.e(TAG, e);
                System.gc();
            }

        }
        finally {
            // bRecycle stays true after a scaled copy replaces the source or after an
            // OutOfMemoryError; it is false when the original is on screen and must not be
            // recycled.
            if(bRecycle) {
                bitmap.recycle();
            }
        }

	}


	private static final String TAG = "ThumbnailImageView";
}
