/*
 * Stand-in for the Calnenix analytics SDK's database constants (com.calnenix.mobile.analytics.db.WT_DB_Constants),
 * written from the given android/CalnenixAndroidDataStore.java, which implements this interface and
 * reads the columns in this order.
 */
package com.calnenix.mobile.analytics.db;

public interface WT_DB_Constants
{
	/**
	 * Columns of tbl_calnenix_events, in the order the data store reads them.
	 */
	String[] MAIN_QUEUE_TABLE_FROM = new String[] { "_id", "event_utc", "querystring_payload", "retry_count" };

	/**
	 * Columns of tbl_calnenix_state_vars, in the order the data store reads them.
	 */
	String[] STATE_VAR_TABLE_FROM = new String[] { "_id", "state_var_name", "state_var_value" };
}
