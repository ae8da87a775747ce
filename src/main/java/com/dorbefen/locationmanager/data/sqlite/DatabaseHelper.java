/*
 * Opens the single SQLite file with three tables: geofences keyed by identifier, and location and
 * log rows with autoincrement ids. There is one helper per application Context, so all DAOs and
 * TSLog share its connection.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * The plugin's SQLite database: geofences, location records and the log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locationmanager.db";
    /**
     * onUpgrade does nothing, so raising this number alone leaves the existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER NOT NULL, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, level TEXT NOT NULL, message TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists.
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Hands the open database to TSLog, which starts storing log messages and prunes old rows.
        // Messages logged before the first open go only to Android's log.
        TSLog.setDatabase(db);
    }
}
