/*
 * Reads whether the overlay prompt is disabled from remote config. Each get builds a fresh object,
 * passing the field's false as the fallback.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.privolor.keyboard.theme.supercolor.config.RemoteConfigValues;

public class OverlayPromptConfig {

    public boolean disabled = false;

    public static OverlayPromptConfig get() {
        OverlayPromptConfig config = new OverlayPromptConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        config.disabled = values.getBoolean("overlay_prompt_disabled", config.disabled);
        return config;
    }
}
