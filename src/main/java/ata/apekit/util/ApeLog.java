/*
 * Static helpers that send log lines, exceptions and state keys to Crashlytics, echoing them to
 * logcat under the ApeLog tag.
 */
package ata.apekit.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Logging facade: writes to the device log and hands the same record on to Crashlytics.
 */
public class ApeLog {
    public static final String TAG = "ApeLog";

    public static void log(String message) {
        // Logcat output of messages and keys appears only when Metadata.DEBUG is set; Crashlytics
        // receives them in every build.
        if (Metadata.DEBUG)
            Log.d(TAG, message);
        Crashlytics.log(message);
    }

    public static void logException(Throwable throwable) {
        // Exceptions reach logcat as warnings whatever the build.
        Log.w(TAG, throwable);
        Crashlytics.logException(throwable);
    }

    public static void setBool(String key, boolean value) {
        if (Metadata.DEBUG)
            Log.d(TAG, key + " = " + value);
        Crashlytics.setBool(key, value);
    }

    public static void setInt(String key, int value) {
        if (Metadata.DEBUG)
            Log.d(TAG, key + " = " + value);
        Crashlytics.setInt(key, value);
    }
}
