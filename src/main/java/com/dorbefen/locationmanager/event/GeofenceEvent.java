/*
 * Wraps a transition from Google Play services' GeofencingEvent. The constructor writes an object
 * with the identifier, action name and extras into the given TSLocation, changing that location,
 * and keeps it for the receiver. The transition code is mapped to ENTER, EXIT, DWELL or UNKNOWN.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence transition: marks the location with the geofence's identifier, action and extras.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        // On a JSON error, the location keeps no geofence object; the constructor never throws.
        try {
            JSONObject json = new JSONObject();
            json.put("identifier", geofence.getIdentifier());
            json.put("action", action(event.getGeofenceTransition()));
            json.put("extras", geofence.getExtras());
            location.setGeofence(json);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid geofence event: " + e.getMessage()));
        }
    }

    private static String action(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "DWELL";
            // Any other transition code becomes UNKNOWN.
            default:
                return "UNKNOWN";
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
