/*
 * Builds the JSON record for one android.location.Location once, in the constructor. The record
 * holds the fix time as an ISO-8601 UTC string, coords with latitude, longitude and accuracy, the
 * activity and the provider. The JSON object is kept and returned by reference, so setGeofence,
 * which GeofenceEvent calls, changes what toJson and toString return and what LocationDAO later
 * stores.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.logger.TSLog;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the plugin records it: time, coordinates, activity, provider and, for a
 * geofence transition, the geofence.
 */
public class TSLocation {
    private final Location location;
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, String activity, String provider) {
        this.location = location;
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            // Instant.toString gives ISO-8601 in UTC, with the milliseconds shown when they are
            // not zero.
            json.put("timestamp", Instant.ofEpochMilli(location.getTime()).toString());
            json.put("coords", coords);
            json.put("activity", activity);
            json.put("provider", provider);
        } catch (JSONException e) {
            // A JSON error, such as a NaN coordinate, is logged. Keys already put stay, so the
            // record can be partial.
            TSLog.logger.error(TSLog.error("Invalid location: " + e.getMessage()));
        }
    }

    public TSLocation(Context context, Location location, String activity) {
        // The provider is taken from the Location itself.
        this(context, location, activity, location.getProvider());
    }

    public Location getLocation() {
        return location;
    }

    public void setGeofence(JSONObject geofence) {
        try {
            json.put("geofence", geofence);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid geofence: " + e.getMessage()));
        }
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
