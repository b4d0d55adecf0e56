/*
 * Reads the startup ad switch from startup_ad_enabled, staying on when the key has neither a
 * fetched nor an in-app default value.
 */
package com.privolor.keyboard.theme.supercolor.config;

public class StartupAdConfig {

    public boolean enabled = true;

    public static StartupAdConfig get() {
        StartupAdConfig config = new StartupAdConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        config.enabled = values.getBoolean("startup_ad_enabled", config.enabled);
        return config;
    }
}
