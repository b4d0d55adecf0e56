/*
 * Owns the native ad request for the premium-app screen. refreshAd builds a new NativeAdLoader
 * unless one is still loading, and every non-null result from the loader is copied into
 * adLiveData. Consumers read either adLiveData or, through getAdStream, the loader's own stream.
 */
package com.privolor.keyboard.theme.supercolor.premiumapp;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a;
import androidx.lifecycle.t;
import androidx.lifecycle.w;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdLoader;
import com.privolor.keyboard.theme.utils.AppPreferences;

import io.reactivex.i;

public class PremiumAppViewModel extends a {

    private t<AdResult> adLiveData;
    private NativeAdLoader nativeAdLoader;

    /**
     * Null results are ignored, so adLiveData never receives null from this path.
     */
    private final w<AdResult> adObserver = new w<AdResult>() {
        @Override
        public void a(AdResult adResult) {
            if (adResult == null) {
                return;
            }
            adLiveData.k(adResult);
        }
    };

    public PremiumAppViewModel(Application application) {
        super(application);
        adLiveData = new t<>();
    }

    private String getString(int resId) {
        return f().getString(resId);
    }

    private void loadAd() {
        // Personalised ads and country are read from AppPreferences at load time, so a change made
        // on the My Data screen applies from the next refreshAd.
        nativeAdLoader = new NativeAdLoader(f(), getString(R.string.admob_native_premium_app), "admob_native_more_themes", 0, AppPreferences.isPersonalisedAdsEnabled(f()), AppPreferences.getCountry(f()), null);
        nativeAdLoader.load();
        adLiveData.n(nativeAdLoader, adObserver);
    }

    LiveData<AdResult> getAdLiveData() {
        return adLiveData;
    }

    i<AdResult> getAdStream() {
        // Before the first refreshAd there is no loader, so i.y() is returned instead of a null
        // stream.
        return nativeAdLoader == null ? i.y() : nativeAdLoader.getStream();
    }

    void refreshAd() {
        if (nativeAdLoader != null && nativeAdLoader.isLoading()) {
            Log.d("DetailFullscreenVM", "refreshDetailAd - already in loading. Skipping.");
            return;
        }
        // The old loader is passed to adLiveData.o before loadAd makes a new one and passes it to
        // adLiveData.n.
        if (nativeAdLoader != null) {
            adLiveData.o(nativeAdLoader);
        }
        Log.d("DetailFullscreenVM", "refreshDetailAd - ad request");
        loadAd();
    }
}
