/*
 * An enclosure attached to a story that can fetch, cache, decode and persist its image. getBitmap
 * picks a target size, fills the size tokens in the URL, and checks EnclosureImageCache. It
 * decodes any bytes it has and otherwise queues mImageRunnable through RunnableManager. The
 * runnable downloads the bytes, caches them under the same sized key and tells a weakly held
 * listener. Thumbnail bytes are also written to and read from the stream after the base fields.
 */
package com.calvetro.mpp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppImage;
import com.calvetro.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Enclosure extends EnclosureBase
{
	/**
	 * URLs with this prefix are queued at the front of the request queue instead of being grouped
	 * under the bookmark.
	 */
	private static final String ICON = "icon://";
	private static final String TAG = "Enclosure";
	/**
	 * Placeholders in a URL that are replaced with the chosen pixel width and height before
	 * fetching and cache lookup.
	 */
	public static final String widthReplacementToken = "FR360_w";
	public static final String heightReplacementToken = "FR360_h";
	
	public Enclosure()
	{
	}
	
	public Enclosure(String type, String url, String storyid)
	{
		super(type, url, storyid);
	}
	
	public Enclosure(String type, String url, String content, String storyid, String bmid)
	{
		super(type, url, content, storyid, bmid);
	}
	
	/**
	 * Encoded image bytes. They are decoded again on every getBitmap call, and for "thumb"
	 * enclosures they are serialized.
	 */
	private byte[] ImageBytes = null;
	private boolean mPhotoItem = false;
	
	/**
	 * Once set, getBitmap stops queuing downloads, so the image is never fetched again for this
	 * object.
	 */
	private boolean mImageIsInvalid = false;
	private int mDecodeAttempts = 0;
	private static final int mMaxRetries = 5;
	
	/**
	 * Weak references, so a pending download does not keep a list row's view or listener alive.
	 */
	private WeakReference<ImageReadyListener> imageListener = null;
	private WeakReference<View> imageView = null;
	private int nWidth = 0;
	private int nHeight = 0;
	
	
	public interface ImageReadyListener
	{
		void onImageReady(Enclosure enc);
		void onImageError(Enclosure enc, int error_code);
	}
	
	
	/**
	 * Adds the held image bytes to the base estimate, so a cached thumbnail counts at its encoded
	 * size.
	 */
	@Override
	public int sizeof()
	{
		int size_in_bytes = super.sizeof();
		if(ImageBytes != null)
			size_in_bytes += ImageBytes.length;
		return size_in_bytes;
	}
	
	/**
	 * Call before the first getBitmap. Once both values are non-zero, the default size rules are
	 * skipped.
	 */
	public void setImageSize(int width, int height)
	{
		nHeight = height;
		nWidth = width;
	}
	
	public int getImageDecodeAttempts()
	{
		return mDecodeAttempts;
	}
	
	public void setPhotoItem(boolean val)
	{
		mPhotoItem = val;
	}
	
	public void setImageReadyListener(ImageReadyListener listener, View vi)
	{
		imageListener = new WeakReference<ImageReadyListener>(listener);
		imageView= new WeakReference<View>(vi);
	}
	
	public View getView()
	{
		return imageView != null ? imageView.get() : null;
	}
	
	public boolean isImageAvailable()
	{
		return ImageBytes!=null;
	}
	
	public boolean isMatch()
	{
		return Type.equals("sports-soccer-matches-detail") ||
			   Type.equals("sports-football-matches-detail") ||
			   Type.equals("sports-cfootball-matches-detail");
	}
	
	public boolean isHTML()
	{
		return Type.equals("text/html");
	}
	
	public boolean isFullstory()
	{
		return Type.equals("fs");
	}
	
	public boolean isThumb()
	{
		return Type.equals("thumb") || Type.equals("thumb-direct");
	}
	
	public boolean isTinyImage()
	{
		return Type.equals("image-tiny");
	}
	
	public boolean isImage()
	{
		return Type.startsWith("image/") || Type.equals("image-direct");
	}
	
	public boolean isVideo()
	{
		return Type.startsWith("video/");
	}
	
	public boolean isApplication()
	{
		return Type.startsWith("application/");
	}
	
	public boolean isAudio()
	{
		return Type.startsWith("audio/");
	}
	
	/**
	 * Only "image/" types drop their bytes; thumbnails keep theirs, because those bytes are
	 * serialized.
	 */
	public void imageRemove()
	{
		if (Type.startsWith("image/"))
			ImageBytes = null;
	}
	
	/**
	 * Returns a decoded bitmap, or null. When null, it may queue a download and leave the result
	 * to the listener. Errors, including OutOfMemoryError, are logged and give null.
	 */
	public Bitmap getBitmap()
	{
		Bitmap bitmap = null;
		try
		{
			// Default sizes are square: 150 through Utils.getPixels for photo items, the
			// configured thumb size for "thumb", 80 for "image-tiny", and otherwise half the
			// longer side of the screen.
			if (nWidth == 0 || nHeight == 0)
			{
				if (mPhotoItem)
				{
					nWidth = Utils.getPixels(Configuration.getApplicationContext(), 150); 
					nHeight = nWidth;
				}
				else
				{
					if (Type.equals("thumb"))
					{
						nWidth = Utils.getPixels(Configuration.getApplicationContext(), Configuration.thumb_image_size()); 
						nHeight = nWidth;
					}
					else if (Type.equals("image-tiny"))
					{
						nWidth = 80;
						nHeight = nWidth;
					}
					else
					{
						WindowManager wMgr = (WindowManager)Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics dm = new DisplayMetrics();
						wMgr.getDefaultDisplay().getMetrics(dm);
						
						// For example, a 1080 by 1920 display gives 1920 / 2 = 960, so the size is
						// 960 by 960.
						nWidth = (Math.max(dm.widthPixels, dm.heightPixels)) / 2;
						nHeight = nWidth;
					}
				}

			}
			
			String resizedUrl = Url;
			// For example, with a size of 960, ".../p_FR360_wxFR360_h.jpg" becomes
			// ".../p_960x960.jpg".
			if (resizedUrl.contains("FR360_"))
			{
				resizedUrl = resizedUrl.replace(widthReplacementToken, Integer.toString(nWidth));
				resizedUrl = resizedUrl.replace(heightReplacementToken, Integer.toString(nHeight));
			}
			
			// The key adds the size to the sized URL, for example ".../p_960x960.jpg960_960". It
			// must match the key used in mImageRunnable.
			byte[] cachedBytes = EnclosureImageCache.getInstance().getImage(resizedUrl+nWidth+"_"+nHeight);
			if (cachedBytes != null)
				ImageBytes = cachedBytes;
			
			// Post-increment: calls one to six see the counts 0 to 5 and pass, and the seventh
			// call without a successful decode marks the image invalid. A successful decode resets
			// the count.
			if (mDecodeAttempts++ > mMaxRetries)
			{
				mImageIsInvalid = true;
			}
			
			if (ImageBytes != null)
			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				
				bitmap = BitmapFactory.decodeByteArray(ImageBytes, 0, ImageBytes.length, opt);

				// Undecodable bytes are discarded, so this same call queues a new download.
				if (bitmap == null)
				{
					Diagnostics.w(TAG, "BitmapFactory.decodeByteArray returned null");
					ImageBytes = null;
				}
				else
				{
					mDecodeAttempts = 0;
				}
			
			}
			
			if (ImageBytes == null && !mImageIsInvalid)
			{
				if (Url.startsWith(ICON) )
				{
					RunnableManager.getInstance().pushRequestAtFront(mImageRunnable);
				}
				else
				{
					RunnableManager.getInstance().pushRequest(mImageRunnable, Bookmark);
				}
			}
		} 
		catch (OutOfMemoryError e)
		{
			Diagnostics.w(TAG, e);
			System.gc();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			Diagnostics.w(TAG, e);
		}
		catch (RuntimeException e)
		{
			Diagnostics.w(TAG, e);
		}
		
		return bitmap;
	}
	
	private final Runnable mImageRunnable = new Runnable()
	{
		@Override
		public String toString()
		{
			String resizedUrl = Url;
			if (resizedUrl.contains("FR360_"))
			{
				resizedUrl = resizedUrl.replace(widthReplacementToken, Integer.toString(nWidth));
				resizedUrl = resizedUrl.replace(heightReplacementToken, Integer.toString(nHeight));
			}
			
			int len = resizedUrl.length();
			int start = 16 > len ? len : 16;
			int hashslash = resizedUrl.lastIndexOf("/") + 1;
			
			StringBuilder build = new StringBuilder();
			build.append(resizedUrl.hashCode()).append("_");
			build.append(len).append("_");
			build.append(resizedUrl.substring(Math.max(hashslash, len-start)).replace("?", "Q"));
			
			return build.toString();
		}
		
		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}
		
		@Override
		public boolean equals(Object comp)
		{
			// Compares the string forms, so any object whose toString matches counts as equal.
			return toString().equals(comp.toString());
		}
		
		public void run()
		{
			try
			{
				String resizedUrl = Url;
				if (resizedUrl.contains("FR360_"))
				{
					resizedUrl = resizedUrl.replace(widthReplacementToken, Integer.toString(nWidth));
					resizedUrl = resizedUrl.replace(heightReplacementToken, Integer.toString(nHeight));
				}
				
				MppImage ps = new MppImage(resizedUrl);
				ps.disableGzipEncoding();
				
				if (ps.Process(true))
				{

					if (ps.Image != null)
					{
						Enclosure.this.ImageBytes = ps.Image;
						
						// Cache the downloaded bytes under the sized url key.
						EnclosureImageCache.getInstance().addAutoScaleImage(resizedUrl + nWidth + "_" + nHeight, Enclosure.this.ImageBytes, Enclosure.this.nWidth, true);
						
						if (Enclosure.this.imageListener != null)
						{
							ImageReadyListener listener = Enclosure.this.imageListener.get();
							if(listener != null)
								listener.onImageReady(Enclosure.this);
						}
					}
					else
					{
						Diagnostics.w(TAG, "Invalid image returned. (null byte array)");
						if (imageListener != null)
						{
							ImageReadyListener listener = imageListener.get();
							if (listener != null)
							{
								listener.onImageError(Enclosure.this, -1);
							}
						}
						
						// A successful response with no bytes marks the image invalid, so
						// getBitmap stops queuing downloads for it.
						mImageIsInvalid = true;
					}
				}
				else
				{
					if (imageListener != null)
					{
						ImageReadyListener listener = imageListener.get();
						if (listener != null)
						{
							listener.onImageError(Enclosure.this, 408);
						}
					}
				}
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	};

	
	@Override
	public void Deserialize(DataInputStream reader, int version) throws IOException 
	{
		super.Deserialize(reader, version);
		// Only "thumb" enclosures carry image bytes: an int length, then that many bytes. Zero
		// means none.
		if( Type.equals("thumb") )
		{
			int bytes = reader.readInt();

			if( bytes > 0 )
			{
				ImageBytes = new byte[bytes];
				// readFully() fills the whole array or throws EOFException.
				reader.readFully(ImageBytes);
			}
		}
		
		
	}

	@Override
	public void Serialize(DataOutputStream writer) throws IOException 
	{
		super.Serialize(writer);
		// Must mirror Deserialize: a length of 0 is written when no bytes are held, so the reader
		// stays aligned.
		if( Type.equals("thumb") )
		{
			if( ImageBytes != null )
			{
				writer.writeInt(ImageBytes.length);
				writer.write(ImageBytes);
			}
			else
				writer.writeInt(0);
		}
	}
}
