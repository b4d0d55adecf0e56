package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.InterstitialAdActivity;

/**
 * The startup fullscreen native ad. Once loaded it is shown once, full screen, by
 * InterstitialAdActivity.
 */
public class NativeFullscreenAd {

    public static final NativeFullscreenAd instance = new NativeFullscreenAd();

    private Application application;
    private NativeAdLoader loader;
    private AdResult shownAd;

    public void load(Context context) {
        if (loader == null) {
            application = (Application) context.getApplicationContext();
            AdConfig config = AdConfig.builder().setPlacement("startup").build();
            loader = new NativeAdLoader(application, application.getString(R.string.admob_native_fullscreen), "admob_native_fullscreen", 0, true, true, config);
        }
        loader.loadAd();
    }

    public boolean isLoaded() {
        AdResult result = loader == null ? null : loader.getValue();
        return result != null && result.isLoaded() && result != shownAd;
    }

    /**
     * Returns true when the ad screen was started, false when no ad is loaded.
     */
    public boolean show() {
        if (!isLoaded()) return false;
        application.startActivity(InterstitialAdActivity.createIntent(application).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * The loaded ad for the ad screen; each ad is handed out once.
     */
    public AdResult takeAd() {
        if (!isLoaded()) return null;
        shownAd = loader.getValue();
        return shownAd;
    }
}
