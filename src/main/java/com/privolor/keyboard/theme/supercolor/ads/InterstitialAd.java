package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdListener;
import com.privolor.keyboard.theme.supercolor.helper.FlurryHelper;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.ConsentUtils;

/**
 * The app's one interstitial: loads on request, reports its status, and can be asked to show
 * itself as soon as it has loaded.
 */
public class InterstitialAd {

    private final Context context;
    private final com.google.android.gms.ads.InterstitialAd interstitial;
    private final MutableLiveData<AdStatus> status = new MutableLiveData<>();
    private boolean showWhenLoaded;
    // Kept here because Main's splash thread asks off the main thread, where the SDK refuses.
    private volatile boolean loaded;

    InterstitialAd(Context context, String adUnitId) {
        this.context = context;
        interstitial = new com.google.android.gms.ads.InterstitialAd(context);
        interstitial.setAdUnitId(adUnitId);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loaded = true;
                status.setValue(AdStatus.LOADED);
                if (showWhenLoaded) {
                    showWhenLoaded = false;
                    show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                showWhenLoaded = false;
                status.setValue(AdStatus.FAILED);
            }

            @Override
            public void onAdOpened() {
                loaded = false;
                FlurryHelper.logShowAdmobInterstitial(ResourcePrefs.getColor(context));
                status.setValue(AdStatus.OPENED);
            }

            @Override
            public void onAdClicked() {
                FlurryHelper.logClickAdmobInterstitial(ResourcePrefs.getColor(context));
                status.setValue(AdStatus.CLICKED);
            }

            @Override
            public void onAdLeftApplication() {
                status.setValue(AdStatus.CLICKED);
            }

            @Override
            public void onAdClosed() {
                status.setValue(AdStatus.CLOSED);
                // An interstitial shows once, so the next one is requested right away.
                load();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        if (interstitial.isLoading() || interstitial.isLoaded()) return;
        status.setValue(AdStatus.LOADING);
        interstitial.loadAd(BannerAd.buildRequest(ConsentUtils.isNonPersonalized(context), ConsentUtils.isUnderAgeOfConsent(context)));
    }

    public void show() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Shows the interstitial now if it is loaded, otherwise once the load started here finishes.
     */
    public void scheduleShow() {
        if (isLoaded()) {
            show();
        } else {
            showWhenLoaded = true;
            load();
        }
    }

    public LiveData<AdStatus> getStatusLiveData() {
        return status;
    }
}
