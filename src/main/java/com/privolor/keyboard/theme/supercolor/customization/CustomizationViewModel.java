/*
 * Builds a native ad loader for the apply-keyboard placement and exposes its results as LiveData
 * and as a stream, along with the interstitial's status from AdManager. nativeAdData receives only
 * non-null, non-error ad results through nativeAdObserver, and interstitialStatus becomes false
 * only when the interstitial reports CLOSED.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfig;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.InterstitialAd;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdLoader;
import com.privolor.keyboard.theme.supercolor.ads.PremiumState;
import com.privolor.keyboard.theme.utils.AppPreferences;

import io.reactivex.Observable;

public class CustomizationViewModel extends AndroidViewModel {
    private InterstitialAd interstitialManager;
    private NativeAdLoader nativeAd;

    /**
     * Null and error results are not forwarded, so observers keep the last good ad.
     */
    private final Observer<AdResult> nativeAdObserver = new Observer<AdResult>() {
        @Override
        public void onChanged(AdResult adResult) {
            if (adResult == null || adResult.isError()) {
                // Only when no loader exists does it attach a newly created one as a source.
                if (nativeAd == null) {
                    nativeAdData.addSource(getOrCreateNativeAd(), nativeAdObserver);
                }
                return;
            }
            // otherwise send update
            nativeAdData.postValue(adResult);

        }
    };


    private androidx.lifecycle.MediatorLiveData<AdResult> nativeAdData;
    private androidx.lifecycle.MediatorLiveData<Boolean> interstitialStatus;

    /**
     * The loader is created and starts loading here, before nativeAdData is set up, so its first
     * results are only received once it is attached as a source.
     */
    public CustomizationViewModel(Application app) {
        super(app);

        Application application = getApplication();

        NativeAdLoader loader = getOrCreateNativeAd();

        this.nativeAdData = new androidx.lifecycle.MediatorLiveData<>();
        this.nativeAdData.addSource(loader, nativeAdObserver);


        this.interstitialManager = AdManager
                .getInstance(application)
                .getInterstitialAd();

        this.interstitialStatus = new androidx.lifecycle.MediatorLiveData<>();
        // Other statuses are only logged, so the value stays unset until the first CLOSED.
        this.interstitialStatus.addSource(this.interstitialManager.getStatusLiveData(), new Observer<AdStatus>() {
            @Override
            public void onChanged(AdStatus adStatus) {
                Log.d("CustomizationViewModel","customizationInterstitial status changed "+adStatus);
                if (AdStatus.CLOSED.equals(adStatus)) {
                    interstitialStatus.postValue(false);
                }
            }
        });
    }

    /**
     * Builds the loader once and reuses it afterwards; rank is 1 for premium users and 0
     * otherwise, and load() runs right away.
     */
    private NativeAdLoader getOrCreateNativeAd() {
        if (nativeAd == null) {
            boolean premium = PremiumState.getInstance().isPremium;

            Application application = getApplication();
            String nativeAdPlacement = getStringRes(R.string.admob_native_apply_keyboard);

            boolean settings = AppPreferences.isPersonalisedAdsEnabled(getApplication());
            boolean needVideo = AppPreferences.needsVideo(getApplication());

            int rank = premium ? 1 : 0;
            AdConfig.Builder builder = AdConfig.builder();
            builder.setPlacement("detail_kb");
            AdConfig config = builder.build();
            NativeAdLoader nativeAd = new NativeAdLoader(application, nativeAdPlacement, "admob_native_apply_keyboard", rank, settings, needVideo, config);

            this.nativeAd = nativeAd;
            nativeAd.loadAd();
        }

        return nativeAd;
    }

    private String getStringRes(int p) {
        return getApplication().getString(p);
    }

    LiveData<AdResult> getNativeAdLiveData() {
        return this.nativeAdData;
    }

    Observable<AdResult> getNativeAdFlowable() {
        // Without a loader it returns Observable.empty() in place of the loader's stream.
        if (this.nativeAd == null) {
            return Observable.empty();
        }
        return this.nativeAd.getAdFlowable();
    }

    LiveData<Boolean> getInterstitialStatus() {
        return this.interstitialStatus;
    }
}
