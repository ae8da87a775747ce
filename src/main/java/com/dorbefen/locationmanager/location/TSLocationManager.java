/*
 * Owns the one LocationListener that this class registers with the system LocationManager for the
 * application. startUpdates replaces any earlier listener and stopUpdates removes it. Both are
 * synchronized, so the field and the registration change together. Updates come from GPS when it
 * is enabled, else from the network provider, with no distance threshold, and are delivered on the
 * main looper.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Starts and stops the location updates of Android's LocationManager.
 */
public class TSLocationManager {
    /**
     * Minimum interval between updates in milliseconds; the distance argument passed with it is 0.
     */
    private static final long MIN_TIME_MS = 1000;

    private static TSLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private LocationListener listener;

    private TSLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSLocationManager(app);
        }
        return instance;
    }

    /**
     * @return the enabled provider that updates come from, GPS first; null when none is enabled.
     */
    public String getCurrentLocationProvider() {
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    // The caller checks the location permission.
    public synchronized void startUpdates(LocationListener listener) {
        // Removing the old listener first means this class has at most one listener registered at
        // a time.
        stopUpdates();
        this.listener = listener;
        // The provider is chosen once, here, so enabling GPS later does not switch a request that
        // is already running.
        locationManager.requestLocationUpdates(getCurrentLocationProvider(), MIN_TIME_MS, 0, listener, Looper.getMainLooper());
    }

    public synchronized void stopUpdates() {
        if (listener != null) {
            locationManager.removeUpdates(listener);
            // Cleared so that a second stopUpdates call does nothing.
            listener = null;
        }
    }
}
