/*
 * Re-exports two WaveApps values under the names used here.
 */
package com.privolor.keyboard.theme.utils;

public class Constants {

    public static final String KEYBOARD_MARKET_URL = WaveApps.KEYBOARD_URL;
    public static final String LIVE_WALLPAPER_APP_PACKAGE = WaveApps.LIVE_WALLPAPER_PACKAGE;
}
