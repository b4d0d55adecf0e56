// Stand-in for Google Analytics (com.google.android.gms.analytics) Tracker: hits are logged, nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Empty here. In Google Analytics, enabling this sends uncaught exceptions as hits.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        Log.d("GAv4", trackingId + " screen " + screenName);
    }

    public void send(Map<String, String> params) {
        Log.d("GAv4", trackingId + " hit " + params);
    }
}
