/*
 * Keeps the location manager's configuration as static fields that are backed by SharedPreferences
 * and driven by the settingEntries list of TaskMessage descriptors. loadFromJson walks that list
 * for an incoming config JSON. readFromConfig coerces and clamps each key, applyConverter
 * optionally maps it through a named static method, setFieldValue writes the same-named field by
 * reflection, and putValue stages the raw value for preferences. applyDefaults and toJson walk the
 * same list to reset entries or to snapshot what is stored. A licensing path checks a manifest key
 * against a digest built from the package name, reports a mismatch through the log and an EventBus
 * event, and can fall back to defaults. prefs must be assigned before any method that reads or
 * writes preferences.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unchecked", "ConstantConditions", "UnnecessaryLocalVariable"})
public class Settings {
    // Plain constants, several of which share a value: UNSET, SENTINEL and NO_LIMIT are all -1,
    // and POLL_INTERVAL_MS equals ONE_SECOND_MS. DEFAULT_LOG_LEVEL and DEFAULT_MAX_HISTORY seed
    // the logLevel and maxHistory fields below.
    public static final boolean FLAG_ALT = false;
    public static final int SINGLE = 1;
    public static final int SENTINEL = -1;
    public static final boolean FLAG_ON = true;
    public static final boolean FLAG_OFF = false;
    public static final int UNSET = -1;
    public static final boolean DISABLED = false;
    public static final boolean ENABLED_DEFAULT = true;
    public static final boolean NOT_SET = false;
    public static final boolean INACTIVE = false;
    public static final int NO_LIMIT = -1;
    public static final boolean OFF = false;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int DEFAULT_MAX_HISTORY = 3;
    public static final int DEFAULT_INT = 0;
    public static final long POLL_INTERVAL_MS = 1000L;
    public static final long TEN_SECONDS_MS = 10000L;
    public static final long ONE_SECOND_MS = 1000L;
    public static final boolean DEFAULT_TRUE = true;
    public static final boolean DEFAULT_FALSE = false;
    public static final long ZERO_LONG = 0L;
    public static final int TWENTY_FIVE_INT = 25;
    public static final long SHORT_DELAY = 5L;
    public static final float FULL_SCALE = 100.0F;
    public static final long LONG_DELAY = 10000L;
    public static final int SEVENTY_FIVE_INT = 75;
    public static final boolean DEFAULT_FLAG = false;
    public static final int INT_ZERO = 0;

    // These are resolved once through Application.decode when the class loads. EMPTY,
    // EMPTY_STRING, BLANK, NO_TEXT, EMPTY_TEXT and BLANK_TEXT are plain empty literals.
    public static final String CONFIG_KEY = Application.decode("");
    public static final String STATE_KEY = Application.decode("");
    public static final String EVENT_KEY = Application.decode("");
    public static final String EMPTY = "";
    public static final String PROVIDER_KEY = Application.decode("");
    public static final String MODE_KEY = Application.decode("");
    public static final String EMPTY_STRING = "";
    public static final String BLANK = "";
    public static final String ACTION_KEY = Application.decode("");
    public static final String NO_TEXT = "";
    public static final String LABEL_KEY = Application.decode("");
    private static final String INTERNAL_KEY = Application.decode("");
    public static final String DEFAULT_MODE = Application.decode("");
    public static final String EMPTY_TEXT = "";
    public static final String BLANK_TEXT = "";

    // These are boxed as Float, Integer or Boolean so they can serve as a TaskMessage
    // defaultValue. readValue casts the default to the wrapper type of its entry, so a default of
    // another wrapper would throw ClassCastException there.
    public static final Float HUNDRED_FLOAT = 100.0F;
    public static final Float TEN_FLOAT_PCT = 10.0F;
    public static final Integer SIXTY_INT = 60;
    public static final Float ONE_FLOAT = 1.0F;
    public static final Integer TWENTY_FIVE_INTEGER = 25;
    public static final Boolean FALSE_VALUE = false;
    public static final Integer ZERO_INTEGER = 0;
    public static final Integer ONE_MINUTE_MS = 60000;
    public static final Integer DEFAULT_COUNT = 0;
    public static final String NULL_STRING = null;

    // Descriptor registry that loadFromJson, applyDefaults and toJson read in list order. Each
    // TaskMessage supplies the key name, type, default, optional converter method name, optional
    // minimum, and the persistent and useTask flags those loops consult.
    public static ArrayList<TaskMessage> settingEntries = new ArrayList<>();
    // Holds the keys that the latest loadFromJson found in its config. It is cleared at the start
    // of each load, so isRecorded answers only for the most recent config.
    public static ArrayList<String> declaredKeys = new ArrayList<>();

    // loaded turns true at the end of loadFromJson and initialized once verifySignature obtains a
    // digest. licenseFound turns true when the manifest holds a key, and applyationFlagSet keeps
    // the last hasApplicationFlag result for reportFailure.
    private static boolean stopped = false;
    private static boolean initialized = false;
    private static boolean verified = false;
    private static boolean verifyRequired = false;
    private static boolean licenseFound = false;
    private static boolean applicationFlagSet = false;
    private static boolean loaded = false;

    // Every persisted read or write calls this directly, so it must be assigned before readValue,
    // applyDefaults, loadFromJson, toJson or any persisting setter runs.
    private static SharedPreferences prefs;

    // These are the targets of setFieldValue, which finds a field by the exact TaskMessage name,
    // so renaming one here without its entry makes that write log an error. Many start as null, so
    // the unboxing getters below throw NullPointerException until a load or applyDefaults has set
    // them.
    public static Boolean started;
    public static Boolean verbose;
    public static String locationProvider;
    public static Boolean foreground;
    public static Float distanceFilter;
    public static Float maxSpeed;
    public static Integer priority;
    public static Float heading;
    public static Long intervalMillis;
    public static Long fastestIntervalMillis;
    public static Integer desiredAccuracy;
    public static Long minTime;
    public static Boolean dynamic;
    public static Float scaleFactor;
    public static Boolean moved;
    public static Long lastUpdate;
    public static Integer threshold;
    public static ArrayList<Integer> activityTypes;
    public static Boolean persistent;
    public static Integer geofenceProximityRadius;
    public static Long lastLocationTime;
    public static Boolean keepAwake;
    public static Boolean hasAccuracy;
    public static Integer batchSize;
    public static Integer maxRecords;
    public static String stateName;
    public static String apiKey;
    public static Boolean enabled;
    public static Integer maxDaysToPersist;
    public static Boolean motionDetection;
    public static Integer stopTimeout;
    public static JSONObject defaults;
    public static JSONObject overrides;
    public static JSONObject remoteConfig;
    public static String appName;
    public static String hostUrl;
    public static String serverUrl;
    public static String activityMode;
    public static Integer disableStopDetection;
    public static Long lastSyncTime;
    public static Boolean autoSync;
    public static Boolean stopOnTerminate;
    public static Boolean cached;
    public static Integer heartbeatInterval;
    public static Boolean wifiOnly;
    public static Boolean debugMode;
    public static Boolean headless;
    public static Boolean fastestMode;
    public static Boolean active;
    public static Boolean legacy;
    public static Integer syncPeriod;
    public static Boolean useForeground;
    public static Integer maxAge;
    public static String locale;
    public static String token;
    public static String hostname;
    public static String defaultTag;
    public static String customTag;
    public static String deviceId;
    public static JSONArray geofences;
    public static String appId;
    public static Boolean debug;
    public static String notificationTitle;
    public static Integer stopDetectionDelay;
    // These are the only settings with initial values, so loadFromJson can unbox logLevel and
    // maxHistory even when the config carries neither key.
    public static Boolean startOnBoot = false;
    public static Integer logLevel = DEFAULT_LOG_LEVEL;
    public static Integer maxHistory = DEFAULT_MAX_HISTORY;

    private static String getAppName() {
        return appName;
    }

    private static String getHostUrl() {
        // An empty string becomes null, so callers have a single absent case to test.
        return !hostUrl.isEmpty() ? hostUrl : null;
    }

    private static String getServerUrl() {
        // Follows the same empty-to-null rule as getHostUrl.
        return !serverUrl.isEmpty() ? serverUrl : null;
    }

    private static boolean isStopped() {
        return stopped;
    }

    private static boolean isEnabled() {
        // setStopped(true) makes this false without touching enabled or anything stored in
        // preferences.
        return enabled && !stopped;
    }

    private static Integer getMaxDaysToPersist() {
        return maxDaysToPersist;
    }

    private static boolean isMotionDetection() {
        return motionDetection;
    }

    private static int getStopTimeout() {
        return stopTimeout;
    }

    private static String getActivityMode() {
        // A value other than the two accepted modes (matched case-insensitively) is logged and
        // replaced by a fixed fallback in the static field only. The next call then returns the
        // fallback silently, while preferences keep the original value.
        if (!activityMode.equalsIgnoreCase(Application.decode(""))
                && !activityMode.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + activityMode));
            activityMode = Application.decode("");
        }
        return activityMode;
    }

    private static Integer getDisableStopDetection() {
        return disableStopDetection;
    }

    private static int getBatchSize() {
        return batchSize;
    }

    private static boolean isVerbose() {
        return verbose;
    }

    private static boolean isForegroundServiceUsed() {
        // Always forced on from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The override is written only to the static field and not to preferences, so toJson
            // still reports the stored value.
            useForeground = true;
        }
        return useForeground;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static long getMinTime() {
        return minTime;
    }

    private static long getIntervalMillis() {
        return intervalMillis;
    }

    private static long getFastestIntervalMillis() {
        return fastestIntervalMillis;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getGeofenceProximityRadius() {
        return geofenceProximityRadius;
    }

    private static boolean isCached() {
        return cached;
    }

    private static boolean isWifiOnly() {
        return wifiOnly;
    }

    private static boolean isDebugMode() {
        return debugMode;
    }

    private static boolean isHeadless() {
        return headless;
    }

    private static boolean isFastestMode() {
        return fastestMode;
    }

    private static boolean isActive() {
        return active;
    }

    // Scales the base value by the input rounded to the nearest multiple of 5, unless scaling is disabled.
    private static float scaleDistance(float distanceKm) {
        // Scaling runs only when the input is positive and dynamic is false. Zero, negative input
        // or dynamic mode all return maxSpeed unchanged.
        if (!(distanceKm <= 0.0F) && !isDynamic()) {
            // The trailing * 5.0 / 5.0 cancels out, so scale is the count of 5-unit steps. For
            // example, 12 gives floor(2.4 + 0.5) = 2, and with maxSpeed 10 and scaleFactor 0.5 the
            // result is 10 + 10 * 0.5 * 2 = 20. An input of 2 gives floor(0.9) = 0 and returns 10.
            float scale = (float) (Math.floor(distanceKm / 5.0 + 0.5) * 5.0 / 5.0);
            if (scale < 0.0F) scale = 0.0F;

            return maxSpeed + maxSpeed * scaleFactor * scale;
        }
        return maxSpeed;
    }

    private static Boolean isRecorded(String param) {
        // Membership is an exact, case-sensitive name match against the keys of the last loaded
        // config.
        return declaredKeys.contains(param);
    }

    // Reads one entry from preferences with the typed getter and uses the entry default as
    // fallback. A stored value of another type throws ClassCastException, which the catch below
    // turns into the default. Stored JSON text that fails to parse yields an empty JSONObject or
    // JSONArray, and an unknown type yields null.
    private static Object readValue(TaskMessage message) {
        Object value;
        try {
            value = null;
            switch (message.type) {
                case TaskMessage.TYPE_STRING: {
                    // Calling toString lets a non-String default, such as a number, still work as
                    // a string fallback. A null default stays null.
                    String defaultValue = null;
                    if (message.defaultValue != null) {
                        defaultValue = message.defaultValue.toString();
                    }
                    return prefs.getString(message.name, defaultValue);
                }
                case TaskMessage.TYPE_INT:
                    // The default is cast to the exact wrapper. A default of the wrong wrapper
                    // type throws ClassCastException here, and the catch then returns that same
                    // default unchanged.
                    return prefs.getInt(message.name, (Integer) message.defaultValue);

                case TaskMessage.TYPE_FLOAT:
                    return prefs.getFloat(message.name, (Float) message.defaultValue);

                case TaskMessage.TYPE_BOOLEAN:
                    return prefs.getBoolean(message.name, (Boolean) message.defaultValue);

                case TaskMessage.TYPE_LONG:
                    return prefs.getLong(message.name, (Long) message.defaultValue);

                case TaskMessage.TYPE_JSON_OBJECT:
                    try {
                        // The stored text is parsed on each call, so every caller gets a new
                        // object. A missing key parses the string form of the default instead.
                        return new JSONObject(prefs.getString(message.name, message.defaultValue.toString()));
                    } catch (JSONException e1) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + message.name));
                        e1.printStackTrace();
                        value = new JSONObject();
                    }
                    // This uses break rather than return so that the empty fallback reaches the
                    // final return.
                    break;

                case TaskMessage.TYPE_JSON_ARRAY:
                    try {
                        return new JSONArray(prefs.getString(message.name, message.defaultValue.toString()));
                    } catch (JSONException e1) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + message.name));
                        e1.printStackTrace();
                        value = new JSONArray();
                    }
                    break;

                default:
                    return value;
            }
        } catch (ClassCastException e1) {
            // Reached when the stored type differs from the declared type, for example when an int
            // was saved under a key now declared TYPE_FLOAT.
            TSLog.logger.warn(TSLog.warn(Application.decode("") + message.name + Application.decode("")));

            value = message.defaultValue;
        }
        return value;
    }

    // The converter is a static Settings method named by message.converter, taking one boxed
    // parameter: String, Integer, Float or Long by entry type. A TYPE_INT entry naming toErrorCode
    // would turn 100 into PRIORITY_LOW_POWER. BOOLEAN and JSON entries with a converter get the
    // default back, since no method is looked up for them. A missing or throwing method is logged
    // and also yields the default.
    private static Object applyConverter(Object value, TaskMessage message) {
        // A null raw value is swapped for the default before conversion, so a converter receives
        // the default rather than null.
        if (value == null) value = message.defaultValue;
        if (message.converter == null) return value;

        try {
            Method m;

            switch (message.type) {
                case TaskMessage.TYPE_STRING:
                    m = Settings.class.getDeclaredMethod(message.converter, String.class);
                    break;

                case TaskMessage.TYPE_INT:
                    m = Settings.class.getDeclaredMethod(message.converter, Integer.class);
                    break;

                case TaskMessage.TYPE_FLOAT:
                    m = Settings.class.getDeclaredMethod(message.converter, Float.class);
                    break;

                case TaskMessage.TYPE_LONG:
                    m = Settings.class.getDeclaredMethod(message.converter, Long.class);
                    break;

                default:
                    m = null;
                    break;
            }
            // The receiver argument is ignored for a static method. A null m means the type has no
            // converter signature, so the default is returned.
            return (m != null) ? m.invoke(Settings.class, value) : message.defaultValue;
        } catch (NoSuchMethodException e1) {
            TSLog.logger.error(TSLog.error(e1.getMessage()));
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            TSLog.logger.error(TSLog.error(e1.getMessage()));
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            TSLog.logger.error(TSLog.error(e1.getMessage()));
            e1.printStackTrace();
        }
        return message.defaultValue;
    }

    // Reads one key from the incoming config, coerces it to the entry type and enforces
    // message.min. get throws JSONException for an absent key, which is why loadFromJson checks
    // has first. STRING and JSON entries keep whatever object the JSON holds.
    private static Object readFromConfig(JSONObject configJson, TaskMessage message) throws JSONException {
        Object value = configJson.get(message.name);
        // Ignore attempt to set a null value
        if (value.equals(null)) {
            return message.defaultValue;
        }
        try {
            switch (message.type) {
                case TaskMessage.TYPE_INT:
                    // org.json getters coerce numeric strings, so "30" is accepted as 30. A value
                    // that cannot be coerced throws JSONException, which returns the default.
                    value = configJson.getInt(message.name);
                    break;

                case TaskMessage.TYPE_FLOAT:
                    // The double is narrowed to float, so for example 0.1 becomes the nearest
                    // float, about 0.10000000149.
                    value = (float) configJson.getDouble(message.name);
                    break;

                case TaskMessage.TYPE_BOOLEAN:
                    value = configJson.getBoolean(message.name);
                    break;

                case TaskMessage.TYPE_LONG:
                    value = configJson.getLong(message.name);
                    break;

                default:
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + message.name
                    + Application.decode("") + value + Application.decode("")
                    + message.defaultValue + Application.decode("")));
            return message.defaultValue;
        }
        // Enforce min value if present.
        if (message.min == null) return value;

        // Only INT, FLOAT and LONG values are compared, and the casts require min to share the
        // entry's wrapper type. For an INT entry with min 0, an incoming -5 is logged and becomes
        // 0, while an incoming 3 is kept.
        Object minBound = null;

        switch (message.type) {
            case TaskMessage.TYPE_INT:
                if ((Integer) value < (Integer) message.min) {
                    minBound = message.min;
                }
                break;

            case TaskMessage.TYPE_FLOAT:
                if ((Float) value < (Float) message.min) {
                    minBound = message.min;
                }
                break;

            case TaskMessage.TYPE_LONG:
                if ((Long) value < (Long) message.min) {
                    minBound = message.min;
                }
                break;

            default:
                break;
        }
        if (minBound != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + message.name
                    + Application.decode("") + value + Application.decode("") + minBound));

            value = minBound;
        }
        return value;
    }

    private static void setLastSyncTime(long value) {
        lastSyncTime = value;
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background. The other persisting setters follow the same field-then-apply pattern.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), lastSyncTime);
        editor.apply();
    }

    public static void init(Context context) {
        // Delegates entirely to LicenseChecker and neither loads nor resets any setting here.
        LicenseChecker.validate(context);
    }

    private static void setVerbose(Boolean v) {
        SharedPreferences.Editor editor = prefs.edit();
        verbose = v;
        editor.putBoolean(Application.decode(""), v);
        editor.apply();
    }

    private static void setDistanceFilter(Float filter) {
        distanceFilter = filter;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), distanceFilter);
        editor.apply();
    }

    private static void setGeofenceProximityRadius(Integer r) {
        // Kept in memory only, unlike setDistanceFilter, so the next load or applyDefaults can
        // replace it.
        geofenceProximityRadius = r;
    }

    // Stages the raw, unconverted value in the caller's editor without committing, and callers
    // apply once after their loop. JSON types are stored as their string form, which readValue
    // parses back. An unknown type writes nothing.
    private static void putValue(Object value, TaskMessage message, SharedPreferences.Editor e) {
        switch (message.type) {
            case TaskMessage.TYPE_STRING:
                // Android treats putString with a null value as removing the key.
                e.putString(message.name, value != null ? value.toString() : null);
                break;

            case TaskMessage.TYPE_INT:
                e.putInt(message.name, (Integer) value);
                break;

            case TaskMessage.TYPE_FLOAT:
                e.putFloat(message.name, (Float) value);
                break;

            case TaskMessage.TYPE_BOOLEAN:
                e.putBoolean(message.name, (Boolean) value);
                break;

            case TaskMessage.TYPE_LONG:
                e.putLong(message.name, (Long) value);
                break;

            case TaskMessage.TYPE_JSON_OBJECT:
            case TaskMessage.TYPE_JSON_ARRAY:
                e.putString(message.name, value.toString());
                break;

            default:
                break;
        }
    }

    // Logs a boxed message through Log.i and posts a SettingsFailureEvent with the same title and
    // text on the default EventBus. When the flag tested by hasApplicationFlag was found set, both
    // strings are replaced by fixed ones before either output.
    private static void reportFailure(String title, String text) {
        if (applicationFlagSet) {
            title = Application.decode("");
            text = Application.decode("");
        }
        StringBuffer builder = new StringBuffer().append(TSLog.header(title))
                .append(TSLog.boxRow(text));
        Log.i(Application.decode(""), builder.toString());

        EventBus.getDefault().post(new SettingsFailureEvent(title, text));
    }

    // Handles each descriptor that the config names and that is not marked useTask: records the
    // key, coerces and clamps the value, sets the field to the converted value, and stages the raw
    // value. Keys absent from the config keep their current field and stored values. A
    // JSONException on one key is printed and the loop continues, but that key stays in
    // declaredKeys because it was added first.
    private static void loadFromJson(JSONObject configJson) {
        declaredKeys.clear();

        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < Settings.settingEntries.size(); i++) {
            TaskMessage message = Settings.settingEntries.get(i);

            if (message.useTask || !configJson.has(message.name)) continue;

            try {
                declaredKeys.add(message.name);
                Object value = readFromConfig(configJson, message);
                // The field receives the converted value while preferences receive the raw one, so
                // a field can hold a different type than what is stored.
                Settings.setFieldValue(applyConverter(value, message), message);
                putValue(value, message, editor);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // This runs after the loop so TSLog picks up any logLevel or maxHistory the config just
        // set.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        // A single apply commits all staged keys together.
        editor.apply();

        // loaded is set even when individual keys failed.
        loaded = true;
    }

    private static void setStarted(boolean value) {
        started = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    public static boolean isLoaded() {
        // Nothing in these methods resets this once a load has finished.
        return loaded;
    }

    private static boolean isLegacy() {
        return legacy;
    }

    private static Integer getSyncPeriod() {
        return syncPeriod;
    }

    private static Integer getThreshold() {
        return threshold;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static long getLastUpdate() {
        return lastUpdate;
    }

    private static boolean isPersistent() {
        return persistent;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    private static String getLocale() {
        return locale;
    }

    private static String getToken() {
        return token;
    }

    private static String getHostname() {
        return hostname;
    }

    private static String getDefaultTag() {
        return defaultTag;
    }

    private static String getTag() {
        // An empty customTag falls back to defaultTag.
        return !customTag.isEmpty() ? customTag : defaultTag;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static boolean isRecordLimited() {
        // Both conditions must hold: a false hasAccuracy or a maxRecords of 0 each mean no limit
        // applies.
        return hasAccuracy && maxRecords.intValue() != 0;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static boolean isDebug() {
        return debug;
    }

    private static String getAppId() {
        return appId;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static Integer getStopDetectionDelay() {
        return stopDetectionDelay;
    }

    private static void markInitialized() {
        initialized = true;
    }

    // Maps an accuracy setting value to a request priority code.
    private static Integer toErrorCode(Integer accuracy) {
        int value = accuracy;
        // As traced: 10 skips straight to balanced, 100 gives low power, 1000 and 3000 give
        // passive, and -2, -1 and 0 give high accuracy. Any other value, such as 50, also ends at
        // balanced.
        if (value != 10) {
            if (value == 100) {
                return Priority.PRIORITY_LOW_POWER;
            }
            if (value == 1000 || value == 3000) {
                return Priority.PRIORITY_PASSIVE;
            }
            switch (value) {
                case -2:
                case -1:
                case 0:
                    return Priority.PRIORITY_HIGH_ACCURACY;

                default:
                    break;
            }
        }
        return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    private static void doNothing() {

    }

    private static void setMaxSpeed(float value) {
        maxSpeed = value;
    }

    // Writes a static field through reflection, which is why the receiver is null, and the field
    // name must equal message.name exactly. A value of an incompatible type makes set throw
    // IllegalArgumentException, which these catches do not handle.
    private static void setFieldValue(Object value, TaskMessage message) {
        try {
            Field field = Settings.class.getDeclaredField(message.name);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + message.name));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + message.name));
            e.printStackTrace();
        }
    }

    private static void setLocationProvider(String value) {
        locationProvider = value;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(Application.decode(""), locationProvider);
        prefsEditor.apply();
    }

    private static void setForeground(boolean value) {
        foreground = value;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(Application.decode(""), value);
        prefsEditor.apply();
    }

    public static boolean isSupported(Context context) {
        // Delegates to LicenseChecker and changes no local state.
        return LicenseChecker.isLicensed(context);
    }

    // Values -2..2 are kept, anything else is returned unchanged as well.
    private static Integer normalizeCode(Integer errorCode) {
        int value;
        // The switch unboxes errorCode, so a null argument throws NullPointerException.
        switch (errorCode) {
            case -2:
                value = -2;
                break;

            case -1:
                value = -1;
                break;

            case 0:
                value = 0;
                break;

            case 1:
                value = 1;
                break;

            case 2:
                value = 2;
                break;

            default:
                return errorCode;
        }
        return value;
    }

    // Resets every entry that is not stored yet, or not persistent, to its default.
    private static void applyDefaults() {
        // A non-persistent entry is reset on every call even when stored. A persistent entry that
        // is already stored is skipped entirely, leaving its field and its stored value as they
        // are.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            TaskMessage message = settingEntries.get(i);
            if (!prefs.contains(message.name) || !message.persistent) {
                // As in loadFromJson, the field receives the converted default while preferences
                // receive the raw default.
                setFieldValue(applyConverter(message.defaultValue, message), message);
                putValue(message.defaultValue, message, editor);
            }
        }
        editor.apply();
    }

    private static void setStateName(String value) {
        stateName = value;
    }

    private static void setStopped(boolean value) {
        stopped = value;
    }

    private static boolean verifyApp(Context ctx) {
        // Has the same side effects as verifySignature, including the flag updates and the failure
        // report.
        return verifySignature(ctx);
    }

    // The decoded pattern is stripped with replaceAll and the rest is split on a decoded
    // separator, both used as regexes. Each token is then matched case-insensitively against five
    // names mapped to DetectedActivity codes. Unmatched tokens are logged and skipped, so the
    // result keeps input order and duplicates but may be shorter than the token list.
    private static ArrayList<Integer> toActivityTypes(String value) {
        ArrayList<Integer> types = new ArrayList<>();
        for (String name : Arrays.asList(value.replaceAll(Application.decode(""), "")
                .split(Application.decode("")))) {
            int type;
            if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.IN_VEHICLE;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.ON_BICYCLE;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.ON_FOOT;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.RUNNING;
            } else {
                // The fifth name is checked last, and any other token leaves through continue
                // before add.
                if (!name.equalsIgnoreCase(Application.decode(""))) {
                    TSLog.logger.warn(TSLog.error(Application.decode("") + name));
                    continue;
                }
                type = DetectedActivity.WALKING;
            }
            types.add(type);
        }
        return types;
    }

    private static void logState() {
        // The header, the stored settings indented by two spaces, and a footer go out in one info
        // call. A JSONException only drops the body.
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.decode("")));
        try {
            buffer.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.decode(""));
        TSLog.logger.info(buffer.toString());
    }

    private static void checkLicense(Context context) {
        // When verification is required, verifySignature runs and its boolean is dropped, because
        // its failure path already reports. Otherwise defaults are reapplied when the app lacks
        // the flag and any of initialized, verified or licenseFound is still false.
        if (verifyRequired) {
            verifySignature(context);
        } else if (!hasApplicationFlag(context) && (!initialized || !verified || !licenseFound)) {
            applyDefaults();
        }
    }

    // The snapshot is built from preferences rather than the fields, so only keys already stored
    // appear, holding raw stored values and never converter output.
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingEntries.size(); i++) {
            TaskMessage message = settingEntries.get(i);
            if (prefs.contains(message.name)) {
                Object value = readValue(message);
                // Floats go through their string form so the JSON shows the short decimal. A
                // stored 0.1f would otherwise widen to 0.10000000149011612, while
                // Double.valueOf("0.1") gives 0.1.
                if (message.type == TaskMessage.TYPE_FLOAT) {
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(message.name, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("")
                            + message.name + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    // Compares a digest of the package name with the key stored in the manifest meta-data.
    private static boolean verifySignature(Context ctx) {
        // The flag is recorded first so that reportFailure, called at the end, knows whether to
        // replace its strings.
        applicationFlagSet = hasApplicationFlag(ctx);
        String packageName = ctx.getPackageName();
        String reason;
        String licenseKey = getLicenseKey(ctx);
        // Without a manifest key, both the reason and the reported package name are replaced by
        // fixed strings.
        if (licenseKey == null) {
            reason = Application.decode("");
            packageName = Application.decode("");
        } else {
            // The labeled block lets a missing digest algorithm jump straight to the failure
            // report without setting initialized.
            verify:
            {
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance(Application.decode(""));
                } catch (Exception exception) {
                    break verify;
                }
                // initialized is set as soon as a digest exists, whether or not the comparison
                // below succeeds.
                markInitialized();
                try {
                    String signatureSource = packageName + Application.decode("") + Application.decode("");
                    byte[] digestBytes = digest.digest(signatureSource.getBytes(Application.decode("")));
                    // The digest bytes are read as a non-negative number (signum 1) and formatted
                    // with a width built from twice the byte count. The result is then compared to
                    // the manifest key ignoring case.
                    BigInteger bi = new BigInteger(1, digestBytes);
                    String signature = String.format(Application.decode("") + (digestBytes.length * 2) + Application.decode(""), bi);

                    // Only a match returns true. A mismatch or an exception during hashing falls
                    // through to the failure reason set after the block.
                    if (signature.equalsIgnoreCase(licenseKey)) {
                        return true;
                    }
                } catch (Exception exception) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            reason = Application.decode("");
        }

        // Every false result passes through this single report.
        reportFailure(reason, packageName);
        return false;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    // Returns null when the manifest has no meta-data, no such key, or the package lookup fails.
    // licenseFound is set only on success and is not cleared by a later failure.
    private static String getLicenseKey(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        try {
            ApplicationInfo info = manager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            String key = info.metaData.getString(Application.decode(""));
            if (key == null) {
                return null;
            }
            licenseFound = true;
            return key;
        } catch (PackageManager.NameNotFoundException ignore) {
            return null;
        }
    }

    private static Integer getPriority() {
        return priority;
    }

    // Tests the app's ApplicationInfo flags against a flag constant read by reflection.
    private static boolean hasApplicationFlag(Context context) {
        String packageName = context.getPackageName();
        try {
            Field flagField;
            int flagValue;
            int flags;

            try {
                // getInt ignores its argument for a static field, so flagValue is the constant
                // itself. A missing field or refused access is logged and counts as no flag, and
                // an unknown package also gives false.
                flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                flagValue = flagField.getInt(flagField);
            } catch (NoSuchFieldException x1) {
                TSLog.logger.error(TSLog.error(x1.getMessage()));
                return false;
            } catch (IllegalAccessException x2) {
                TSLog.logger.error(TSLog.error(x2.getMessage()));
                return false;
            }
            // The result is true when any bit of the constant is set in the app's flags.
            return (flags & flagValue) != 0;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return false;
    }

    private static float getHeading() {
        return heading;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static boolean isKeepAwake() {
        return keepAwake;
    }

    private static boolean isStarted() {
        return started;
    }

    private static boolean isForeground() {
        return foreground;
    }

    private static String getLocationProvider() {
        return locationProvider;
    }

    private static boolean isKnownProvider() {
        // Compares, ignoring case, against one fixed provider name.
        return locationProvider.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isDynamic() {
        return dynamic;
    }

    private static float getMaxSpeed() {
        return maxSpeed;
    }

    private static float getScaleFactor() {
        return scaleFactor;
    }

    private static boolean hasMoved() {
        return moved;
    }

    private static String getStateName() {
        return stateName;
    }

    // The shared object is returned directly, so a caller that modifies it changes the setting for
    // every other reader.
    private static JSONObject getDefaults() {
        return defaults;
    }

    private static JSONObject getOverrides() {
        return overrides;
    }

    private static JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    private static String getApiKey() {
        // A null key is replaced by a fixed fallback, while an empty key is returned as it is.
        String key = apiKey;
        return key == null ? Application.decode("") : key;
    }
}
