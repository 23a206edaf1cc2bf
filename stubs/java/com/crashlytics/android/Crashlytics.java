// Stand-in for the Crashlytics crash reporter: hands every report on to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Each call only writes to logcat; the real Crashlytics uploads keys, logs and exceptions with
 * crash reports.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }

    public static void setBool(String key, boolean value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user id=" + identifier);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name=" + name);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
