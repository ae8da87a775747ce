/*
 * Runs requests received as JSON arrays strictly one at a time: enqueue parses each array of an
 * action name and an optional argument into a Command and adds it to a shared static queue, and
 * processNext takes the oldest one and hands it to the plugin's thread pool. run matches the
 * action name case-insensitively and calls a handler, and each handler reports back through a
 * Callback whose methods start the next queued command. A command may therefore start only after
 * the previous one has called its callback. The context is held weakly and checked again before
 * each use.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs queued commands, each an array of an action name and an optional argument,
 * one at a time on the plugin's thread pool.
 */

public class Command implements Runnable {
    public static final String TAG = Application.ydAufGhunb("");
    private static final String LABEL = Application.ydAufGhunb("");

    /**
     * First in, first out: commands are appended at the end and taken from index 0. Every read or
     * write is made while holding this list's own lock.
     */
    private static final List<Command> queue = new ArrayList<>();
    /**
     * True from the moment one enqueue call starts the processing chain until processNext finds
     * the queue empty, so later enqueue calls only add to the queue.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);

    private WeakReference<Context> contextRef;

    private String action;
    private Object argument;
    private Callback callback;


    /**
     * Index 0 must exist or a CommandException is thrown, which addToQueue logs before dropping
     * the command. Elements after index 1 are ignored.
     */
    private Command(JSONArray params) throws CommandException {
        this.argument   = null;

        try {
            this.action     = params.getString(0);

            if (params.length() > 1) {
                this.argument = params.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.ydAufGhunb(""));
        }

    }

    /**
     * Any CommandException thrown by a handler, such as a bad argument or a lost context, is
     * turned into onFailure, so the queue still moves on.
     */
    public void run() {
        TSLog.logger.info(Application.ydAufGhunb("") + action + Application.ydAufGhunb("") + argument + Application.ydAufGhunb(""));

        try {
            if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                stopTracking();
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                setTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                setTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.ydAufGhunb(""))) {
                destroyLog();
            } else {
                // An action that matches no branch fails with its name appended to the message.
                callback.onFailure(new CommandException(Application.ydAufGhunb("") + action));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        }
    }

    private void stopTracking() throws CommandException {
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
        plugin.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Both the enabled flag and the old mode are read before the new mode is stored; if they were
     * read after it, modeChanged would always be false.
     */
    private void setTrackingMode(final int trackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        boolean modeChanged = (config.getTrackingMode() != trackingMode);
        config.setTrackingMode(trackingMode);

        // Succeeds on the first location the service reports and fails with the error code as
        // text.
        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onError(Integer error) {
                Command.this.callback.onFailure(new CommandException(error.toString()));
            }
            @Override
            public void onLocation(TSLocation tsLocation) {
                Command.this.callback.onSuccess();
            }
        };

        // Only switch modes on the running service when the mode actually changed while enabled.
        if (modeChanged && enabled) {
            TrackingService.changeTrackingMode(context, trackingMode, callback);
        } else {
            TrackingService.start(context, callback);
        }
    }

    /**
     * Queues a single command or an array of commands and starts processing if idle.
     *
     * @param context
     * @param commands  a command array, or an array of command arrays
     */
    public static void enqueue(Context context, JSONArray commands) {
        // Parsing and adding happen under the queue lock, so a batch from one call lands in the
        // queue in order and without commands from other threads in between.
        synchronized (queue) {
            try {
                // The type of the first element decides the form: an inner array means a batch
                // such as [["a"],["b",true]], anything else means one command. An empty array
                // throws JSONException here and is only logged.
                if (commands.get(0).getClass() == JSONArray.class) {
                    for (int i = 0, l = commands.length(); i < l; i++) {
                        JSONArray command = commands.getJSONArray(i);
                        addToQueue(command);
                    }
                } else {
                    addToQueue(commands);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.ydAufGhunb("") + e.getMessage()));
            }
        }

        // Only the caller that flips the flag from false to true starts processing; the others
        // just leave their commands in the queue.
        if (processing.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * Called once to start and again from each command's callback, so each command's work runs on
     * the pool and the next one starts only when that work reports back. A handler that never
     * calls its callback stops the queue, and calling it twice would run two commands at once.
     */
    private static void processNext(final Context context) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                // The flag is cleared while still holding the lock, so an enqueue that adds
                // afterwards will see false and start a new chain.
                processing.set(false);
                return;
            } else {
                Command command = queue.remove(0);
                command.execute(context, new Callback() {
                    @Override
                    public void onSuccess() {
                        processNext(context);
                    }

                    @Override
                    public void onFailure(CommandException e) {
                        TSLog.logger.error(TSLog.error(e.toString() + Application.ydAufGhunb("")), e);
                        processNext(context);
                    }
                });
            }
        }
    }

    /**
     * Context and callback are stored before the command is handed to the pool, because run and
     * the handlers read them from the pool thread.
     */
    private void execute(Context context, Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }


    /**
     * The object is passed whole to the config; success is reported as soon as that call returns.
     */
    private void updateConfig() throws CommandException {
        requireArgument(JSONObject.class);

        JSONObject params = (JSONObject) argument;
        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject(params);

        callback.onSuccess();
    }

    private void changePace() throws CommandException {
        requireArgument(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        final boolean isMoving = (Boolean) argument;
        // Only calls the plugin when the requested state differs from the stored isMoving value;
        // otherwise it succeeds at once.
        if (config.getIsMoving() != isMoving) {
            plugin.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    // A failure from the plugin is also reported as onSuccess, so processNext logs
                    // nothing for it.
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }

    }

    private void addGeofence() throws CommandException {
        requireArgument(JSONObject.class);
        try {
            BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
            TSGeofence geofence = parseGeofence((JSONObject) argument);
            // Adding is synchronous here, so success is reported straight after the call.
            plugin.addGeofence(geofence);
            callback.onSuccess();
        } catch (JSONException|TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        requireArgument(JSONArray.class);
        JSONArray geofenceArray = (JSONArray) argument;

        List<TSGeofence> geofences = new ArrayList<>();
        // Every entry is parsed before anything is added: if one entry fails, the command fails
        // and no geofence from the array is passed on.
        for (int i = 0; i < geofenceArray.length(); i++) {

            try {
                geofences.add(parseGeofence(geofenceArray.getJSONObject(i)));
            } catch (JSONException|TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        requireArgument(String.class);
        Context context = getContext();

        // requireArgument has already checked that the argument is exactly a String, so valueOf
        // returns it unchanged.
        String identifier = String.valueOf(argument);

        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context);
        plugin.removeGeofence(identifier, new TSCallback() {
            public void onSuccess()             { callback.onSuccess(); }
            public void onFailure(String error) { callback.onSuccess(); }
        });
    }

    private void removeGeofences() throws CommandException {
        // No argument is treated as an empty identifier list, which is then passed to the plugin.
        if (argument == null) {
            argument = new JSONArray();
        }
        requireArgument(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray identifierArray = (JSONArray) argument;
            for (int i = 0, l = identifierArray.length(); i < l; i++) {
                // Entries are turned into text, so a number 5 becomes the identifier "5".
                String identifier = identifierArray.get(i).toString();
                identifiers.add(identifier);
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
        plugin.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() { callback.onSuccess(); }
            @Override
            public void onFailure(String error) { callback.onSuccess(); }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
        plugin.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The argument must be a String holding the upload URL; SQLQuery.create() supplies the query
     * that is passed along with it.
     */
    private void uploadLog() throws CommandException {
        requireArgument(String.class);

        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Compares exact classes, not instanceof. Example: ["name", "true"] carries a String, so a
     * handler that needs Boolean.class fails with a message naming both classes.
     */
    private void requireArgument(Class<?> cls) throws CommandException {
        if (argument == null) {
            throw new CommandException(this.action + Application.ydAufGhunb("") + cls + Application.ydAufGhunb(""));
        } else if (argument.getClass() != cls) {
            throw new CommandException(this.action + Application.ydAufGhunb("") + cls + Application.ydAufGhunb("") + argument.getClass().toString());
        }
    }

    /**
     * When the weak reference has been cleared, the command fails through run's catch and the
     * queue moves on to the next command.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.ydAufGhunb(""));
        }
        return context;
    }

    /**
     * A command array that cannot be parsed is logged and dropped, so it does not stop the others
     * in a batch.
     */
    private static void addToQueue(JSONArray params) {
        try {
            Command command = new Command(params);
            queue.add(command);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Each key is optional and only set when present, and build() may still reject the result. The
     * flag and delay values are cast directly, so they must already be a Boolean or an Integer.
     */
    private static TSGeofence parseGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (params.has(Application.ydAufGhunb(""))) builder.setIdentifier(params.getString(Application.ydAufGhunb("")));
        if (params.has(Application.ydAufGhunb(""))) builder.setLatitude(params.getDouble(Application.ydAufGhunb("")));
        if (params.has(Application.ydAufGhunb(""))) builder.setLongitude(params.getDouble(Application.ydAufGhunb("")));
        if (params.has(Application.ydAufGhunb(""))) builder.setRadius((float) params.getDouble(Application.ydAufGhunb("")));

        if (params.has(Application.ydAufGhunb(""))) builder.setNotifyOnEntry((Boolean) params.get(Application.ydAufGhunb("")));
        if (params.has(Application.ydAufGhunb(""))) builder.setNotifyOnExit((Boolean) params.get(Application.ydAufGhunb("")));
        if (params.has(Application.ydAufGhunb(""))) builder.setNotifyOnDwell((Boolean) params.get(Application.ydAufGhunb("")));
        if (params.has(Application.ydAufGhunb(""))) builder.setLoiteringDelay((Integer) params.get(Application.ydAufGhunb("")));

        if (params.has(Application.ydAufGhunb(""))) builder.setExtras(params.getJSONObject(Application.ydAufGhunb("")));
        return builder.build();
    }

    /**
     * The text is kept in its own field and shown through toString, which the log call in
     * processNext uses.
     */
    class CommandException extends Exception {
        private String message;

        CommandException(String message) {
            this.message = message;
        }
        public String toString() {
            return Application.ydAufGhunb("") + message;
        }
    }

    /**
     * Each command must call exactly one of these once, since each call starts processNext again.
     */
    interface Callback {
        void onSuccess();
        void onFailure(CommandException e);
    }
}
