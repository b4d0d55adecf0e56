/*
 * Reads which layout the main screen uses and whether its clicks are disabled from remote config.
 */
package com.privolor.keyboard.theme.supercolor.config;

import androidx.annotation.LayoutRes;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public class MainLayoutConfig {

    @LayoutRes
    public int layoutRes = R.layout.main_layout_default;
    public boolean clicksDisabled = false;

    public static MainLayoutConfig get() {
        MainLayoutConfig config = new MainLayoutConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        // The remote value is a layout resource name resolved by reflection; an unknown name keeps
        // main_layout_default.
        config.layoutRes = values.getLayout("main_layout", config.layoutRes);
        config.clicksDisabled = values.getBoolean("main_clicks_disabled", config.clicksDisabled);
        return config;
    }
}
