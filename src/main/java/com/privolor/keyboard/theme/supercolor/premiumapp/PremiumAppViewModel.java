/*
 * Owns the native ad request for the premium-app screen. refreshAd builds a new NativeAdLoader
 * unless one is still loading, and every non-null result from the loader is copied into
 * adLiveData. Consumers read either adLiveData or, through getAdStream, the loader's own stream.
 */
package com.privolor.keyboard.theme.supercolor.premiumapp;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdLoader;
import com.privolor.keyboard.theme.utils.AppPreferences;

import io.reactivex.Observable;

public class PremiumAppViewModel extends AndroidViewModel {

    private MediatorLiveData<AdResult> adLiveData;
    private NativeAdLoader nativeAdLoader;

    /**
     * Null results are ignored, so adLiveData never receives null from this path.
     */
    private final Observer<AdResult> adObserver = new Observer<AdResult>() {
        @Override
        public void onChanged(AdResult adResult) {
            if (adResult == null) {
                return;
            }
            adLiveData.postValue(adResult);
        }
    };

    public PremiumAppViewModel(Application application) {
        super(application);
        adLiveData = new MediatorLiveData<>();
    }

    private String getString(int resId) {
        return getApplication().getString(resId);
    }

    private void loadAd() {
        // Personalised ads and country are read from AppPreferences at load time, so a change made
        // on the My Data screen applies from the next refreshAd.
        nativeAdLoader = new NativeAdLoader(getApplication(), getString(R.string.admob_native_premium_app), "admob_native_more_themes", 0, AppPreferences.isPersonalisedAdsEnabled(getApplication()), AppPreferences.getCountry(getApplication()), null);
        nativeAdLoader.loadAd();
        adLiveData.addSource(nativeAdLoader, adObserver);
    }

    LiveData<AdResult> getAdLiveData() {
        return adLiveData;
    }

    Observable<AdResult> getAdStream() {
        // Before the first refreshAd there is no loader, so Observable.empty() is returned instead of a null
        // stream.
        return nativeAdLoader == null ? Observable.empty() : nativeAdLoader.getAdFlowable();
    }

    void refreshAd() {
        if (nativeAdLoader != null && nativeAdLoader.isLoading()) {
            Log.d("DetailFullscreenVM", "refreshDetailAd - already in loading. Skipping.");
            return;
        }
        // The old loader is passed to adLiveData.removeSource before loadAd makes a new one and passes it to
        // adLiveData.addSource.
        if (nativeAdLoader != null) {
            adLiveData.removeSource(nativeAdLoader);
        }
        Log.d("DetailFullscreenVM", "refreshDetailAd - ad request");
        loadAd();
    }
}
