/*
 * Fetches one image in one of two ways. The four-argument constructor sends a POST to the image?
 * servlet with the password, source url, size limits and format. The one-argument constructor
 * fetches straight from a url without a POST. In both cases ProcessResponse keeps the reply bytes
 * in Image.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;

import java.io.EOFException;

public class MppImage extends MppServerBase {

	private static final String TAG = "MppImage";
	private static final String URL = "url";
	private static final String IMAGEFORMAT = "if";
	private static final String WIDTH = "w";
	private static final String HEIGHT = "h";
	private static final String JPEG = "jpeg";
	private static final String PNG = "png";
	private static final String IM = "im";
	private static final String ICON  = "icon";
	private static final String ICON_PROTOCOL  = "icon://";

	// parameters
	private String mImageUrl = "";
	private String mImageFormat = JPEG;
	private int mWidth = 0;
	private int mHeight = 0;

	// returned data
	public byte [] Image = null;

	public MppImage(ISupportProgress iProgress, String imageUrl, int width, int height) {
		super(iProgress);
		mImageUrl = imageUrl;
		mWidth = width;
		mHeight = height;
		if(imageUrl.startsWith(ICON_PROTOCOL)) mImageFormat = ICON;
		else if(imageUrl.toLowerCase().contains(".png")) mImageFormat = PNG;
		SERVLET = "image?";
	}

	/** fetches the image directly from the given url, without a POST */
	public MppImage(String imageUrl) {
		super(null);
		mDo_post = false;
		mUrl = imageUrl;
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return 306;
	}

	@Override
	protected void initialze_proxy() {
	}

	/*
	 * POST=
	 * fmt=im
	 * &pw=<password>
	 * &url=<url of ICON_PROTOCOL or direct image>
	 * &w=<width limit in pixel>
	 * &h=<height limit in pixel>
	 * &if=<jpeg|png>, omitted for icons
	 */
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		
		// Direct fetches send no body, so null is returned before any parameters are read.
		if(!mDo_post) return null;

		strBuilder.append(super.ConstructPOST());

		addParam(strBuilder, "fmt", IM);
		addParam(strBuilder, "pw", AppSettings.getInstance().getPassword());
		addParam(strBuilder, URL, mImageUrl);
		addParam(strBuilder, WIDTH, "" + mWidth);
		addParam(strBuilder, HEIGHT, "" + mHeight);
		if(!mImageFormat.equals(ICON))
			addParam(strBuilder, IMAGEFORMAT, mImageFormat);

		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse () throws EOFException{
		// The bytes are stored as received, with no gzip check or decoding.
		Image = data;
		return true;
	}

}
