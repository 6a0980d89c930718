package com.calvetro.mpp.debug;

import android.content.Context;
import android.util.Log;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;

/**
 * Application logging and the QA diagnostics switch.
 *
 * The static loggers forward to android.util.Log. The instance holds the "enabled" flag and a log
 * level (higher = more detail); isEnabled(n) is true when diagnostics are on and n is within the
 * level. Both values live in AppSettings and are read on first use once an application context
 * exists. AppSettings and Configuration log through this class, so a query made while the values
 * are being read gets the defaults instead of reading again.
 */
public final class Diagnostics
{
	private static Diagnostics mInstance = null;
	private static final Object csLock = new Object();

	private boolean mEnabled = false;
	private int mLogLevel = 1;
	private boolean mLoaded = false;
	/**
	 * Set while AppSettings is being read; a nested load() from its logging returns at once.
	 */
	private boolean mLoading = false;

	private Diagnostics()
	{
	}

	public static Diagnostics getInstance()
	{
		synchronized (csLock)
		{
			if (mInstance == null)
			{
				mInstance = new Diagnostics();
			}
			return mInstance;
		}
	}

	/**
	 * Reads the stored flag and level once an application context is set. Without a context (early
	 * start-up, plain unit tests) the defaults stay and the read is tried again on the next query.
	 */
	private void load()
	{
		synchronized (csLock)
		{
			// The lock is reentrant, so the same thread gets back in here while loading; mLoading
			// is what stops the recursion.
			if (mLoaded || mLoading)
				return;
			Context context = Configuration.getApplicationContext();
			if (context == null)
				return;
			mLoading = true;
			try
			{
				AppSettings settings = AppSettings.getInstance();
				mEnabled = settings.getDiagnosticsEnabled();
				mLogLevel = settings.getDiagnosticsLoglevel();
				// Set only after both reads succeed; if either throws, mLoading is still cleared
				// and the next query reads again.
				mLoaded = true;
			}
			finally
			{
				mLoading = false;
			}
		}
	}

	public boolean isEnabled()
	{
		load();
		return mEnabled;
	}

	public boolean isEnabled(int level)
	{
		load();
		// E.g. with level 5 stored, isEnabled(3) is true and isEnabled(6) false, both only while
		// enabled.
		return mEnabled && level <= mLogLevel;
	}

	public void setEnabled(boolean enabled, boolean persist)
	{
		// Loaded first; otherwise, once a context exists, the first load after this would replace
		// the value set here.
		load();
		mEnabled = enabled;
		if (persist)
		{
			AppSettings.getInstance().setDiagnosticsEnabled(enabled);
		}
	}

	public int getLogLevel()
	{
		load();
		return mLogLevel;
	}

	public void setLogLevel(int level)
	{
		load();
		mLogLevel = level;
		AppSettings.getInstance().setDiagnosticsLoglevel(level);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg)
	{
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void w(String tag, Throwable t)
	{
		Log.w(tag, "", t);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable t)
	{
		Log.e(tag, "", t);
	}
}
