// Stand-in for the Google Consent SDK (com.google.ads.consent) ConsentInformation: the EEA answer comes from a local setting (SharedPreferences "consent_settings"), not Google's service.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public static final String SETTINGS_NAME = "consent_settings";
    public static final String KEY_IN_EEA_OR_UNKNOWN = "in_eea_or_unknown";
    private static final String KEY_CONSENT_STATUS = "consent_status";
    private static final String KEY_UNDER_AGE = "tag_for_under_age_of_consent";

    private final SharedPreferences settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ConsentInformation(Context context) {
        settings = context.getApplicationContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // No request leaves the device here. The listener gets the stored status, which is UNKNOWN
        // until setConsentStatus is called, posted to the main thread; the SDK instead asks
        // Google's server first.
        mainHandler.post(() -> {
            if (publisherIds == null || publisherIds.length == 0) {
                listener.onFailedToUpdateConsentInfo("No publisher ids");
            } else {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return settings.getBoolean(KEY_IN_EEA_OR_UNKNOWN, false);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(settings.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        settings.edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    public boolean isTaggedForUnderAgeOfConsent() {
        return settings.getBoolean(KEY_UNDER_AGE, false);
    }
}
