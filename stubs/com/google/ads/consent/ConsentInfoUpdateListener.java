// Stand-in for the Google Consent SDK (com.google.ads.consent) ConsentInfoUpdateListener, which the registry does not serve.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
