/*
 * Stores and loads one ISerializable object in a named file. The file lives in the app's private
 * storage or, when the caller asks for cache storage and the SD card is available, in a directory
 * on the SD card. Save writes the app's version code as a UTF string before the object's data, and
 * Load reads that string back and passes a numeric version to Deserialize. Opening a reader or
 * writer on the SD card first moves any private-storage copy of the same file onto the card. A
 * static helper wipes the whole SD cache directory.
 */
package com.calvetro.mpp.common;

import android.content.Context;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ISerializable;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CacheFileTool {
	protected static final String TAG = "CacheFileTool";

	protected String mFileName = "";
	protected String mSdDir = "";

	protected Context mContext = null;
	private boolean mStoreOnSD = false; // default store on device
	protected DataOutputStream Writer = null;
	protected DataInputStream Reader = null;

	public CacheFileTool(String fileName, Context ctx, boolean isCache){ //use cache to determine whether store file on SD card, always on device for stream.
		mFileName = fileName;
		mContext = ctx;
		// The choice of location is made once, here, so a card inserted or removed later does not
		// change where this instance reads and writes.
		mStoreOnSD =  isCache && Configuration.getSDCardStatus();
		if(mStoreOnSD)
			mSdDir = Configuration.getSDCardRoot() + Configuration.sdlocation();
	}

	/* clear cache files on external storage */
	public static void clearSDcard(){
		if(Configuration.getSDCardStatus()){
			File dir = new File(Configuration.getSDCardRoot() + Configuration.sdlocation());
			if(dir.exists())
				deleteDirectory(dir);
		}
	}
	
	/**
	 * Deletes depth-first: files and subdirectories go before the directory itself. The result is
	 * only that of deleting path, so it is false when path does not exist or could not be removed.
	 */
	static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			for(int i=0; files!=null && i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );
	}
	
	/**
	 * Uses the same location choice as reading and writing, so it removes the copy this instance
	 * would load.
	 */
	public void DeleteCacheFile() {
		if(mStoreOnSD){
			File sdFile = new File(mSdDir + mFileName);
			if(sdFile.exists()) 
				sdFile.delete();
		}else
			mContext.deleteFile(mFileName);
		Diagnostics.d(TAG, "Removed from cache: " + mFileName);
	}

	/**
	 * Returns false when no writer could be opened; otherwise it returns what Serialize reported.
	 * The stream is flushed and closed even if Serialize threw.
	 */
	public boolean Save(ISerializable obj) {
		Writer = OpenWriter();
		if (Writer == null) return false;
		boolean retVal = false;

		try {
			String versioncode = "" + Configuration.getVersionCode();
			Diagnostics.d(TAG, "Save " + mFileName + " v" + versioncode);
			Writer.writeUTF(versioncode);
			retVal = obj.Serialize(Writer);
		} catch (Exception e20) {
			Diagnostics.w(TAG, e20);
		}

		try {
			Writer.flush();
			Writer.close();
		} catch (IOException e) {
			Diagnostics.w(TAG, e);
		}

		return retVal;
	}

	public boolean Load(ISerializable obj) {
		// A missing file returns true with obj untouched, so callers can tell "nothing cached yet"
		// apart from a read failure, which returns false.
		if((Reader = OpenReader()) == null)
			return true; //file not exist is not considered as failure
		
		boolean retVal = false;
		try {
			// Save writes the version string first, so it must be read before any object data.
			String version = Reader.readUTF();
			Diagnostics.d(TAG, "Load " + mFileName + " v" + version);

			int iVersion;
			if (Utils.getVersionFromString(version) == 3.0)
				iVersion = 70; // files written as "3.0" are read as version code 70
			else iVersion = Utils.ParseInteger(version);
				retVal = obj.Deserialize(Reader, iVersion);
			Reader.close();
		} catch (EOFException e) {
			Diagnostics.w(TAG, e);
		} catch (IOException e) {
			Diagnostics.w(TAG, e);
		}
		return retVal;
	}

	/**
	 * Copies the whole private file into sdFile through a channel transfer; both channels are
	 * closed in finally even when the copy fails.
	 */
	protected void copyCacheFileNIO(String deviceFile, File sdFile)
			throws IOException {
		FileChannel src = null;
		FileChannel dst = null;
		try {
			FileInputStream in = mContext.openFileInput(deviceFile);
			src = in.getChannel();
			dst = new FileOutputStream(sdFile).getChannel();
			dst.transferFrom(src, 0, src.size());
		} finally {
			if (src != null)
				src.close();
			if (dst != null)
				dst.close();
		}
	}
	
	public boolean sdFileExists(){
		File sdFile = new File(mSdDir + mFileName);
		return sdFile.exists();
	}

	/**
	 * Makes sure the SD directory exists, then migrates any private-storage copy: if the SD file
	 * is older it is deleted first, the private file's bytes are copied onto the SD file, and the
	 * private copy is removed. It returns the SD File whether or not it exists, and only logs
	 * IOExceptions.
	 */
	protected File sdFileGet(){
		File deviceFile = mContext.getFileStreamPath(mFileName);
		File sdFile = new File(mSdDir + mFileName);
		File sdDir = new File(mSdDir);
		try {
			if (!sdDir.exists())
				sdDir.mkdirs();
			if (deviceFile.exists()) {
				if (sdFile.exists()
						&& deviceFile.lastModified() > sdFile.lastModified())
					sdFile.delete();
				sdFile.createNewFile();
				copyCacheFileNIO(mFileName, sdFile);
				// the file now lives on the SD card, remove the device copy
				mContext.deleteFile(mFileName);
			}
		} catch (IOException e10) {
			Diagnostics.w(TAG, e10);
		}
		
		return sdFile;
	}
	
	/**
	 * Returns null when there is no context or the file does not exist; Load treats null as "no
	 * file".
	 */
	protected DataInputStream OpenReader() {
		DataInputStream reader = null;
		try {
			if (mContext != null) {
				if (mStoreOnSD) {			//potentially take some time, need move to background for large files
					File sdFile = sdFileGet();
					reader = new DataInputStream(new FileInputStream(sdFile));
				} else {
					FileInputStream stm = mContext.openFileInput(mFileName);
					reader = new DataInputStream(stm);
				}
			}
		} catch (FileNotFoundException e) {
			// a missing file is not an error
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		return reader;
	}

	/**
	 * Returns null on any failure, which makes Save return false.
	 */
	protected DataOutputStream OpenWriter() {
		DataOutputStream writer = null;
		try {
			if (mContext != null) {
				if (mStoreOnSD) {
					File sdFile = sdFileGet();
					writer = new DataOutputStream(new FileOutputStream(sdFile));
				} else {
					FileOutputStream stm = mContext.openFileOutput(mFileName,
							Context.MODE_PRIVATE);
					writer = new DataOutputStream(stm);
				}
			}
		} catch (FileNotFoundException e) {
			Diagnostics.w(TAG, e);
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		return writer;
	}
}
