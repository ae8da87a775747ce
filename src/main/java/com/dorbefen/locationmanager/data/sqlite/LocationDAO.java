/*
 * Inserts location records into the locations table and trims the table after each insert, first
 * by age and then by count. Both limits are read from TSConfig at that moment. all and destroy
 * serve sync, which reads every record, uploads them and then deletes those same ids.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores location records within the config's maxRecordsToPersist and maxDaysToPersist.
 */
public class LocationDAO {
    private static final String TABLE = "locations";
    /**
     * Milliseconds in one day: 86,400,000.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static LocationDAO instance;

    private final Context context;

    private LocationDAO(Context context) {
        this.context = context;
    }

    public static synchronized LocationDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationDAO(app);
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * @return true when the record was stored.
     */
    public boolean persist(TSLocation location) {
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        // Age pruning uses this insertion time, not the location's own fix time.
        values.put("created", System.currentTimeMillis());
        values.put("json", location.toJson().toString());
        if (db.insert(TABLE, null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        // Example: with maxDays 1 at time T, rows created before T − 86,400,000 are deleted. A
        // value of 0 or below skips age pruning. maxDays is multiplied by the long DAY_MS, so the
        // product is computed as a long.
        if (maxDays > 0) {
            db.delete(TABLE, "created < ?", new String[] {String.valueOf(System.currentTimeMillis() - maxDays * DAY_MS)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        // Keeps the newest maxRecords rows by id; -1, the default, skips this step. With 0 the
        // subquery selects nothing, so every row is deleted, including the one just inserted.
        if (maxRecords >= 0) {
            // Example: with maxRecords 3 and ids 1 to 5, the subquery yields 5, 4 and 3, so rows 1
            // and 2 are deleted.
            db.execSQL("DELETE FROM " + TABLE + " WHERE id NOT IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT ?)",
                    new Object[] {maxRecords});
        }
        return true;
    }

    /**
     * @return all stored records, oldest first.
     */
    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Ascending id is insertion order, since ids autoincrement.
        try (Cursor cursor = db().query(TABLE, new String[] {"id", "json"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    // An unreadable row is logged and left out of the list, so sync neither
                    // uploads nor deletes it.
                    TSLog.logger.error(TSLog.error("Stored location " + cursor.getLong(0) + " is unreadable"));
                }
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase db = db();
        for (LocationModel record : records) {
            // Deletes by id, one row at a time; an id that is no longer present is ignored.
            db.delete(TABLE, "id = ?", new String[] {String.valueOf(record.getId())});
        }
    }
}
