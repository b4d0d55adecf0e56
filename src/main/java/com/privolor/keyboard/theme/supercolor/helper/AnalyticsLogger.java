/*
 * Logs named events to Firebase Analytics without parameters, and drops each event while the
 * tracking preference checked by StatsHelper is off.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.helper.stats.StatsHelper;

public class AnalyticsLogger {

    private final Context context;

    public AnalyticsLogger(Context context) {
        // Keeps the application context, so a long-lived logger does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public void log(String event) {
        if (!StatsHelper.isAnalyticsEnabled(context)) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }

    public void logRewardLaunch() {
        log("reward_launch");
    }
}
