package com.privolor.keyboard.theme.supercolor.ads;

/**
 * Life cycle of the interstitial, as reported by its ad listener.
 */
public enum AdStatus {
    LOADING, LOADED, FAILED, OPENED, CLICKED, CLOSED
}
