/*
 * Immutable description of a circular geofence: centre, radius, which transitions notify, a
 * loitering delay and free-form extras. Instances are made only by Builder.build, which rejects an
 * empty identifier, a radius that is not positive and out-of-range coordinates. GeofenceDAO stores
 * the toJson output and rebuilds through the same Builder, so the checks also hold for stored
 * geofences.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence, built and checked by its Builder.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * Kept by reference, not copied, so changing the JSONObject after build also changes this
     * geofence's extras.
     */
    private final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public JSONObject getExtras() {
        return extras;
    }

    /**
     * The keys match what GeofenceDAO.find reads back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identifier", identifier);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("radius", radius);
        json.put("notifyOnEntry", notifyOnEntry);
        json.put("notifyOnExit", notifyOnExit);
        json.put("notifyOnDwell", notifyOnDwell);
        json.put("loiteringDelay", loiteringDelay);
        json.put("extras", extras);
        return json;
    }

    public static class Builder {
        private String identifier;
        private double latitude;
        private double longitude;
        private float radius;
        /**
         * Entry and exit notify by default, dwell does not, there is no loitering delay and extras
         * start empty. Latitude, longitude and radius start at 0.
         */
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit = true;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("Geofence requires an identifier");
            }
            // Negated so that NaN fails as well, since every comparison with NaN is false.
            // Example: radius 0 or -5 throws, while 0.1 passes.
            if (!(radius > 0)) {
                throw new Exception("Geofence " + identifier + " requires a positive radius, got " + radius);
            }
            // The same negated form rejects NaN. The bounds are inclusive, so latitude 90 and
            // longitude -180 pass while 90.5 fails. Unset coordinates stay at 0,0, which passes.
            if (!(latitude >= -90 && latitude <= 90) || !(longitude >= -180 && longitude <= 180)) {
                throw new Exception("Geofence " + identifier + " has invalid coordinates " + latitude + "," + longitude);
            }
            return new TSGeofence(this);
        }
    }

    /**
     * Inside this file the bare name Exception means this nested type, which is why the superclass
     * has to be fully qualified.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
