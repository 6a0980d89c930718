package com.calvetro.mpp.util;

import android.content.Context;
import android.widget.Toast;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;

// Java Script Interface handler
public class JavaScriptInterface
{
	/**
	 * The methods below are called from script running in the web page.
	 */
	private Context mContext;
  
	private Object mItem = null;
	private static final String TAG = "JavaScriptInterface";
  
	public JavaScriptInterface(Context c, Object itemOrEnclosure)
	{
		mContext = c;
		mItem = itemOrEnclosure;
	}
  
	/* Show a toast from the web page */
	public void showToast(String toast)
	{
		Diagnostics.d(TAG, "showToast");
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
  
	/* Only logs the request */
	public void openBrowser(String url)
	{
		Diagnostics.d(TAG, "openBrowser " + url);
	}
  
	/* Show Bigger Pictures in a different Viewer */
	public void openImageViewer(String imgurl)
	{
		Diagnostics.d(TAG, "openImageViewer " + imgurl);
		if (mItem instanceof BaseItem)
		{
			BaseItem story = (BaseItem) mItem;
	      
			Enclosure enc = story.getEnclosureWithUrl(imgurl);
			// An image not yet among the story's enclosures is added, so the viewer can find it by
			// position.
			if (enc == null)
			{
				// if we are going to launch an image viewer then lets at least make sure that
				// this image will show up in the gallery viewer items
				enc = new Enclosure("image-direct", imgurl, story.getId());
				story.addEnclosure(enc);
			}
			// A position of 0 is dropped by viewFullImages.
			int position = story.getImageEnclosurePosition(enc);
			ContentUtils.viewFullImages(mContext, story.getBookmarkId(), story.getId(), position);
		}
	}
  
	public void onLoad()
	{
		Diagnostics.d(TAG, "onLoad");
	}
}
