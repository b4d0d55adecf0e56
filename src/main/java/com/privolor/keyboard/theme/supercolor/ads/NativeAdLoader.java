package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.privolor.keyboard.theme.supercolor.helper.FlurryHelper;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.ConsentUtils;


import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Loads native ads for one placement and publishes each result (loaded, empty on no fill, or
 * error) as LiveData and as a stream that replays the latest result.
 */
public class NativeAdLoader extends LiveData<AdResult> {

    private final Application application;
    private final String adUnitId;
    private final boolean enabled;
    private final String placement;
    private final BehaviorSubject<AdResult> results = BehaviorSubject.create();
    private boolean loading;
    private int displayCount;

    public NativeAdLoader(Application application, String adUnitId, String placementKey, int rank, boolean enabled, boolean videoEnabled, AdConfig config) {
        this(application, adUnitId, placementKey, enabled, config);
    }

    public NativeAdLoader(Application application, String adUnitId, String placementKey, int rank, boolean personalized, String country, AdConfig config) {
        this(application, adUnitId, placementKey, true, config);
    }

    private NativeAdLoader(Application application, String adUnitId, String placementKey, boolean enabled, AdConfig config) {
        this.application = application;
        this.adUnitId = adUnitId;
        this.enabled = enabled;
        this.placement = config == null ? placementKey : config.placement;
    }

    /**
     * Requests a new ad unless one is loading; the new result replaces the current one.
     */
    public void loadAd() {
        if (loading) return;
        if (!enabled) {
            publish(AdResult.empty());
            return;
        }
        loading = true;
        AdLoader adLoader = new AdLoader.Builder(application, adUnitId)
                .forUnifiedNativeAd(ad -> publish(new UnifiedAdResult(ad)))
                .forAppInstallAd(ad -> publish(new NativeAdResult(ad)))
                .forContentAd(ad -> publish(new NativeAdResult(ad)))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d("NativeAdLoader", placement + " failed to load: " + errorCode);
                        publish(errorCode == AdRequest.ERROR_CODE_NO_FILL ? AdResult.empty() : AdResult.error());
                    }

                    @Override
                    public void onAdImpression() {
                        FlurryHelper.logShowAdmobNative(ResourcePrefs.getColor(application));
                    }

                    @Override
                    public void onAdClicked() {
                        FlurryHelper.logClickAdmobNative(ResourcePrefs.getColor(application),
                                ResourcePrefs.getCurrentScreen(application), ResourcePrefs.getCurrentUri(application));
                    }
                })
                .build();
        // The personalised-ads choice is read here, at load time, with the rest of the consent answer.
        adLoader.loadAd(BannerAd.buildRequest(ConsentUtils.isNonPersonalized(application), ConsentUtils.isUnderAgeOfConsent(application)));
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The latest result, then every new one; each loaded ad handed out counts as one display.
     */
    public Observable<AdResult> getAdFlowable() {
        return results.doOnNext(result -> {
            if (result.isLoaded()) displayCount++;
        });
    }

    /**
     * How many times the current ad has been handed out.
     */
    public int getDisplayCount() {
        return displayCount;
    }

    private void publish(AdResult result) {
        loading = false;
        displayCount = 0;
        postValue(result);
        results.onNext(result);
    }
}
