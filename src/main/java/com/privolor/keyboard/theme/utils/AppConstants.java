/*
 * Shared constants: the Play Store link prefix and the keyboard package from WaveApps.
 */
package com.privolor.keyboard.theme.utils;

public class AppConstants {

    public static final String PLAY_STORE_PREFIX = "https://play.google.com/store/apps/details?id=";
    public static final String KEYBOARD_PACKAGE = WaveApps.KEYBOARD_PACKAGE;
}
