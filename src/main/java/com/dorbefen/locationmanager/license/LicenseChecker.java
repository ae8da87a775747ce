/*
 * Decides whether the host app holds a valid license key. isLicensed runs checkLicenseKey once,
 * which reads a key from the app's manifest meta-data and compares it against a digest built from
 * the detected variant and the package name. If the full package name does not match, a second
 * digest is tried with a known trailing suffix removed. The static fields checked, licensed and
 * hasLicenseKey cache the outcome between calls. Failures are logged and shown on the main thread,
 * and a debuggable app is always reported as licensed.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LogMessageTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    // Package-name suffixes that may be stripped before matching the license
    private final static List<String> knownSuffixes = Arrays.asList(
            Application.ydAufGhunb(""),
            Application.ydAufGhunb(""),
            Application.ydAufGhunb(""),
            Application.ydAufGhunb(""), Application.ydAufGhunb(""), Application.ydAufGhunb(""),
            Application.ydAufGhunb("")
    );
    /**
     * Set at the start of checkLicenseKey, and reset to false after a failure in a non-debuggable
     * app so the next isLicensed call checks again.
     */
    private static boolean checked = false;
    /**
     * Set only by readLicenseKey, once a key string is found in the meta-data.
     */
    private static boolean hasLicenseKey = false;
    private static boolean licensed = false;

    private static Handler mainHandler;

    /**
     * Created on first use and bound to the main looper, so posted tasks run on the UI thread.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Joins the list items, separated by the delimiter.
     */
    private static String join(List<String> list, String delimiter) {
        // An empty list gives an empty string, and a one-item list gives that item with no
        // delimiter.
        StringBuilder output = new StringBuilder();
        boolean first = true;
        for (String str : list) {
            if (first) {
                first = false;
            } else {
                output.append(delimiter);
            }
            output.append(str);
        }
        return output.toString();
    }

    /**
     * Runs the check only for its side effects, such as error output, and discards the result.
     */
    public static void validate(Context ctx) {
        isLicensed(ctx);
    }

    /**
     * Builds a boxed message from TSLog helpers, adding an extra row only for debuggable apps. It
     * writes the message to logcat and also posts a LogMessageTask to the main thread.
     */
    private static void showError(Context ctx, String title, String msg) {
        StringBuffer sb = new StringBuffer();
        String packageName = ctx.getPackageName();
        sb.append(TSLog.header(title + Application.ydAufGhunb("") + packageName));
        sb.append(TSLog.boxRow(msg));
        if (isDebuggable(ctx)) {
            sb.append(TSLog.boxRow(Application.ydAufGhunb("")));
        }
        sb.append(Application.ydAufGhunb(""));

        Log.e(Application.ydAufGhunb(""), sb.toString());

        // Posting through the main handler lets showError be called from any thread.
        getMainHandler().post(new LogMessageTask(ctx, title, msg));
    }

    private static boolean hasOtherRuntime() {
        return isClassPresent(Application.ydAufGhunb("")) ||
                isClassPresent(Application.ydAufGhunb(""));
    }

    private static boolean hasFourthRuntime() {
        return isClassPresent(Application.ydAufGhunb(""));
    }

    private static boolean hasThirdRuntime() {
        return isClassPresent(Application.ydAufGhunb("")) ||
                isClassPresent(Application.ydAufGhunb(""));
    }

    private static boolean hasAlternateRuntime() {
        return isClassPresent(Application.ydAufGhunb("")) ||
                isClassPresent(Application.ydAufGhunb(""));
    }

    /**
     * Class.forName also initializes the class when it is found. Only ClassNotFoundException is
     * turned into false; other errors thrown while loading propagate to the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * Two meta-data keys are tried in order, and the first one present wins. A key whose value is
     * not a string makes getString return null, and that is treated the same as a missing key.
     */
    private static String readLicenseKey(Context ctx) {
        String licenseKey = null;

        try {
            PackageManager packageManager = ctx.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = appInfo.metaData;
            if (bundle == null) {
                return null;
            }

            if (bundle.containsKey(Application.ydAufGhunb(""))) {
                licenseKey = bundle.getString(Application.ydAufGhunb(""));
            } else if (bundle.containsKey(Application.ydAufGhunb(""))) {
                licenseKey = bundle.getString(Application.ydAufGhunb(""));
            }

            if (licenseKey == null) {
                return null;
            }
            hasLicenseKey = true;
            return licenseKey;
        } catch (PackageManager.NameNotFoundException name) {
            // The error is shown here, and the method then falls through to return null.
            showError(ctx, Application.ydAufGhunb(""), name.getMessage());
        }

        return null;
    }

    /**
     * Scans for variant-specific runtime classes
     *
     * @return variant type
     */
    public static String getVariant() {
        // The checks run in order and the first match decides the result, so an app holding
        // classes for several runtimes gets the earliest one's variant.
        return Application.ydAufGhunb((hasAlternateRuntime())  ? ""
                :   (hasOtherRuntime())         ? ""
                :   (hasThirdRuntime())         ? ""
                :   (hasFourthRuntime())        ? ""
                :   "");
    }

    // Resolves a digest class and its factory by reflection and hashes the input bytes
    private static byte[] encode(String input) {
        // A static factory taking a String is looked up and invoked to get an instance, and that
        // instance's byte-array method is then invoked on the input bytes. Every failure is logged
        // and returns null, which callers treat as a mismatch.
        try {
            Class encoderClass = Class.forName(Application.ydAufGhunb(""));
            Method instanceMethod = encoderClass.getMethod(Application.ydAufGhunb(""), String.class);
            Method encoderMethod = encoderClass.getMethod(Application.ydAufGhunb(""), byte[].class);
            return (byte[]) encoderMethod.invoke(instanceMethod.invoke(encoderClass, Application.ydAufGhunb("")),
                    new Object[]{input.getBytes(Application.ydAufGhunb(""))});
        } catch (ClassNotFoundException e) {
            Log.e(Application.ydAufGhunb(""), Application.ydAufGhunb("") + e.getMessage());
            return null;
        } catch (NoSuchMethodException e) {
            Log.e(Application.ydAufGhunb(""), Application.ydAufGhunb("") + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(Application.ydAufGhunb(""), Application.ydAufGhunb("") + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(Application.ydAufGhunb(""), Application.ydAufGhunb("") + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(Application.ydAufGhunb(""), Application.ydAufGhunb("") + e.getMessage());
            return null;
        }
    }

    private static boolean verifyDigest(String packageName, String variant, String license) {
        // The digest input is the variant, then a fixed string, then the package name, then two
        // more fixed strings, so the key depends on both the variant and the package name.
        String input = variant + Application.ydAufGhunb("") + packageName + Application.ydAufGhunb("")
                + Application.ydAufGhunb("");
        byte[] output = encode(input);
        if ((output == null)) { return false; }
        // BigInteger with signum 1 reads the digest as a non-negative number. The format width
        // comes from the byte count: a 32-byte digest gives a width of 64. The result is compared
        // with the key ignoring case.
        String inputDigest = String.format(Application.ydAufGhunb("") + (output.length * 2) + Application.ydAufGhunb(""), new BigInteger(1, output));
        return inputDigest.equalsIgnoreCase(license);
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        boolean debuggable = false;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
            Field debugField = null;
            try {
                // The flag mask is read by name from a static field of ApplicationInfo, so the
                // receiver passed to getInt is ignored.
                debugField = ApplicationInfo.class.getDeclaredField(Application.ydAufGhunb(""));
                debugField.getInt(debugField);
                int appFlags = appinfo.flags;
                int debugFlag = debugField.getInt(debugField);
                // The app is debuggable when its flags share any bit with that mask. If the lookup
                // fails, the method returns false.
                debuggable = (0 != (appFlags & debugFlag));
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }

        } catch (PackageManager.NameNotFoundException e) {
            /* debuggable variable will remain false */
        }

        return debuggable;
    }

    // Primary API method -- returns false if app is not properly licensed.
    public static boolean isLicensed(Context ctx) {
        // Only the first call, or a call after a reset, does the work; later calls reuse the
        // cached result.
        if (!checked) {
            licensed = checkLicenseKey(ctx);
        }
        // A debuggable app passes even without a key, while other apps need all three cached flags
        // to be true.
        return isDebuggable(ctx) || (checked && licensed && hasLicenseKey);
    }

    private static boolean checkLicenseKey(Context ctx) {
        String variant = getVariant();
        String input = ctx.getPackageName();
        String licenseKey = readLicenseKey(ctx);
        boolean debuggable = isDebuggable(ctx);
        // The call is marked as checked before any matching, so a success stays cached and only
        // the failure paths below reset it.
        markChecked();

        if (licenseKey == null) {
            showError(ctx, Application.ydAufGhunb(""), Application.ydAufGhunb(""));
            if (!debuggable) {
                checked = false;
            }
            return false;
        }

        try {
            // Attempt full-name match
            if (verifyDigest(input, variant, licenseKey)) {
                return true;
            }

            // Attempt match without suffix
            String[] parts = input.split(Application.ydAufGhunb(""));
            String suffix = parts[parts.length-1];
            if (knownSuffixes.contains(suffix)) {
                parts = Arrays.copyOf(parts, parts.length - 1);
                if (verifyDigest(join(Arrays.asList(parts), Application.ydAufGhunb("")), variant, licenseKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Exceptions from the match attempts are logged and then handled like a mismatch.
            Log.e(Application.ydAufGhunb(""), TSLog.error(Application.ydAufGhunb("") + e.getMessage()));
        }
        // The error message includes the rejected key text.
        showError(ctx, Application.ydAufGhunb(""), Application.ydAufGhunb("") + licenseKey);

        // If we're not a debug build, we'll recheck again --- allows user's remedy.
        if (!debuggable) {
            checked = false;
        }
        return false;
    }

}
