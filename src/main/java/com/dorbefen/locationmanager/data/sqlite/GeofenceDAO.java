/*
 * Saves geofences as JSON text in the geofences table, one row per identifier. On read, rows are
 * rebuilt through TSGeofence.Builder, so stored data passes the same checks as new geofences. The
 * database is fetched from the shared DatabaseHelper on each call; the instance keeps only the
 * application Context.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores geofences by identifier.
 */
public class GeofenceDAO {
    private static final String TABLE = "geofences";

    private static GeofenceDAO instance;

    private final Context context;

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GeofenceDAO(app);
        }
        return instance;
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper caches the connection after the first open, so fetching it on every
        // operation costs little.
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Stores the geofence, replacing one with the same identifier.
     */
    public boolean create(TSGeofence geofence) {
        try {
            ContentValues values = new ContentValues();
            values.put("identifier", geofence.getIdentifier());
            values.put("json", geofence.toJson().toString());
            // CONFLICT_REPLACE deletes any row with the same identifier before inserting, so
            // adding a geofence again updates it. A result of -1 means the insert failed.
            return db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (JSONException e) {
            // A JSON error is logged and reported as false, which addGeofences turns into a
            // failure.
            TSLog.logger.error(TSLog.error("Cannot store geofence " + geofence.getIdentifier() + ": " + e.getMessage()));
            return false;
        }
    }

    /**
     * @return the stored geofence, or null when the identifier is unknown.
     */
    public TSGeofence find(String identifier) {
        // try-with-resources closes the cursor on every path, including the early null return and
        // parse errors.
        try (Cursor cursor = db().query(TABLE, new String[] {"json"}, "identifier = ?", new String[] {identifier}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The identifier column is the primary key, so at most one row can match.
            JSONObject json = new JSONObject(cursor.getString(0));
            // Every field is read with a get method, so a missing key throws JSONException instead
            // of falling back to the Builder's defaults.
            return new TSGeofence.Builder()
                    .setIdentifier(json.getString("identifier"))
                    .setLatitude(json.getDouble("latitude"))
                    .setLongitude(json.getDouble("longitude"))
                    .setRadius((float) json.getDouble("radius"))
                    .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                    .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                    .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                    .setLoiteringDelay(json.getInt("loiteringDelay"))
                    .setExtras(json.getJSONObject("extras"))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // A row that cannot be parsed, or that the Builder rejects, is logged and treated like
            // an unknown identifier.
            TSLog.logger.error(TSLog.error("Stored geofence " + identifier + " is unreadable: " + e.getMessage()));
            return null;
        }
    }

    /**
     * @return true when a geofence with this identifier was removed.
     */
    public boolean destroy(String identifier) {
        return db().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        db().delete(TABLE, null, null);
    }
}
