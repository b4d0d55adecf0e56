package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Application;
import android.content.Context;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.AdSessionTracker;

/**
 * App-wide ads: the one interstitial, the shared native ad source of the home and carousel
 * screens, the fullscreen native ad used as fallback, and the ad session.
 */
public class AdManager {

    private static AdManager instance;

    private final Application application;
    private final InterstitialAd interstitialAd;
    private NativeAdLoader nativeAdLoader;

    private AdManager(Application application) {
        this.application = application;
        this.interstitialAd = new InterstitialAd(application, application.getString(R.string.admob_interstitial));
        AdSessionTracker.get().setInterstitial(interstitialAd);
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager((Application) context.getApplicationContext());
        }
        return instance;
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public NativeFullscreenAd getFallbackAd() {
        return NativeFullscreenAd.instance;
    }

    public AdSessionTracker getSession() {
        return AdSessionTracker.get();
    }

    /**
     * Created and loaded on first use; loadAd() on it replaces the shared ad.
     */
    public NativeAdLoader getNativeAdLoader() {
        if (nativeAdLoader == null) {
            AdConfig config = AdConfig.builder().setPlacement("home").build();
            nativeAdLoader = new NativeAdLoader(application, application.getString(R.string.admob_native_home), "admob_native_home", 0, true, true, config);
            nativeAdLoader.loadAd();
        }
        return nativeAdLoader;
    }
}
