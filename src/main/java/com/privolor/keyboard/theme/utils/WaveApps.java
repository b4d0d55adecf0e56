/*
 * Package names and Play Store URLs of related apps; each URL appends a package name to
 * AppConstants.PLAY_STORE_PREFIX.
 */
package com.privolor.keyboard.theme.utils;

public class WaveApps {

    public static final String KEYBOARD_PACKAGE = "com.privolor.wavekeyboard";
    public static final String KEYBOARD_PACKAGE_ALT = "com.privolor.wavekeyboard.lite";
    public static final String KEYBOARD_URL = AppConstants.PLAY_STORE_PREFIX + KEYBOARD_PACKAGE;
    /**
     * Ends with an empty theme parameter, so a theme value can be appended directly.
     */
    public static final String KEYBOARD_THEME_URL = KEYBOARD_URL + "&theme=";
    public static final String LIVE_WALLPAPER_PACKAGE = "com.privolor.livewallpaper";
    public static final String LIVE_WALLPAPER_URL = AppConstants.PLAY_STORE_PREFIX + LIVE_WALLPAPER_PACKAGE;
}
