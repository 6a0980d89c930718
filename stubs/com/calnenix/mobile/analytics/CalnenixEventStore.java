/*
 * Part of the Calnenix analytics stand-in (not an SDK member the app calls): the concrete data
 * store through which CalnenixDataCollector keeps events and session state, built on the given
 * com.calnenix.mobile.analytics.android.CalnenixAndroidDataStore (SQLite database calnenix_analytics.db,
 * tables tbl_calnenix_events and tbl_calnenix_state_vars).
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnenix.mobile.analytics.android.CalnenixAndroidDataStore;

import java.util.ArrayList;
import java.util.List;

class CalnenixEventStore extends CalnenixAndroidDataStore
{
	static final String EVENTS_TABLE = "tbl_calnenix_events";
	static final String STATE_TABLE = "tbl_calnenix_state_vars";

	CalnenixEventStore(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// onCreate and onUpgrade log through this, so it is set before the database is opened.
		_myLogger = CalnenixDataCollector.getLog();
	}

	@Override
	protected void createDB()
	{
		executeSQL("CREATE TABLE IF NOT EXISTS " + EVENTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "event_utc INTEGER, querystring_payload TEXT, retry_count INTEGER, response_code INTEGER)");
		executeSQL("CREATE TABLE IF NOT EXISTS " + STATE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "state_var_name TEXT UNIQUE, state_var_value TEXT)");
	}

	@Override
	protected void deleteDB()
	{
		executeSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE);
		executeSQL("DROP TABLE IF EXISTS " + STATE_TABLE);
	}

	@Override
	protected void upgradeDB(int oldVersion, int newVersion)
	{
		deleteDB();
		createDB();
	}

	/**
	 * Queues one event. Synchronized because insertEventData wakes waiters on this store.
	 */
	synchronized boolean addEvent(String payload)
	{
		return insertEventData(payload, EVENTS_TABLE);
	}

	/**
	 * The queued payloads, oldest first, left in the queue.
	 */
	synchronized List<String> readEvents()
	{
		ArrayList<String> payloads = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(EVENTS_TABLE, MAIN_QUEUE_TABLE_FROM, null, null, null, null, "event_utc ASC, _id ASC");
		try
		{
			while (c.moveToNext())
				payloads.add(c.getString(2));
		}
		finally
		{
			c.close();
		}
		return payloads;
	}

	synchronized void setState(String name, String value)
	{
		insertOrUpdateStateVariable(name, value);
	}

	synchronized String getState(String name)
	{
		return getStateVariableValue(name);
	}
}
