/*
 * Stand-in for the Calnenix analytics collector (com.calnenix.mobile.analytics.CalnenixDataCollector),
 * written from the app's caller (data/EventLog.java) and the given
 * android/CalnenixAndroidDataStore.java, not from the SDK's code. Nothing is sent anywhere: every
 * event is turned into a query-string payload and queued in the SDK's SQLite store
 * (CalnenixEventStore, built on CalnenixAndroidDataStore), where it stays; onApplicationStart also
 * counts a session in the store's state variables. Tests read them back with getEvents() and
 * getSessionCount().
 *
 * Payload: "cx.ev=<kind>&cx.path=...&cx.desc=...&cx.type=..." plus the call's other arguments, then
 * the custom parameters in key order, all URL-encoded (UTF-8); null values are left out. Kinds:
 * appstart, custom, conversion, screenview, media, button, adclick, adimpression.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CalnenixDataCollector
{
	private static final String TAG = "CalnenixDataCollector";
	private static final String STATE_SESSION_COUNT = "session_count";
	private static final String STATE_SESSION_START = "session_start";

	private static CalnenixDataCollector sInstance = null;

	private static final ICalnenixLogger sLog = new ICalnenixLogger()
	{
		public void d(String msg)
		{
			Log.d(TAG, msg);
		}

		public void d(String msg, Throwable t)
		{
			Log.d(TAG, msg, t);
		}

		public void e(String msg, Throwable t)
		{
			Log.e(TAG, msg, t);
		}
	};

	private CalnenixEventStore mStore = null;
	private Context mStoreContext = null;

	private CalnenixDataCollector()
	{
	}

	public static synchronized CalnenixDataCollector getInstance()
	{
		if (sInstance == null)
			sInstance = new CalnenixDataCollector();
		return sInstance;
	}

	public static boolean isDebugOn()
	{
		return false;
	}

	public static ICalnenixLogger getLog()
	{
		return sLog;
	}

	public void onApplicationStart(String applicationName, Map<String, String> customData)
			throws IllegalCalnenixParameterValueException
	{
		require(applicationName, "applicationName");
		StringBuilder payload = begin("appstart");
		add(payload, "cx.app", applicationName);
		CalnenixEventStore store = getStore();
		if (store == null)
			return;
		synchronized (store)
		{
			String count = store.getState(STATE_SESSION_COUNT);
			int sessions = (count == null) ? 1 : Integer.parseInt(count) + 1;
			store.setState(STATE_SESSION_COUNT, String.valueOf(sessions));
			store.setState(STATE_SESSION_START, String.valueOf(System.currentTimeMillis()));
		}
		store(payload, customData);
	}

	public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData)
			throws IllegalCalnenixParameterValueException
	{
		StringBuilder payload = event("custom", eventPath, eventDesc, null);
		store(payload, customData);
	}

	public void onConversionEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String contentGroup, String conversionName) throws IllegalCalnenixParameterValueException
	{
		StringBuilder payload = event("conversion", eventPath, eventDesc, eventType);
		add(payload, "cx.group", contentGroup);
		add(payload, "cx.conversion", conversionName);
		store(payload, customData);
	}

	public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String contentGroup) throws IllegalCalnenixParameterValueException
	{
		StringBuilder payload = event("screenview", eventPath, eventDesc, eventType);
		add(payload, "cx.group", contentGroup);
		store(payload, customData);
	}

	public void onMediaEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String contentGroup, String mediaName, String mediaType, String mediaEventType)
			throws IllegalCalnenixParameterValueException
	{
		StringBuilder payload = event("media", eventPath, eventDesc, eventType);
		add(payload, "cx.group", contentGroup);
		add(payload, "cx.media", mediaName);
		add(payload, "cx.mediatype", mediaType);
		add(payload, "cx.mediaevent", mediaEventType);
		store(payload, customData);
	}

	public void onButtonClick(String eventPath, String eventDesc, String eventType, Map<String, String> customData)
			throws IllegalCalnenixParameterValueException
	{
		StringBuilder payload = event("button", eventPath, eventDesc, eventType);
		store(payload, customData);
	}

	public void onAdClickEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String adName) throws IllegalCalnenixParameterValueException
	{
		StringBuilder payload = event("adclick", eventPath, eventDesc, eventType);
		add(payload, "cx.ad", adName);
		store(payload, customData);
	}

	public void onAdImpressionEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String[] adNames) throws IllegalCalnenixParameterValueException
	{
		StringBuilder payload = event("adimpression", eventPath, eventDesc, eventType);
		if (adNames != null)
		{
			for (String adName : adNames)
				add(payload, "cx.ad", adName);
		}
		store(payload, customData);
	}

	// What the collector kept, for tests.

	/**
	 * The queued event payloads of the current application, oldest first.
	 */
	public List<String> getEvents()
	{
		CalnenixEventStore store = getStore();
		return (store == null) ? new ArrayList<String>() : store.readEvents();
	}

	/**
	 * How many times onApplicationStart was called for the current application's store.
	 */
	public int getSessionCount()
	{
		CalnenixEventStore store = getStore();
		String count = (store == null) ? null : store.getState(STATE_SESSION_COUNT);
		return (count == null) ? 0 : Integer.parseInt(count);
	}

	private static void require(String value, String name) throws IllegalCalnenixParameterValueException
	{
		if (value == null || value.length() == 0)
			throw new IllegalCalnenixParameterValueException(name + " must not be empty");
	}

	private static StringBuilder begin(String kind)
	{
		StringBuilder payload = new StringBuilder(128);
		payload.append("cx.ev=").append(kind);
		return payload;
	}

	private static StringBuilder event(String kind, String eventPath, String eventDesc, String eventType)
			throws IllegalCalnenixParameterValueException
	{
		require(eventPath, "eventPath");
		StringBuilder payload = begin(kind);
		add(payload, "cx.path", eventPath);
		add(payload, "cx.desc", eventDesc);
		add(payload, "cx.type", eventType);
		return payload;
	}

	private static void add(StringBuilder payload, String key, String value)
	{
		if (value == null)
			return;
		try
		{
			payload.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			sLog.e("cannot encode " + key, e);
		}
	}

	private void store(StringBuilder payload, Map<String, String> customData)
	{
		if (customData != null)
		{
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(customData).entrySet())
				add(payload, entry.getKey(), entry.getValue());
		}
		CalnenixEventStore store = getStore();
		if (store == null)
		{
			sLog.d("no application context, event dropped: " + payload);
			return;
		}
		store.addEvent(payload.toString());
	}

	/**
	 * The store of the running application. EventLog hands over no Context, so the application is
	 * taken from the framework's ActivityThread; a new application (as each Robolectric test has)
	 * gets a new store.
	 */
	private synchronized CalnenixEventStore getStore()
	{
		Context app = currentApplication();
		if (app == null)
			return null;
		if (mStore == null || mStoreContext != app)
		{
			mStore = new CalnenixEventStore(app);
			mStoreContext = app;
		}
		return mStore;
	}

	private static Context currentApplication()
	{
		try
		{
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch (Exception e)
		{
			sLog.e("no current application", e);
			return null;
		}
	}
}
