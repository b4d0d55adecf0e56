/*
 * Holds one NativeAdLoader for the native ad on the call screen settings screen. The loader is
 * built with placement detail_cs the first time the ad stream is requested, and its results are
 * delivered on the main thread. It lives as long as the view model. A screen recreated on a
 * configuration change therefore gets the latest result replayed instead of sending a new request.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfig;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdLoader;
import com.privolor.keyboard.theme.utils.AppPreferences;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The native ad of the call screen settings screen, requested on first use.
 */
public class CallScreenViewModel extends AndroidViewModel {

    private NativeAdLoader nativeAdLoader;

    public CallScreenViewModel(Application application) {
        super(application);
    }

    /**
     * The latest ad result, then each new one, on the main thread.
     */
    public Observable<AdResult> getCSANativeAd() {
        if (nativeAdLoader == null) {
            Application application = getApplication();
            AdConfig config = AdConfig.builder().setPlacement("detail_cs").build();
            nativeAdLoader = new NativeAdLoader(application, application.getString(R.string.admob_native_call_screen),
                    "admob_native_call_screen", 0, AppPreferences.isPersonalisedAdsEnabled(application),
                    AppPreferences.getCountry(application), config);
            // Loading starts only here, once per view model. Later calls reuse the loader and
            // subscribe without requesting again.
            nativeAdLoader.loadAd();
        }
        // Each call returns a new stream from getAdFlowable, so every subscription also counts
        // loaded ads toward the display count.
        return nativeAdLoader.getAdFlowable().observeOn(AndroidSchedulers.mainThread());
    }
}
