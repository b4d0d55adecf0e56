/*
 * Sends debug messages to logcat, and sends exceptions both to logcat and to Crashlytics when
 * Crashlytics is available.
 */
package com.privolor.keyboard.theme.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
        // Without Firebase set up, getInstance throws IllegalStateException; catching it turns the
        // failure into a warning instead of a crash.
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (IllegalStateException notInitialized) {
            Log.w(TAG, "Crashlytics not available: " + notInitialized.getMessage());
        }
    }
}
