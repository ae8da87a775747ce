/*
 * Starts location updates once two checks pass: the fine-location permission is granted and a
 * provider is enabled. A failed check goes to the callback as an error code instead. Updates go to
 * a listener that adds each step's distance to the config's odometer and wraps the fix in a
 * TSLocation with the last activity name. The listener posts that on the default EventBus and, in
 * tracking mode 1, persists it through the location DAO when the config allows. The caller's
 * callback hears only about the first location.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the device's location: each update adds to the odometer, is posted on EventBus and,
 * in tracking mode 1, stored.
 */
public class TrackingService {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_LOCATION_UNAVAILABLE = 2;

    public static void start(Context context, TSLocationCallback callback) {
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        // The permission is checked first, so without it the config is left unchanged, no updates
        // start, and the callback receives 1 synchronously.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TSLog.logger.warn(TSLog.warn("Location permission not granted"));
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        // The provider check runs second; with none enabled the callback receives 2 and nothing is
        // started.
        if (locationManager.getCurrentLocationProvider() == null) {
            TSLog.logger.warn(TSLog.warn("No location provider is enabled"));
            callback.onError(ERROR_LOCATION_UNAVAILABLE);
            return;
        }
        // The enabled flag is set only after both checks have passed.
        TSConfig.getInstance(context).setEnabled(true);
        // The listener keeps the application context, not the caller's, because it lives on for
        // every later update.
        locationManager.startUpdates(new Listener(context.getApplicationContext(), callback));
    }

    /**
     * The mode is stored before starting, because the listener reads it from the config on every
     * update. Each call hands startUpdates a new listener with the given callback.
     */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    private static class Listener implements LocationListener {
        private final Context context;
        private TSLocationCallback callback;
        private Location lastLocation;

        Listener(Context context, TSLocationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            TSConfig config = TSConfig.getInstance(context);
            // The first fix has nothing to measure from, so it adds nothing. For example, a second
            // fix 100 m from the first adds 100 to the stored odometer.
            if (lastLocation != null) {
                config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
            }
            lastLocation = location;

            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            EventBus.getDefault().post(tsLocation);
            // Every fix is posted, but it is stored only when the tracking mode is 1 and the
            // config's shouldPersist accepts it.
            if (config.getTrackingMode() == 1 && config.shouldPersist(tsLocation)) {
                BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
            }
            // Only the first location answers the caller.
            if (callback != null) {
                callback.onLocation(tsLocation);
                // Setting the field to null stops later updates from reaching the callback.
                callback = null;
            }
        }
    }
}
