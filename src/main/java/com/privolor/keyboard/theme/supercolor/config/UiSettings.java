/*
 * Reads three display switches for native ads and the best-theme ad logo from remote config, all
 * off by default.
 */
package com.privolor.keyboard.theme.supercolor.config;

public class UiSettings {

    public boolean nativeInButton = false;
    public boolean hideBestThemeAdLogo = false;
    public boolean packedNativeLayout = false;

    /**
     * Builds a new object on each call, so values activated later show up only on the next call.
     */
    public static UiSettings getInstance() {
        UiSettings config = new UiSettings();
        RemoteConfigValues values = new RemoteConfigValues();
        config.nativeInButton = values.getBoolean("native_in_button", config.nativeInButton);
        config.hideBestThemeAdLogo = values.getBoolean("hide_best_theme_ad_logo", config.hideBestThemeAdLogo);
        config.packedNativeLayout = values.getBoolean("packed_native_layout", config.packedNativeLayout);
        return config;
    }
}
