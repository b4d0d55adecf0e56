/*
 * Collects six boolean switches from remote config into a new object on each getInstance call.
 * Each field starts from its default and is replaced only when its key has a fetched or in-app
 * default value.
 */
package com.privolor.keyboard.theme.supercolor.config;

public class FeatureFlags {

    public boolean dailyRewardInSlot3 = false;
    public boolean vfxScreenEnabled = true;
    public boolean nativeAdPreloadDisabled = false;
    public boolean rewardsEnabled = true;
    public boolean preloadWallpaperNative = true;
    public boolean applyAfterDownload = true;

    public static FeatureFlags getInstance() {
        FeatureFlags config = new FeatureFlags();
        RemoteConfigValues values = new RemoteConfigValues();
        config.dailyRewardInSlot3 = values.getBoolean("daily_reward_in_slot3", config.dailyRewardInSlot3);
        config.vfxScreenEnabled = values.getBoolean("vfx_screen_enabled", config.vfxScreenEnabled);
        // This flag has a negative sense: true turns native ad preloading off.
        config.nativeAdPreloadDisabled = values.getBoolean("native_ad_preload_disabled", config.nativeAdPreloadDisabled);
        // The field and the key names differ here: rewardsEnabled is read from
        // wallpaper_rewards_enabled.
        config.rewardsEnabled = values.getBoolean("wallpaper_rewards_enabled", config.rewardsEnabled);
        config.preloadWallpaperNative = values.getBoolean("preload_wallpaper_native", config.preloadWallpaperNative);
        config.applyAfterDownload = values.getBoolean("apply_after_download", config.applyAfterDownload);
        return config;
    }
}
