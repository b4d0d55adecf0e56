/*
 * Reads the premium app dialog switch from premium_app_dialog_enabled, staying on when the key has
 * neither a fetched nor an in-app default value.
 */
package com.privolor.keyboard.theme.supercolor.config;

public class PremiumAppConfig {

    public boolean enabled = true;

    public static PremiumAppConfig get() {
        PremiumAppConfig config = new PremiumAppConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        config.enabled = values.getBoolean("premium_app_dialog_enabled", config.enabled);
        return config;
    }
}
