package com.privolor.keyboard.theme.supercolor;

import android.os.SystemClock;

import com.privolor.keyboard.theme.supercolor.ads.InterstitialAd;

import java.util.concurrent.TimeUnit;

/**
 * The ad session of one keyboard or wallpaper screen visit: it starts when the screen opens and
 * allows one session interstitial while time is left.
 */
public class AdSessionTracker {

    private static final AdSessionTracker INSTANCE = new AdSessionTracker();
    private static final long SESSION_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private long startMillis = SystemClock.elapsedRealtime();
    private boolean interstitialShown;
    private InterstitialAd interstitial;

    public static AdSessionTracker get() {
        return INSTANCE;
    }

    public void setInterstitial(InterstitialAd interstitial) {
        this.interstitial = interstitial;
    }

    public void reset() {
        startMillis = SystemClock.elapsedRealtime();
        interstitialShown = false;
    }

    /**
     * Seconds left in the session.
     */
    public int getRemainingTime() {
        long elapsed = SystemClock.elapsedRealtime() - startMillis;
        return (int) TimeUnit.MILLISECONDS.toSeconds(Math.max(0, SESSION_MILLIS - elapsed));
    }

    /**
     * Shows the interstitial if it is loaded and none was shown in this session.
     */
    public void show() {
        if (interstitialShown || !interstitial.isLoaded()) return;
        interstitialShown = true;
        interstitial.show();
    }
}
