/*
 * Callback through which a listener receives a changed GeoLocation.
 */
package com.calvetro.mpp.data;

public interface GeoLocationListener {
	void onLocationChanged(GeoLocation location);
}
