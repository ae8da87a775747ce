/*
 * Pairs a row id from the locations table with its parsed JSON, so sync can delete exactly the
 * rows it uploaded.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * One stored location record.
 */
public class LocationModel {
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }
}
