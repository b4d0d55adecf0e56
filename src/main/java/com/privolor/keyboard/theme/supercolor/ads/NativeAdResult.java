/*
 * Wraps an app-install or content native ad from NativeAdLoader. When told the ad was not
 * displayed, it destroys the ad through the ad's concrete SDK type.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * A loaded app-install or content native ad.
 */
public class NativeAdResult extends AdResult {

    public final NativeAd nativeAd;

    NativeAdResult(NativeAd nativeAd) {
        super(false);
        this.nativeAd = nativeAd;
    }

    @Override
    public boolean isNativeAd() {
        return true;
    }

    @Override
    public void onNotDisplayed() {
        // Destroy is called on the concrete kind. An ad of any other NativeAd subtype is not
        // destroyed here.
        if (nativeAd instanceof NativeAppInstallAd) {
            ((NativeAppInstallAd) nativeAd).destroy();
        } else if (nativeAd instanceof NativeContentAd) {
            ((NativeContentAd) nativeAd).destroy();
        }
    }
}
