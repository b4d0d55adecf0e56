/*
 * Logs debug messages stamped with the milliseconds since the singleton was created, so
 * log("ready") 250 ms later prints "ready at +250 ms".
 */
package com.privolor.keyboard.theme.supercolor;

import android.os.SystemClock;
import android.util.Log;

public class StartupLogger {

    private static final StartupLogger INSTANCE = new StartupLogger();

    private final long startTime = SystemClock.elapsedRealtime();

    private StartupLogger() {
    }

    public static StartupLogger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d("StartupLogger", message + " at +" + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
