/*
 * Builds the ad and layout choices for the call-screen settings screen from remote config. Each
 * field keeps its default unless the key has a fetched or in-app default value.
 */
package com.privolor.keyboard.theme.supercolor.config;

import androidx.annotation.LayoutRes;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public class AdLayoutConfig {

    public boolean nativeAd = true;
    public boolean bannerAd = false;
    public boolean alternativeAd = false;
    public boolean fallbackAd = false;
    @LayoutRes
    public int contentLayout = R.layout.activity_call_screen_settings;
    @LayoutRes
    public int nativeAdLayout = R.layout.admob_native_csa;

    /**
     * Creates a fresh object on each call rather than a shared one. Layout keys are resolved by
     * resource name through RemoteConfigValues.getLayout, so an unknown name keeps the default
     * layout.
     */
    public static AdLayoutConfig getInstance() {
        AdLayoutConfig config = new AdLayoutConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        config.nativeAd = values.getBoolean("csa_native_ad", config.nativeAd);
        config.bannerAd = values.getBoolean("csa_banner_ad", config.bannerAd);
        config.alternativeAd = values.getBoolean("csa_alternative_ad", config.alternativeAd);
        config.fallbackAd = values.getBoolean("csa_fallback_ad", config.fallbackAd);
        config.contentLayout = values.getLayout("csa_content_layout", config.contentLayout);
        config.nativeAdLayout = values.getLayout("csa_native_ad_layout", config.nativeAdLayout);
        return config;
    }
}
