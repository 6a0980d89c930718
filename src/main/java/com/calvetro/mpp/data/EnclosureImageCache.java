/*
 * Keeps downloaded images in memory under a key derived from their URI, writes items marked
 * persist to files in an images folder on the SD card, and reloads those files when the memory
 * copy has been dropped. A single shared instance is created on first use and filled from an index
 * file through CacheFileTool, which calls Deserialize; Serialize writes back only the keys and
 * access times of recently used persisted items. Most changes to the map, list and byte total
 * happen while holding the imageMap lock. When the in-memory total passes a limit, the least
 * recently accessed items lose their bytes, and the index file is then saved outside the lock.
 */
package com.calvetro.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class EnclosureImageCache implements ISerializable {
	private static final String TAG = "EnclosureImageCache";
	private static EnclosureImageCache _SingleInstance = null;
	private static final String FILENAME = "enclosureimagecache.dat";
	/**
	 * Going over this total makes checkCacheSize trim the held bytes down to 1024000.
	 */
	private static final long MAX_CACHE_SIZE = 2048000;	//2MB
	private static final String images_folder = "images/";

	/**
	 * A null ImageBytes means the image is not held in memory; a persisted entry can still point
	 * to a file on the SD card. The key is set after construction, and accessed decides eviction
	 * order.
	 */
	class ImageItem {
		public byte[] ImageBytes = null;
		public boolean persist = false;
		public String key = "";
		public long accessed = 0;
		public ImageItem(byte[] bytes, boolean bPersist) {
			ImageBytes = bytes;
			persist = bPersist;
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			sb.append(" ");
			if (ImageBytes != null)
				sb.append(ImageBytes.length);
			else
				sb.append("0");
			return sb.toString();
		}
	}
	/**
	 * The map and the list hold the same items: the map for lookup by key and the list for sorting
	 * by age. The map also serves as the lock object.
	 */
	private HashMap<String, ImageItem> imageMap = new HashMap<String, ImageItem>();
	private ArrayList<ImageItem> imageArray = new ArrayList<ImageItem>();
	/**
	 * The sum of the lengths of every non-null ImageBytes, adjusted wherever bytes are set or
	 * cleared.
	 */
	private long mTotalBytesInCache = 0;
	private String mImageCacheDir;
	
	/**
	 * Not synchronized; the first call loads the index file, which recreates entries with null
	 * bytes.
	 */
	public static EnclosureImageCache getInstance() {
		if ( _SingleInstance == null ) {
			_SingleInstance = new EnclosureImageCache();
			_SingleInstance.LoadFromCache();
		}
		
		return _SingleInstance;
	}
	
	protected boolean LoadFromCache() {
		// The folder path must be set before Load runs, because the older-format branch of
		// Deserialize calls addImage, which writes files into it.
		mImageCacheDir = Configuration.getSDCardRoot() + Configuration.sdlocation() + images_folder; 
		CacheFileTool fileReader = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
		return fileReader.Load(this);
	}
	
	public static boolean SaveToCache() {
		if (_SingleInstance != null) {
			return _SingleInstance.InternalSaveToCache();
		}
		return false;
	}
	
	protected boolean InternalSaveToCache() {
		if (Diagnostics.getInstance().isEnabled(3))
			Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
		synchronized(imageMap) {
			CacheFileTool fileWriter = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
			return fileWriter.Save(this);
		}
	}

	/**
	 * Drops the bytes but keeps the entries, so persisted images can still be reloaded from the SD
	 * card by getImage.
	 */
	public void clear() {
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "clear");
		synchronized(imageMap) {
			Iterator<ImageItem> iter = imageArray.iterator();
			while (iter.hasNext()) {
				ImageItem item = iter.next();
				if (item.ImageBytes != null) {
					mTotalBytesInCache -= item.ImageBytes.length;
					item.ImageBytes = null;
				}
			}
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);
			// After subtracting every held length the total should be zero, so any remainder is
			// reported and reset.
			if (mTotalBytesInCache != 0) {
				Diagnostics.e(TAG, "cache out of sync!");
				mTotalBytesInCache = 0;
			}
		}
	}
	
	/**
	 * Only the width decides whether scaling happens; a narrower image is returned unchanged
	 * whatever its height. Otherwise the result is a PNG re-encoding, or null when decoding fails
	 * or memory runs out.
	 */
	private byte[] resizeImage(byte[] sourceBytes, int desiredWidth) {
		byte[] retBytes;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		// This first decode reads only the dimensions, not the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length, options);
		if (options.outWidth >= desiredWidth) {
			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;
			int scale = 1;
			// Halves both sides until neither exceeds desiredWidth. For example, 1000x600 with a
			// desired width of 200 goes to 500x300, then 250x150, then 125x75, giving a scale of
			// 8.
			while (imageWidth > desiredWidth || imageHeight > desiredWidth) {
				imageWidth = imageWidth/2;
				imageHeight = imageHeight/2;
				scale *= 2;
			}
			
			Bitmap resizeBitmap;
			try {
		        options = new BitmapFactory.Options();
		        options.inPurgeable = true;
		        options.inSampleSize = scale;	        
		        resizeBitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length, options);
		        if (resizeBitmap != null) {
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					resizeBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG,100, outStream);
					retBytes = outStream.toByteArray();
					resizeBitmap.recycle();
					resizeBitmap = null;
		        } else {
		        	retBytes = null;
		        }       
			 }
			 catch (OutOfMemoryError e) {
			 	e.printStackTrace();
			 	retBytes = null;
			 	System.gc();
			 }
		} else {
			retBytes = sourceBytes;
		}
		return retBytes;
	}	
	
	public void addAutoScaleImage(String key, byte[] ImageBytes, int maxWidthHeight, boolean persist) {
		addImage(key, resizeImage(ImageBytes, maxWidthHeight), persist, false);
	}
	
	public void addImage(String key, byte[] ImageBytes, boolean persist) {
		addImage(key, ImageBytes, persist, false);
	}
	
	/**
	 * An existing entry that holds bytes is kept unless replace is set. Otherwise the old entry
	 * and its byte count are removed before the new entry is stamped with the current time.
	 */
	public void addImage(String key, byte[] ImageBytes, boolean persist, boolean replace) {
		boolean bUpdateCache = false;
		synchronized(imageMap) {
			key = getKey(key);
			if (imageMap.containsKey(key)) {
				ImageItem item = imageMap.get(key);
				if (item.ImageBytes != null && !replace) {
					return;
				} else {
					imageMap.remove(key);
					imageArray.remove(item);
					if (item.ImageBytes != null) {
						mTotalBytesInCache -= item.ImageBytes.length;
					}
				}
			}
			ImageItem item = new ImageItem(ImageBytes, persist);
			imageMap.put(key, item);
			imageArray.add(item);
			item.key = key;
			item.accessed = System.currentTimeMillis();	
			if (ImageBytes != null) {
				mTotalBytesInCache += ImageBytes.length;
				if (Diagnostics.getInstance().isEnabled(3))
					Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);
				// This returns true only when the total has passed MAX_CACHE_SIZE and trimming
				// ran, so the index is saved only after a trim.
				bUpdateCache = checkCacheSize(1);
				if (persist) {
					if (Configuration.getSDCardStatus()) {
						File sdImageCacheDir = new File(mImageCacheDir);
						if (!sdImageCacheDir.exists())
							sdImageCacheDir.mkdirs();
						try {
							// The file name is the derived key, which is the same name that
							// getImage, isImageAvailable and Serialize use.
							File sdImageFile = new File(mImageCacheDir + key);
							DataOutputStream imageWriter = new DataOutputStream(new FileOutputStream(sdImageFile));
							imageWriter.write(ImageBytes);
							imageWriter.flush();
		   					imageWriter.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
			   				e.printStackTrace();
		   				}
					}
				}
			}
		}
		// Saving happens after the lock is released; InternalSaveToCache takes the lock again
		// itself.
		if (bUpdateCache) {
			InternalSaveToCache();
		}
	}

	/**
	 * A key that was never added gives false, even if a matching file exists on the card.
	 */
	public boolean isImageAvailable(String key) {
		synchronized(imageMap) {
			key = getKey(key);
			if (imageMap.containsKey(key)) {
				ImageItem item = imageMap.get(key);
				if (item.ImageBytes != null)
					return true;
				if (Configuration.getSDCardStatus()) {
					File sdFile = new File(mImageCacheDir + key);
					return sdFile.exists();
				}
			}
			
			return false;
		}	
		
	}
	
	public byte[] getImage(String key) {
		boolean bUpdateCache = false;
		byte[] ImageBytes = null;
		synchronized(imageMap) {
			key = getKey(key);
			if (imageMap.containsKey(key)) {
				ImageItem item = imageMap.get(key);
				// Every lookup refreshes the access time, which moves the item to the back of the
				// eviction order.
				item.accessed = System.currentTimeMillis();
				if (item.ImageBytes == null && Configuration.getSDCardStatus()) {
					try {
						File sdImage = new File(mImageCacheDir + key);
						if (sdImage.exists()) {
							// The buffer is sized from the file length, and the reloaded bytes
							// count toward the total, which can trigger a trim.
							int byte_count = (int)sdImage.length();
							item.ImageBytes = new byte[byte_count];
							DataInputStream imageReader = new DataInputStream(new FileInputStream(sdImage));
							imageReader.read(item.ImageBytes);
							imageReader.close();
							if (item.ImageBytes != null) {
								mTotalBytesInCache += item.ImageBytes.length;
								if (Diagnostics.getInstance().isEnabled(3))
									Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);
								bUpdateCache = checkCacheSize(1);
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
				ImageBytes = item.ImageBytes;
			}
		}
		if (bUpdateCache) {
			InternalSaveToCache();
		}
		return ImageBytes;
	}
	
	public Bitmap getBitmap(String key) {
		byte[] ImageBytes = getImage(key);
		Bitmap bitmap = null;
		if (ImageBytes != null) {
			 try {
				 BitmapFactory.Options options = new BitmapFactory.Options();
				 options.inPurgeable = true;
			     bitmap = BitmapFactory.decodeByteArray(ImageBytes, 0, ImageBytes.length, options);
			 }
			 catch (OutOfMemoryError e) {
			 	e.printStackTrace();
			 	bitmap = null;
			 	System.gc();
			 }
		}
		return bitmap;
	}
	
	private String getKey(String uri) {
		int maxExtLen = 16;
		String ext;
		int ipos;
		int nLen = uri.length();
		if (maxExtLen > nLen) {
			maxExtLen = nLen;
		}
		ipos = uri.lastIndexOf("/")+1;
		
		StringBuilder sb = new StringBuilder();
				
		sb.append(uri.hashCode());
		sb.append("_");
		sb.append(nLen);
		sb.append("_");
		ext = uri.substring(Math.max(ipos, nLen-maxExtLen));
		sb.append(ext.replace("?", "Q"));
		return sb.toString();
	}

	/**
	 * On pass 1 nothing happens while the total is within the limit. Later passes skip that test
	 * and trim again.
	 */
	private boolean checkCacheSize(int nPass) {
		if (mTotalBytesInCache <= MAX_CACHE_SIZE && nPass <= 1)
			return false;
		
		// The list is sorted oldest first, so the loop clears the least recently accessed bytes
		// until the total is at most 1024000. Entries and SD files stay in place.
		Collections.sort(imageArray, new SortChron());
		int reduceto = 1024000;
		for (int index = 0; mTotalBytesInCache > reduceto && index < imageArray.size(); index++) {
			ImageItem item = imageArray.get(index);
			if (item.ImageBytes != null) {
				mTotalBytesInCache -= item.ImageBytes.length;
				item.ImageBytes = null;
			}
		}
		if (Diagnostics.getInstance().isEnabled(3))
			Diagnostics.i(TAG, "reduced to " + mTotalBytesInCache);
		if (mTotalBytesInCache > reduceto) {
			// still bigger than should be
			// recurse to try another pass.
			// if still out of bounds after 4
			// give up and log an error
			if (nPass < 4) {
				Diagnostics.w(TAG, "reduction insufficient, pass=" + nPass);
				checkCacheSize(nPass+1);
			} else {
				Diagnostics.e(TAG, "checkCacheSize failed to reduce cache");
			}
		}
		return true;
	}
	
	/**
	 * Orders items by ascending access time, so the oldest items come first.
	 */
	class SortChron implements Comparator<ImageItem>{
		public int compare(ImageItem img1, ImageItem img2) {

			if ( img1.accessed > img2.accessed) {
				return 1;
			} else if ( img1.accessed < img2.accessed) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	
	/**
	 * In the format below 200, each record carries full image bytes and is re-added as persisted,
	 * which also writes it to the SD card. The newer format holds only the key and access time,
	 * and those items load their bytes from the card on demand.
	 */
	public boolean Deserialize(DataInputStream stream, int version) throws IOException {
		if (version < 200) { 
			int count = stream.readInt();
			for (int i = 0; i < count; i++) {
		  		String key = stream.readUTF();
		  		int byte_count = stream.readInt();
		  		byte[] ImageBytes = new byte[byte_count];
		  		stream.readFully(ImageBytes);
		  		addImage(key, ImageBytes, true);
			}
		} else {
			int count = stream.readInt();
			for (int i = 0; i < count; i++) {
				ImageItem item = new ImageItem(null, true);
				item.key = stream.readUTF();
				item.accessed = stream.readLong();
				// Entries are put directly, without the lock, the duplicate check or a change to
				// the byte total, since they carry no bytes.
				imageMap.put(item.key, item);
				imageArray.add(item);
			}
		}
        return true;
	}

	/**
	 * Writes a count followed by a key and access time per item, matching the newer branch of
	 * Deserialize. Items without persist are never written.
	 */
	public boolean Serialize(DataOutputStream writer) throws IOException {
		long now = System.currentTimeMillis();
		// One week is 604,800,000 milliseconds. The cast makes the product long arithmetic.
		long oneweek = (long)1000*60*60*24*7;
		ArrayList<ImageItem> writeList = new ArrayList<ImageItem>();
		for (ImageItem item : imageArray) {
			if (item.persist) {
				if (now - item.accessed < oneweek)
					writeList.add(item);
				else {
					// A persisted item unused for a week has its SD file deleted and is left out
					// of the index, but its entry stays in memory.
					File sdImage = new File(mImageCacheDir + item.key);
					sdImage.delete();
				}
			}
		}
		writer.writeInt(writeList.size());
		for (ImageItem item : writeList) {
			writer.writeUTF(item.key);
			writer.writeLong(item.accessed);
		}
		return true;
	}
}
