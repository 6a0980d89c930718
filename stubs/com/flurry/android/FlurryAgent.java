/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), written from the app's
 * callers (data/EventLog.java) and from the given com/flurry/android/FlurryAgentRunnable.java, not
 * from Flurry's code. Nothing is sent anywhere: sessions, the user id, events and page views are
 * kept in memory, and tests read them through the static accessors at the bottom.
 *
 * A session start or end runs the given FlurryAgentRunnable on the one agent: its first step
 * (access$3700) prepares the agent once, its second (access$3800) opens or closes the session.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
	/**
	 * One logged event: its name and a copy of its parameters.
	 */
	public static final class Event
	{
		public final String name;
		public final Map<String, String> params;

		Event(String name, Map<String, String> params)
		{
			this.name = name;
			this.params = params;
		}

		@Override
		public String toString()
		{
			return name + params;
		}
	}

	private static final FlurryAgent sAgent = new FlurryAgent();

	/**
	 * True once the agent has been prepared (read by FlurryAgentRunnable).
	 */
	boolean u_2 = false;

	private Context mContext = null;
	private String mApiKey = null;
	private String mUserId = null;
	private int mOpenSessions = 0;
	private int mSessionsStarted = 0;
	private int mPageViews = 0;
	private final ArrayList<Event> mEvents = new ArrayList<Event>();

	private FlurryAgent()
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
		synchronized (sAgent)
		{
			sAgent.mApiKey = apiKey;
			new FlurryAgentRunnable(sAgent, context, true).run();
		}
	}

	public static void onEndSession(Context context)
	{
		synchronized (sAgent)
		{
			new FlurryAgentRunnable(sAgent, context, false).run();
		}
	}

	public static void setUserId(String userId)
	{
		synchronized (sAgent)
		{
			sAgent.mUserId = userId;
		}
	}

	public static void onEvent(String eventName, Map<String, String> parameters)
	{
		synchronized (sAgent)
		{
			HashMap<String, String> copy = new HashMap<String, String>();
			if (parameters != null)
				copy.putAll(parameters);
			sAgent.mEvents.add(new Event(eventName, Collections.unmodifiableMap(copy)));
		}
	}

	public static void onPageView()
	{
		synchronized (sAgent)
		{
			sAgent.mPageViews++;
		}
	}

	/**
	 * First step of FlurryAgentRunnable, run while u_2 is false: keeps the application context
	 * and marks the agent prepared.
	 */
	static void access$3700(FlurryAgent agent, Context context)
	{
		agent.mContext = context.getApplicationContext();
		agent.u_2 = true;
	}

	/**
	 * Second step of FlurryAgentRunnable: opens a session when start is true, closes one otherwise.
	 */
	static void access$3800(FlurryAgent agent, Context context, boolean start)
	{
		if (start)
		{
			agent.mOpenSessions++;
			agent.mSessionsStarted++;
		}
		else if (agent.mOpenSessions > 0)
		{
			agent.mOpenSessions--;
		}
	}

	// What the agent kept, for tests.

	/**
	 * The events logged so far, oldest first (a copy).
	 */
	public static List<Event> getEvents()
	{
		synchronized (sAgent)
		{
			return new ArrayList<Event>(sAgent.mEvents);
		}
	}

	public static int getPageViewCount()
	{
		synchronized (sAgent)
		{
			return sAgent.mPageViews;
		}
	}

	/**
	 * Sessions started and not yet ended.
	 */
	public static int getOpenSessionCount()
	{
		synchronized (sAgent)
		{
			return sAgent.mOpenSessions;
		}
	}

	/**
	 * Sessions started since the last reset.
	 */
	public static int getSessionCount()
	{
		synchronized (sAgent)
		{
			return sAgent.mSessionsStarted;
		}
	}

	/**
	 * The key given to the last onStartSession.
	 */
	public static String getApiKey()
	{
		synchronized (sAgent)
		{
			return sAgent.mApiKey;
		}
	}

	public static String getUserId()
	{
		synchronized (sAgent)
		{
			return sAgent.mUserId;
		}
	}

	/**
	 * Forgets everything kept, so each test starts empty (statics outlive a Robolectric test).
	 */
	public static void reset()
	{
		synchronized (sAgent)
		{
			sAgent.u_2 = false;
			sAgent.mContext = null;
			sAgent.mApiKey = null;
			sAgent.mUserId = null;
			sAgent.mOpenSessions = 0;
			sAgent.mSessionsStarted = 0;
			sAgent.mPageViews = 0;
			sAgent.mEvents.clear();
		}
	}
}
