/*
 * Package name of another app that this app promotes.
 */
package com.privolor.keyboard.theme.utils;

public class PromotedApps {

    public static final String CALL_SCREEN_APP = "com.privolor.callerthemes";
}
