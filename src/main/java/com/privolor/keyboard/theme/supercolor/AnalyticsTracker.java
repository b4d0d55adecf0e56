/*
 * Sends Google Analytics screen views through the tracker held in Main.analyticsTracker, setting
 * the screen name on it before each hit.
 */
package com.privolor.keyboard.theme.supercolor;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackScreen(String screenName) {
        Tracker tracker = Main.analyticsTracker;
        // Calls made while no tracker is set are dropped.
        if (tracker == null) {
            return;
        }
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
