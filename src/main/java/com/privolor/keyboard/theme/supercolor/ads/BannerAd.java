/*
 * Wraps one AdView. The constructor sets the unit, the size and a listener that shows the view on
 * load and hides it on failure. load sends a request built from the consent flags stored at
 * construction.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner for one placement. Its view can be added at once; it hides itself when nothing fills.
 */
public class BannerAd {

    private final AdView adView;
    private final boolean nonPersonalized;
    private final boolean underAgeOfConsent;

    public BannerAd(Context context, String adUnitId, AdSize adSize, String placement, boolean nonPersonalized, boolean underAgeOfConsent, AdRequestParams params) {
        this.nonPersonalized = nonPersonalized;
        this.underAgeOfConsent = underAgeOfConsent;
        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // placement and params.screen serve only this log line.
                Log.d("BannerAd", placement + "/" + params.screen + " failed to load: " + errorCode);
                // GONE also frees the banner's layout space, so a failed placement leaves no gap.
                adView.setVisibility(View.GONE);
            }
        });
    }

    public void load() {
        // Can be called again to request a new ad with the same consent flags.
        adView.loadAd(buildRequest(nonPersonalized, underAgeOfConsent));
    }

    public View getView() {
        return adView;
    }

    /**
     * A request that carries the consent answer; native and interstitial requests are built the same way.
     */
    static AdRequest buildRequest(boolean nonPersonalized, boolean underAgeOfConsent) {
        AdRequest.Builder request = new AdRequest.Builder();
        if (nonPersonalized) {
            Bundle extras = new Bundle();
            // The npa extra set to 1 asks the AdMob adapter for non-personalized ads.
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // The tag is always set, true or false, so each request states the consent age either way.
        request.setTagForUnderAgeOfConsent(underAgeOfConsent
                ? AdRequest.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
                : AdRequest.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
        return request.build();
    }
}
