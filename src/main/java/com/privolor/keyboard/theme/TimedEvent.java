/*
 * Persists a one-shot delay per key: the first construction stores the start time under key_start,
 * shouldRun becomes true once durationMillis has passed since then, and markDone stops it for
 * good.
 */
package com.privolor.keyboard.theme;

import android.content.Context;
import android.content.SharedPreferences;

public class TimedEvent {

    private static final String PREFS_NAME = "timed_events";

    private final SharedPreferences prefs;
    private final String key;
    private final long durationMillis;

    public TimedEvent(Context context, String key, long durationMillis) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.key = key;
        this.durationMillis = durationMillis;
        // Later constructions keep the first start, so with a three-day duration created on day 0,
        // shouldRun is false on day 2 and true from day 3, even across restarts.
        if (!prefs.contains(key + "_start")) {
            prefs.edit().putLong(key + "_start", System.currentTimeMillis()).apply();
        }
    }

    public boolean shouldRun() {
        if (prefs.getBoolean(key + "_done", false)) {
            return false;
        }
        long start = prefs.getLong(key + "_start", System.currentTimeMillis());
        return System.currentTimeMillis() - start >= durationMillis;
    }

    public void markDone() {
        prefs.edit().putBoolean(key + "_done", true).apply();
    }
}
