/*
 * Wraps a unified native ad from NativeAdLoader. Callers can recognise it through
 * isUnifiedNativeAd, and it destroys the ad when onNotDisplayed is called.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * A loaded unified native ad.
 */
public class UnifiedAdResult extends AdResult {

    public final UnifiedNativeAd unifiedNativeAd;

    UnifiedAdResult(UnifiedNativeAd unifiedNativeAd) {
        super(false);
        this.unifiedNativeAd = unifiedNativeAd;
    }

    @Override
    public boolean isUnifiedNativeAd() {
        return true;
    }

    @Override
    public void onNotDisplayed() {
        unifiedNativeAd.destroy();
    }
}
