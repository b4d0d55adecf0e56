/*
 * Ties analytics collection to the tracking preference kept in AppPreferences.
 */
package com.privolor.keyboard.theme.supercolor.helper.stats;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.helper.FlurryHelper;
import com.privolor.keyboard.theme.utils.AppPreferences;

public class StatsHelper {

    public static boolean isAnalyticsEnabled(Context context) {
        return AppPreferences.isTrackingEnabled(context);
    }

    /**
     * Switches Firebase collection on or off to match the preference on every call, but calls
     * FlurryHelper.initFlurry only when tracking is on; this method has no matching stop.
     */
    public static void init(Context context) {
        boolean enabled = isAnalyticsEnabled(context);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
        if (enabled) {
            FlurryHelper.initFlurry(context);
        }
    }
}
