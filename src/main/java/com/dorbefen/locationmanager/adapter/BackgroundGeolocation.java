/*
 * Handles the host's calls to stop tracking, switch pace, manage stored geofences, clear the log
 * and upload stored location records. Each call looks up the per-application singletons of
 * TSConfig, TSLocationManager, GeofenceDAO and LocationDAO from the stored application Context,
 * then reports to a TSCallback or TSSyncCallback. sync runs on the shared cached thread pool,
 * which TSLog.uploadLog also uses, so its callback fires on a pool thread. The other methods do
 * their work and call back on the caller's thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.database.SQLException;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.HttpPost;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's entry for tracking, geofences, the log and syncing stored locations.
 */
public class BackgroundGeolocation {
    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent syncs and log
     * uploads do not wait behind each other.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private static BackgroundGeolocation instance;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * The singleton is keyed on the application Context, so calls from any Activity or Service
     * share one instance. A different application Context replaces it.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * Updates are removed before enabled=false is stored, so the config reads disabled only once
     * updates have stopped. Success is always reported.
     */
    public void stop(TSCallback callback) {
        TSLocationManager.getInstance(context).stopUpdates();
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    /**
     * Only stores the flag in TSConfig; this call does not itself start or stop location updates.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).create(geofence);
    }

    /**
     * Stops at the first geofence the DAO cannot store and reports that identifier. Geofences
     * stored before it stay stored, so a failure can leave only part of the list saved.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        for (TSGeofence geofence : geofences) {
            if (!dao.create(geofence)) {
                callback.onFailure("Cannot store geofence " + geofence.getIdentifier());
                return;
            }
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // Reports failure when no row had this identifier, because destroy returns whether the
        // delete removed any row.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("Unknown geofence " + identifier);
        }
    }

    /**
     * Removes the given geofences; an empty list removes all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // With an empty list, destroyAll clears the table and the loop below has nothing to do.
        // Unknown identifiers in a non-empty list are ignored, and success is always reported.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        try {
            TSLog.destroyLog(context);
            callback.onSuccess();
        } catch (SQLException e) {
            // SQLException here is android.database.SQLException, which SQLiteDatabase.delete
            // throws on a database error.
            callback.onFailure("Cannot destroy log: " + e.getMessage());
        }
    }

    /**
     * POSTs the stored location records, with the config's params, to the config's url and
     * deletes them on a 2xx answer.
     */
    public void sync(final TSSyncCallback callback) {
        // Runs off the caller's thread because it reads the database and does network I/O; the
        // callback is invoked on a pool thread.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                // This check runs before the database is touched, so a missing url fails without
                // reading any records.
                if (url.isEmpty()) {
                    fail(callback, "no url configured");
                    return;
                }
                LocationDAO dao = getLocationDAO(context);
                // These records are the exact set deleted after upload. Locations persisted while
                // the POST is in flight stay stored until the next sync.
                List<LocationModel> records = dao.all();
                try {
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.getJson());
                    }
                    // Copies params through a string so that adding "location" leaves the config's
                    // own params object unchanged. Example: params {"user":"a"} and two records
                    // give {"user":"a","location":[{...},{...}]}.
                    JSONObject body = new JSONObject(config.getParams().toString());
                    body.put("location", locations);
                    int status = HttpPost.send(url, "application/json", body.toString());
                    // Integer division keeps only the hundreds digit. 200 and 204 give 2 and pass;
                    // 302 gives 3 and 500 gives 5, so both fail and the records are kept.
                    if (status / 100 != 2) {
                        fail(callback, "HTTP status " + status);
                        return;
                    }
                } catch (IOException | JSONException e) {
                    fail(callback, e.toString());
                    return;
                }
                // Records are deleted only after a 2xx answer, because every failure above returns
                // early. Failed records are sent again on the next sync.
                dao.destroy(records);
                TSLog.logger.info("Synced " + records.size() + " locations");
                // An empty table still POSTs an empty array and reports success with an empty
                // list.
                callback.onSuccess(records);
            }
        });
    }

    /**
     * Logs the reason as a warning, then passes it unchanged to the callback.
     */
    private static void fail(TSSyncCallback callback, String reason) {
        TSLog.logger.warn(TSLog.warn("Sync failed: " + reason));
        callback.onFailure(reason);
    }
}
