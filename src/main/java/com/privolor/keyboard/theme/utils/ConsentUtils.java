/*
 * Decides whether ads must be non-personalized and whether the consent SDK tags the user as under
 * the age of consent.
 */
package com.privolor.keyboard.theme.utils;

import android.content.Context;

import com.google.ads.consent.ConsentInformation;

public class ConsentUtils {

    public static boolean isNonPersonalized(Context context) {
        // Either the consent state or the app's own setting is enough to turn personalization off.
        return !ConsentManager.isPersonalizedAds(context) || !AppPreferences.isPersonalisedAdsEnabled(context);
    }

    public static boolean isUnderAgeOfConsent(Context context) {
        return ConsentInformation.getInstance(context).isTaggedForUnderAgeOfConsent();
    }
}
