/*
 * Stores a latitude and longitude stamped with its creation time, formats them as "lat,long" text,
 * and reports itself stale thirty minutes after construction.
 */
package com.calvetro.mpp.data;

public class GeoLocation {
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	private long mTimeCreated = 0;
	
	private static final long MAX_AGE = 1000 * 60 * 30;		// 30 minutes
	
	public GeoLocation() {
		mTimeCreated = System.currentTimeMillis();
	}
	
	public GeoLocation(double latitude, double longitude) {
		mTimeCreated = System.currentTimeMillis();
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	public String toString() {
		// 0,0 is treated as unset and gives "". Otherwise, 45.5 and -73.6 give "45.5,-73.6".
		if (mLatitude == 0.0 && mLongitude == 0.0) {
			return "";
		}
		
		String result = "" + mLatitude + "," + mLongitude;
		
		return result;
	}
	
	/**
	 * Does not refresh the timestamp, so age is still counted from construction.
	 */
	public void setLatLong(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	public String getLatitude() {
		return mLatitude + "";
	}
	
	public String getLongitude() {
		return mLongitude + "";
	}
	
	public boolean isStale() {
		if (System.currentTimeMillis() - mTimeCreated >= MAX_AGE) {
			return true;
		} else {
			return false;
		}
	}
}
