/*
 * Static getters and setters over the private "app_preferences" file. Every flag reads true until
 * something writes false. clearUserData wipes two other preference files.
 */
package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;

import java.util.Locale;

import wave.themes.prefs.PreferenceStore;

public class AppPreferences {

    private static final String PREFS_NAME = "app_preferences";
    private static final String KEY_TRACKING_ENABLED = "tracking_enabled";
    private static final String KEY_PERSONALISED_ADS_ENABLED = "personalised_ads_enabled";
    private static final String KEY_NEEDS_VIDEO = "needs_video";

    /**
     * The file is looked up on each call rather than held, so any Context works and nothing is
     * cached here.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isTrackingEnabled(Context context) {
        return prefs(context).getBoolean(KEY_TRACKING_ENABLED, true);
    }

    /**
     * apply() writes to disk in the background, but the in-memory value changes at once, so a read
     * right after sees it.
     */
    public static void enableTracking(Context context) {
        prefs(context).edit().putBoolean(KEY_TRACKING_ENABLED, true).apply();
    }

    public static void disableTracking(Context context) {
        prefs(context).edit().putBoolean(KEY_TRACKING_ENABLED, false).apply();
    }

    public static boolean isPersonalisedAdsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PERSONALISED_ADS_ENABLED, true);
    }

    public static void enablePersonalisedAds(Context context) {
        prefs(context).edit().putBoolean(KEY_PERSONALISED_ADS_ENABLED, true).apply();
    }

    public static void disablePersonalisedAds(Context context) {
        prefs(context).edit().putBoolean(KEY_PERSONALISED_ADS_ENABLED, false).apply();
    }

    /**
     * No method here writes this key, so it stays true unless written from elsewhere.
     */
    public static boolean needsVideo(Context context) {
        return prefs(context).getBoolean(KEY_NEEDS_VIDEO, true);
    }

    /**
     * The context is not used; the value comes from the JVM default locale.
     */
    public static String getCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    /**
     * This clears the ResourcePrefs and PreferenceStore files but not this class's own file, so
     * the tracking and ads choices survive.
     */
    public static void clearUserData(Context context) {
        context.getSharedPreferences(ResourcePrefs.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(PreferenceStore.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
