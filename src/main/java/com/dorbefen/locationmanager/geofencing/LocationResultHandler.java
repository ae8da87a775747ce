/*
 * Handles one geofencing event from Google Play services, and all the work runs from the
 * constructor. It logs the triggering geofences and adds battery, odometer and motion data to the
 * extras of the triggering location. It then posts that location on the default EventBus. For each
 * triggering geofence found in the local GeofenceDAO, it builds a GeofenceEvent, persists its
 * location and posts the event. The background task named by taskId is stopped through
 * scheduleFinish once processing, or a sync it starts, has finished.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.license2.IntegrityChecker;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocationResultHandler {
    public static String TAG = Application.decryptString("");

    private Context context;
    /**
     * Id handed back to BackgroundTaskManager.stopBackgroundTask when this handler finishes.
     */
    private int taskId;

    /**
     * Runs the whole pipeline at once, so a caller only needs to construct the object.
     */
    public LocationResultHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleLocationResult(geofencingEvent);
    }

    /**
     * Posts onto the main looper, so the stop runs on the main thread after delay milliseconds
     * whatever thread calls this; every caller here passes 1000.
     */
    private void scheduleFinish(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                TSLog.logger.debug(TAG + Application.decryptString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Reuses the location's existing extras or starts a new Bundle; setExtras at the end is what
     * attaches a newly created bundle to the location.
     */
    private void enrichLocation(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(Application.decryptString(""), Application.decryptString(""));
        /**
         * Add odometer to extras.
         */
        extras.putFloat(Application.decryptString(""), config.getOdometer());

        // Registering a null receiver only returns the current sticky battery intent; when none is
        // returned the battery level and charging fields are left out.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Application.decryptString("")));
        if (batteryStatus != null) {
            // The cast to float comes before the division, so for example 45 / 100 gives 0.45
            // instead of integer 0.
            float level = (float) batteryStatus.getIntExtra(Application.decryptString(""), -1) / batteryStatus.getIntExtra(Application.decryptString(""), -1);
            extras.putFloat(Application.decryptString(""), level);

            // Are we charging / charged?
            int status = batteryStatus.getIntExtra(Application.decryptString(""), -1);
            // Add isCharging to extras.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.decryptString(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleLocationResult(GeofencingEvent geofencingEvent) {
        String logLabel = Application.decryptString("");
        String soundId = "";
        int eventType = geofencingEvent.getGeofenceTransition();
        // Any transition other than exit, dwell or enter leaves soundId empty and the initial
        // label.
        switch (eventType) {
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                soundId = Application.decryptString("");
                logLabel = Application.decryptString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                soundId = Application.decryptString("");
                logLabel = Application.decryptString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                soundId = Application.decryptString("");
                logLabel = Application.decryptString("");
                break;
            default:
                break;
        }

        TSMediaPlayer.getInstance().debug(context, soundId);

        StringBuilder builder = new StringBuilder();
        //Set title
        builder.append(TSLog.header(Application.decryptString("") + logLabel));
        // Adds one log row per triggering geofence, keyed by its request id.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            builder.append(TSLog.boxRow(geofence.getRequestId()));
        }
        builder.append(Application.decryptString(""));
        TSLog.logger.info(builder.toString());

        // The location that triggered the geofence event.
        Location location = geofencingEvent.getTriggeringLocation();

        // Runs before getExtras below, and enrichLocation always sets a bundle on the location.
        enrichLocation(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        /**
         * Add isMoving and odometer to extras.
         */
        Bundle extras = location.getExtras();
        // The odometer is written a second time here with the same config value.
        extras.putBoolean(Application.decryptString(""), config.getIsMoving());
        extras.putFloat(Application.decryptString(""), config.getOdometer());

        // Post the triggering location.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        /**
         * Persist Location record triggering Geofence.
         */
        boolean persisted = false;
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // With a limit of 0 every geofence is skipped, persisted stays false and the fallback
            // finish below runs.
            if (config.getMaxRecordsToPersist() == 0) {
                continue;
            }

            // Ids with no stored TSGeofence are logged and skipped without an event.
            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decryptString("") + geofence.getRequestId());
                continue;
            }

            // Each matching geofence gets its own TSLocation, is persisted on its own and fires
            // its own GeofenceEvent.
            TSLocation tslocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(geofencingEvent, tsgeofence, tslocation);
            persistLocation(geofenceEvent.getLocation());
            // Once persistLocation has run, it takes over scheduling the finish.
            persisted = true;
            // Fire event.
            EventBus.getDefault().post(geofenceEvent);
        }
        // Makes sure the task is still stopped when no geofence reached persistLocation.
        if (!persisted) {
            scheduleFinish(1000);
        }
    }

    /**
     * Chooses where the record goes. A PersistEvent subscriber takes priority over the local
     * location store, and every path ends in scheduleFinish.
     */
    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);

        if (!config.shouldPersist(location)) {
            scheduleFinish(1000);
            return;
        }
        // The event is posted only if the integrity check passes; otherwise a warning is logged,
        // and both cases fall through to the final scheduleFinish.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (IntegrityChecker.getInstance().isPluginEnabled(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decryptString("")));
            }
        } else if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
            // Persisting disabled.
            scheduleFinish(1000);
            return;
        } else if (BackgroundGeolocation.getLocationDAO(context).persist(location)) {
            // Sync right away when autoSync is enabled.
            if (config.getAutoSync()) {
                // Both sync outcomes schedule the finish, and the return below keeps it from being
                // scheduled again before the sync completes.
                BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                    @Override
                    public void onSuccess(List<LocationModel> locations) {
                        scheduleFinish(1000);
                    }

                    @Override
                    public void onFailure(String error) {
                        scheduleFinish(1000);
                    }
                });
                return;
            }
        } else {
            TSLog.logger.error(TSLog.error(Application.decryptString("") + location));
        }
        // Reached after delegation, the integrity warning, a stored record without autoSync, or a
        // failed store.
        scheduleFinish(1000);
    }
}
