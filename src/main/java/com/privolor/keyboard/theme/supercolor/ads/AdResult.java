package com.privolor.keyboard.theme.supercolor.ads;

/**
 * Outcome of one native ad request: an error, an empty answer (no fill), or a loaded ad held by
 * NativeAdResult or UnifiedAdResult.
 */
public class AdResult {

    private final boolean error;

    AdResult(boolean error) {
        this.error = error;
    }

    static AdResult error() {
        return new AdResult(true);
    }

    static AdResult empty() {
        return new AdResult(false);
    }

    public boolean isError() {
        return error;
    }

    public boolean isEmpty() {
        return !error && !isLoaded();
    }

    public boolean isLoaded() {
        return isNativeAd() || isUnifiedNativeAd();
    }

    public boolean isNativeAd() {
        return false;
    }

    public boolean isUnifiedNativeAd() {
        return false;
    }

    /**
     * Called for a result the screen did not show; a loaded ad is destroyed to free it.
     */
    public void onNotDisplayed() {
    }
}
