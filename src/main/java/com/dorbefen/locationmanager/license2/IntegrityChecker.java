/*
 * Decides whether a plugin feature is enabled, and starts plugin classes by reflection. A plugin
 * counts as enabled when a hash computed from a key and the package name matches a value in the
 * app's manifest meta-data, or else when the app is built debuggable. isPluginEnabled reads a
 * plugin id from TSConfig, picks a key for it, and passes the key to verifySignature, which gets
 * the expected value through readMetaDataString. onPluginEvent records a plugin for an event and
 * then reruns that check. startPlugins maps each integer in a JSON object to a class name and
 * hands it to startPlugin.
 */
package com.dorbefen.locationmanager.license2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrityChecker {

    /**
     * Created lazily; createInstance checks it again under the class lock before constructing.
     */
    private static IntegrityChecker instance = null;

    private static final String signatureKey = Application.decryptString("");
    private static final String debugFlagName = Application.decryptString("");
    private static final String tagName = Application.decryptString("");
    public static final int pluginEventId = 1;

    /**
     * Looks up the ids read from the JSON values in startPlugins; only id 1 is registered, so any
     * other id gives null.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<>();

    static {
        pluginClassNames.put(1, Application.decryptString(""));
    }

    /**
     * Once true this stays true, because isPluginEnabled skips every check when it is set; a false
     * result is recomputed on each call.
     */
    private Boolean enabled = false;
    /**
     * Null until isDebuggable first runs; after that its first answer, true or false, is returned
     * without asking the package manager again.
     */
    private Boolean debuggable = null;

    public static IntegrityChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void logError(String signatureKey, String name) {
        TSLog.logger.error(TSLog.error(signatureKey + Application.decryptString("") + name));
    }

    // Compares a hash built from the key and the package name with the value stored in the manifest meta-data.
    private boolean verifySignature(Context context, String signatureKey) {
        String packageName = context.getPackageName();

        // No meta-data bundle, no entry under this key, or an unknown package all fail the check
        // before any hashing.
        String hash = readMetaDataString(context, signatureKey);
        if (hash == null) {
            logError(Application.decryptString("") + signatureKey, Application.decryptString("") + signatureKey + Application.decryptString(""));
            return false;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.decryptString(""));
        } catch (Exception e) {
            logError(Application.decryptString("") + signatureKey, packageName);
            return false;
        }

        try {
            String text = signatureKey + Application.decryptString("")
                    + packageName
                    + Application.decryptString("")
                    + Application.decryptString("");

            byte[] digest = md.digest(text.getBytes(Application.decryptString("")));
            // digest.length * 2 is spliced into the format string, for example 64 for a 32-byte
            // digest; the signum 1 makes BigInteger read the bytes as a non-negative number.
            String calculatedHash = String.format(Application.decryptString("") + digest.length * 2 + Application.decryptString(""), new BigInteger(1, digest));

            // Ignores case, so the stored value may be in upper or lower case.
            if (calculatedHash.equalsIgnoreCase(hash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decryptString("")));
        }

        // Reached both on a mismatch and after an encoding or formatting failure, so every failure
        // logs and returns false.
        logError(Application.decryptString("") + signatureKey, packageName);

        return false;
    }

    private static synchronized IntegrityChecker createInstance() {
        if (instance == null) {
            instance = new IntegrityChecker();
        }
        return instance;
    }

    /**
     * Returns null rather than throwing when the package is not found, the app has no meta-data
     * bundle, or the key has no string value.
     */
    private String readMetaDataString(Context context, String name) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }

            String output = metaData.getString(name);
            if (output == null) {
                return null;
            }

            return output;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean isDebuggable(Context context) {
        if (debuggable != null) return debuggable;

        String packageName = context.getPackageName();
        boolean result;

        try {
            try {
                Field debuggableField  = ApplicationInfo.class.getDeclaredField(Application.decryptString(""));
                // The reflected field's int value is used as a bit mask on the app's flags; any
                // set bit counts as debuggable.
                int flag = context.getPackageManager().getApplicationInfo(packageName, 0).flags & debuggableField.getInt(debuggableField);

                result = (0 != flag);

            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                result = false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                result = false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package also counts as not debuggable, and that answer is cached below
            // like any other.
            result = false;
        }

        debuggable = result;
        return result;
    }

    private void startPlugin(Context context, String className) {
        String tag = Application.decryptString("");

        try {
            Class<?> pluginClass = Class.forName(className);
            Class<?>[] args = new Class[] { Context.class };

            Method getInstanceMethod = pluginClass.getMethod(Application.decryptString(""), args);
            Method startMethod = pluginClass.getMethod(Application.decryptString(""));

            // The factory takes a Context, and the class object is passed as its receiver, which
            // reflection ignores for a static method. Its return value is the receiver of the
            // no-argument call. Every failure is only logged.
            Object plugin = getInstanceMethod.invoke(pluginClass, context);
            startMethod.invoke(plugin);
        } catch (ClassNotFoundException e) {
            Log.e(tag, e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(tag, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(tag, e.toString());
        } catch (InvocationTargetException e) {
            Log.e(tag, e.toString());
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }

    }

    /**
     * Only event id 1 is handled; any other id does nothing. The result of isPluginEnabled is
     * discarded; the call is made for its effect on the enabled field.
     */
    public void onPluginEvent(Context context, int pluginEventId) {
        switch (pluginEventId) {
            case 1:
                TSConfig.getInstance(context).setPluginForEvent(pluginEventId, Application.decryptString(""));
                isPluginEnabled(context);
                break;
        }
    }

    /**
     * Keys are ignored and each value must be an int; a non-int value is logged, and the loop goes
     * on to the next key. An unregistered id passes a null class name, which makes Class.forName
     * throw, and startPlugin's catch-all logs it.
     */
    public void startPlugins(Context context, JSONObject data) {
        Iterator<String> iterator = data.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Integer pluginId = data.getInt(key);
                String className = pluginClassNames.get(pluginId);
                startPlugin(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginEnabled(Context context) {
        if (!enabled) {
            TSConfig config = TSConfig.getInstance(context);
            int pluginId = config.getPluginForEvent(Application.decryptString(""));
            // A plugin id of zero or less skips hashing and goes straight to the debuggable
            // fallback.
            if (pluginId > 0) {
                String alertSignatureKey = null;
                switch (pluginId) {
                    case 1:
                        alertSignatureKey = Application.decryptString("");
                        break;
                }
                // Only plugin id 1 has a key; any other positive id leaves it null and also falls
                // back.
                if (alertSignatureKey != null) {
                    enabled = verifySignature(context, alertSignatureKey);
                }
            }

            if (!enabled) {
                // A debuggable build counts as enabled even without a matching meta-data hash.
                enabled = isDebuggable(context);
            }
        }
        return enabled;
    }
}
