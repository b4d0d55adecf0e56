/*
 * Reads whether the best theme is hidden from best_theme_hidden, staying false when the key has
 * neither a fetched nor an in-app default value.
 */
package com.privolor.keyboard.theme.supercolor.config;

public class BestThemeConfig {

    public boolean hidden = false;

    public static BestThemeConfig get() {
        BestThemeConfig config = new BestThemeConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        config.hidden = values.getBoolean("best_theme_hidden", config.hidden);
        return config;
    }
}
