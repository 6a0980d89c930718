/*
 * Keeps one process-wide cached GeoLocation and fills it from the network location provider,
 * either from its last known fix or from a one-shot update request. Callers that want a fresh fix
 * register through requestGeoLocation. The shared network listener removes itself on the first
 * fix, caches it, calls every waiting listener once and then drops the list. That same listener
 * object is the lock guarding the cache and the waiting list, and canRequestLocation and
 * promptToEnableGeoLocation only check whether the network provider is enabled.
 */
package com.calvetro.mpp.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

public class LocationUtils {
    private static final String TAG = "LocationUtils";

    /**
     * Listeners waiting for the next fix; null when none wait, created on the first registration
     * and reset to null after they have been called.
     */
    private static CleanWeakReferenceArray<GeoLocationListener> mLocationListeners = null;
    /**
     * Last known position; null until a fix arrives, a last known location is read, or
     * setGeoLocation stores one.
     */
    private static GeoLocation mLocation = null;

    /**
     * Single listener for network updates; besides receiving fixes it is the monitor for every
     * synchronized block in this class.
     */
    private static LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Diagnostics.i(TAG, "onLocationChanged");
            synchronized (locationListenerNetwork) {
                LocationManager lm = (LocationManager) Configuration.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                // Unregistering first makes each request deliver a single fix rather than a stream
                // of updates.
                lm.removeUpdates(this);
                mLocation = new GeoLocation(location.getLatitude(), location.getLongitude());
                if (mLocationListeners != null) {
                    for (GeoLocationListener listener : mLocationListeners.getItems()) {
                        // A listener that throws is skipped so the remaining listeners are still
                        // called.
                        try {
                            listener.onLocationChanged(mLocation);
                        } catch (Exception e) {
                        }
                    }
                    // Dropping the list means each listener hears only one fix and must register
                    // again for the next.
                    mLocationListeners = null;
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            System.out.println("onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            System.out.println("onProviderDisabled");
        }
    };

    /**
     * Null listeners are ignored; a non-null one is added to the waiting list and called on the
     * next fix.
     */
    public static void setGeoLocationListener(GeoLocationListener listener) {
        synchronized (locationListenerNetwork) {
            if (listener != null) {
                if (mLocationListeners == null) {
                    mLocationListeners = new CleanWeakReferenceArray<GeoLocationListener>();
                }
                mLocationListeners.add(listener);
            }
        }
    }

    public static void requestGeoLocation(Context context, GeoLocationListener listener) {
        Diagnostics.i(TAG, "requestGeoLocation");
        // In airplane mode a caller with a listener gets an immediate callback with a GeoLocation
        // from the no-argument constructor and nothing is requested; with a null listener the
        // request goes ahead as usual.
        if (context != null && Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1 && listener != null) {
            listener.onLocationChanged(new GeoLocation());
        } else {
            setGeoLocationListener(listener);

            synchronized (locationListenerNetwork) {
                if (context != null) {
                    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (lm != null) {
                        // If the network provider is disabled no update is requested, yet the
                        // listener stays in the waiting list until some later request produces a
                        // fix.
                        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            // Zero minimum time and distance ask for the first fix as soon as
                            // possible; the listener unregisters itself after it.
                            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null context, otherwise whether the network provider is enabled.
     */
    public static boolean canRequestLocation(Context context) {
        Diagnostics.i(TAG, "canRequestLocation");
        boolean bRetval = false;
        if (context != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            bRetval = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return bRetval;
    }

    /**
     * Shows nothing when the network provider is already enabled or the context is not an
     * Activity; the dialog is built on the UI thread.
     */
    public static void promptToEnableGeoLocation(final Context context) {
        if (!canRequestLocation(context)) {
            if (context instanceof Activity) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater factory = LayoutInflater.from(context);
                        final View textEntryView = factory.inflate(R.layout.simple_white_text, null);
                        TextView text = (TextView) textEntryView.findViewById(R.id.simple_text);
                        text.setText(R.string.open_location_setttings);

                        new AlertDialog.Builder(context).setTitle(R.string.location_settings_disabled).setIcon(android.R.drawable.ic_dialog_info).setView(textEntryView).setPositiveButton(
                            android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Yes opens the system location source settings; No only
                                    // closes the dialog.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    context.startActivity(intent);
                                }
                            }).setNegativeButton(android.R.string.no, null).create().show();
                    }
                });
            }
        }
    }

    public static boolean isGeoLocationAvailable() {
        Diagnostics.i(TAG, "isGeoLocationAvailable");
        // Without a cached fix, the network provider's last known location, read through the
        // application context, is cached and counts as available.
        if (mLocation == null) {
            LocationManager lm = (LocationManager) Configuration.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (l != null) {
                    mLocation = new GeoLocation(l.getLatitude(), l.getLongitude());
                }
            }
        }

        return mLocation != null;
    }

    public static GeoLocation getGeoLocation(Context context) {
        Diagnostics.i(TAG, "getGeoLocation");
        // Returns the cached value at once, which can be null or stale; the request started here
        // only refreshes it for later calls, and with a null listener nobody is told when it
        // arrives.
        if (mLocation == null || mLocation.isStale()) {
            requestGeoLocation(context, null);
        }

        return mLocation;
    }

    public static void setGeoLocation(GeoLocation location) {
        Diagnostics.i(TAG, "setGeoLocation");
        synchronized (locationListenerNetwork) {
            mLocation = location;
        }
    }
}
