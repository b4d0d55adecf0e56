// Stand-in for the Google Consent SDK (com.google.ads.consent) ConsentStatus, which the registry does not serve.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
