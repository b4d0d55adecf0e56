/*
 * Reads four native ad layout switches from remote config, all off by default. They are stored
 * independently, so nothing here stops centerLayout and bottomLayout from both being true.
 */
package com.privolor.keyboard.theme.supercolor.config;

public class NativeLayoutConfig {

    public boolean hidden = false;
    public boolean disabled = false;
    public boolean centerLayout = false;
    public boolean bottomLayout = false;

    public static NativeLayoutConfig get() {
        NativeLayoutConfig config = new NativeLayoutConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        config.hidden = values.getBoolean("native_layout_hidden", config.hidden);
        config.disabled = values.getBoolean("native_layout_disabled", config.disabled);
        config.centerLayout = values.getBoolean("native_layout_center", config.centerLayout);
        config.bottomLayout = values.getBoolean("native_layout_bottom", config.bottomLayout);
        return config;
    }
}
