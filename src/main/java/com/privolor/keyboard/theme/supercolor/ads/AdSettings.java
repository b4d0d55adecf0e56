package com.privolor.keyboard.theme.supercolor.ads;

import com.privolor.keyboard.theme.supercolor.config.RemoteConfigValues;

/**
 * Ad cadence settings from remote config, with these defaults when a key is not set.
 */
public class AdSettings {

    /**
     * Time a shown native ad stays before it may be refreshed, in ms.
     */
    public static long getNativeRefreshDelay() {
        return getLong("native_refresh_delay_ms", 30000L);
    }

    /**
     * How many times the current native ad must have been displayed before a refresh.
     */
    public static int getNativeRefreshMinDisplays() {
        return (int) getLong("native_refresh_min_displays", 2L);
    }

    /**
     * Use count from which screens open without an interstitial.
     */
    public static int getSkipAdsUseCount() {
        return (int) getLong("skip_ads_use_count", 5L);
    }

    /**
     * Delay after a carousel native ad is shown before the session interstitial, in ms.
     */
    public static long getTimerDuration() {
        return getLong("session_interstitial_delay_ms", 10000L);
    }

    /**
     * Seconds that must be left in the ad session for the session interstitial to show.
     */
    public static int getMinIndex() {
        return (int) getLong("session_interstitial_min_seconds", 30L);
    }

    private static long getLong(String key, long fallback) {
        return Long.parseLong(new RemoteConfigValues().getString(key, String.valueOf(fallback)));
    }
}
