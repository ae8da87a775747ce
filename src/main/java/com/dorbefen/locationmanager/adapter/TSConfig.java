/*
 * Holds the plugin settings as one JSONObject, loaded once from private SharedPreferences and
 * written back whole after every change. Getters read the in-memory object and return a default
 * for a missing key. The setters and updateWithJSONObject put keys and then save, all under the
 * instance lock, so a reader never sees a merge half applied. There is one instance per
 * application Context, so every component sees the same values.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's configuration, one per app, kept as a JSON object in SharedPreferences.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PREFS_KEY = "config";
    private static final String PLUGINS = "plugins";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * In-memory copy of the settings; every write path ends in save, so it stays in step with the
     * stored string.
     */
    private JSONObject config;

    private TSConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // When the key is missing, the config starts empty and every getter returns its
            // default.
            config = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            // An unreadable stored string is logged and replaced by an empty config. The bad
            // string stays in preferences until the next save overwrites it.
            TSLog.logger.error(TSLog.error("Stored config is unreadable: " + e.getMessage()));
            config = new JSONObject();
        }
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    /**
     * Merges the given keys into the stored config.
     */
    public synchronized void updateWithJSONObject(JSONObject params) {
        // Keys are applied one at a time and saved once at the end. A value that JSONObject
        // rejects is logged and skipped, and the other keys still apply.
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, params.opt(key));
        }
        save();
    }

    private synchronized void set(String key, Object value) {
        put(key, value);
        save();
    }

    /**
     * Not synchronized itself; only synchronized methods call it. JSONObject.put throws for a
     * non-finite number such as an odometer of NaN, and that key then keeps its old value.
     */
    private void put(String key, Object value) {
        try {
            config.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid config value for " + key + ": " + value));
        }
    }

    private void save() {
        // apply writes asynchronously, but the in-memory config is already updated, so later reads
        // in this process see the new value at once.
        prefs.edit().putString(PREFS_KEY, config.toString()).apply();
    }

    public synchronized boolean getEnabled() {
        return config.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    // 1: track locations; 0: geofences only.
    public synchronized int getTrackingMode() {
        return config.optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public synchronized boolean getIsMoving() {
        return config.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public synchronized float getOdometer() {
        // JSON stores the value as a double; the cast back to float drops any precision beyond
        // float.
        return (float) config.optDouble("odometer", 0);
    }

    public void setOdometer(float odometer) {
        set("odometer", odometer);
    }

    // -1: no limit.
    public synchronized int getMaxRecordsToPersist() {
        return config.optInt("maxRecordsToPersist", -1);
    }

    public synchronized int getMaxDaysToPersist() {
        // Defaults to 1 day. LocationDAO applies no age limit when this is 0 or below.
        return config.optInt("maxDaysToPersist", 1);
    }

    public synchronized boolean getPersist() {
        return config.optBoolean("persist", true);
    }

    public synchronized boolean getAutoSync() {
        return config.optBoolean("autoSync", false);
    }

    public synchronized JSONObject getParams() {
        JSONObject params = config.optJSONObject("params");
        // Returns the stored object itself when one exists, so a caller that must not alter the
        // config should copy it first, as sync does.
        return (params != null) ? params : new JSONObject();
    }

    public synchronized String getUrl() {
        // Returns an empty string when unset, and sync treats empty as no url.
        return config.optString("url", "");
    }

    public synchronized boolean getDebug() {
        return config.optBoolean("debug", false);
    }

    public boolean shouldPersist(TSLocation location) {
        // The location argument is not read; the answer comes only from the persist setting.
        return getPersist();
    }

    /**
     * Maps an event name to an integer id inside a nested "plugins" object. Calling again for the
     * same event overwrites its id.
     */
    public synchronized void setPluginForEvent(int id, String event) {
        JSONObject plugins = config.optJSONObject(PLUGINS);
        if (plugins == null) {
            plugins = new JSONObject();
        }
        try {
            plugins.put(event, id);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid plugin event: " + event));
        }
        set(PLUGINS, plugins);
    }

    public synchronized int getPluginForEvent(String event) {
        JSONObject plugins = config.optJSONObject(PLUGINS);
        // Returns 0 when there is no plugins object or the event has no entry.
        return (plugins != null) ? plugins.optInt(event, 0) : 0;
    }
}
