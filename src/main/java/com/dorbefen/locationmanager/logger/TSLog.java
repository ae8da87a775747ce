/*
 * Routes the plugin's SLF4J logger through a Logback appender that prints each message to
 * android.util.Log and, once DatabaseHelper has opened the database, also inserts it into the log
 * table. The static block attaches the appender before any message can be logged.
 * DatabaseHelper.onOpen supplies the database and triggers pruning by maxHistory days. destroyLog
 * clears the table, and uploadLog POSTs its rows as text on the shared thread pool.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.util.HttpPost;

import java.io.IOException;
import java.time.Instant;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin's log: each message goes to android.util.Log and, once the database is open,
 * into its log table.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final String TABLE = "log";
    /**
     * Sixty box-drawing characters, the width of header's frame.
     */
    private static final String LINE = "═".repeat(60);
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Indexed by the setLogLevel number, from 0 for OFF to 5 for TRACE.
     */
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};

    public static final Logger logger = LoggerFactory.getLogger(TAG);

    /**
     * volatile because the appender reads it on whichever thread logs, while onOpen sets it. It
     * stays null until the first open.
     */
    private static volatile SQLiteDatabase database;
    /**
     * Days of log rows to keep; 3 until setMaxHistory changes it.
     */
    private static int maxHistory = 3;

    static {
        // SLF4J must be bound to Logback classic, or this cast throws ClassCastException and the
        // class fails to initialize.
        ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
        Appender appender = new Appender();
        appender.setContext(logbackLogger.getLoggerContext());
        // An AppenderBase that has not been started drops every event.
        appender.start();
        logbackLogger.addAppender(appender);
        // Not additive, so messages reach only this appender and not the appenders of parent
        // loggers.
        logbackLogger.setAdditive(false);
        // Starts at TRACE, so every level is logged until the host lowers it.
        setLogLevel(5);
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String header(String title) {
        // The result is a newline, a top border, the title row and a divider row; each border is a
        // corner followed by LINE.
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * @param level 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose
     */
    public static void setLogLevel(int level) {
        ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    /**
     * Keeps the log table's rows of the last {@code days} days.
     */
    public static void setMaxHistory(int days) {
        // Prunes at once when the database is open; otherwise the new limit applies at
        // setDatabase. Example: days 3 at time T deletes rows with a timestamp below T −
        // 259,200,000 ms.
        maxHistory = days;
        pruneHistory();
    }

    // Called by DatabaseHelper when the database opens.
    public static void setDatabase(SQLiteDatabase db) {
        database = db;
        // The database is set before pruning so that pruneHistory sees it.
        pruneHistory();
    }

    private static void pruneHistory() {
        // Read once into a local so a concurrent change cannot swap the field between the null
        // check and the delete.
        SQLiteDatabase db = database;
        if (db != null) {
            db.delete(TABLE, "timestamp < ?", new String[] {String.valueOf(System.currentTimeMillis() - maxHistory * DAY_MS)});
        }
    }

    public static void destroyLog(Context context) {
        // Goes through DatabaseHelper, which opens the database if needed, instead of relying on
        // the cached field.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * POSTs the log rows that the query selects, one line each, as text.
     */
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // Runs on the pool so the query and the network I/O stay off the caller's thread; the
        // callback fires on a pool thread.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder body = new StringBuilder();
                // Opened through the helper, so this works even before the cached database field
                // is set.
                SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
                try (Cursor cursor = db.query(TABLE, new String[] {"timestamp", "level", "message"}, null, null, null, null, query.getOrderBy())) {
                    while (cursor.moveToNext()) {
                        // Each row becomes one line: UTC ISO-8601 time, level name, then the
                        // message.
                        body.append(Instant.ofEpochMilli(cursor.getLong(0))).append(' ')
                                .append(cursor.getString(1)).append(' ')
                                .append(cursor.getString(2)).append('\n');
                    }
                }
                try {
                    int status = HttpPost.send(url, "text/plain; charset=utf-8", body.toString());
                    // Integer division keeps the hundreds digit, so only 2xx statuses count as
                    // success. The log rows are kept in every case.
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("Log upload failed: HTTP status " + status);
                    }
                } catch (IOException e) {
                    callback.onFailure("Log upload failed: " + e);
                }
            }
        });
    }

    /**
     * Logback calls append for each event at or above the logger's level.
     */
    private static class Appender extends AppenderBase<ILoggingEvent> {
        @Override
        protected void append(ILoggingEvent event) {
            String message = event.getFormattedMessage();
            // Only the throwable's class name and message are added, not its stack trace.
            if (event.getThrowableProxy() != null) {
                message += "\n" + event.getThrowableProxy().getClassName() + ": " + event.getThrowableProxy().getMessage();
            }
            Log.println(priority(event.getLevel()), TAG, message);

            SQLiteDatabase db = database;
            // Before the first open, or once the database is closed, only Android's log receives
            // the message.
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("timestamp", event.getTimeStamp());
                values.put("level", event.getLevel().toString());
                values.put("message", message);
                db.insert(TABLE, null, values);
            }
        }

        private static int priority(Level level) {
            switch (level.toInt()) {
                case Level.ERROR_INT:
                    return Log.ERROR;
                case Level.WARN_INT:
                    return Log.WARN;
                case Level.INFO_INT:
                    return Log.INFO;
                case Level.DEBUG_INT:
                    return Log.DEBUG;
                // TRACE and any other unlisted level map to VERBOSE.
                default:
                    return Log.VERBOSE;
            }
        }
    }
}
