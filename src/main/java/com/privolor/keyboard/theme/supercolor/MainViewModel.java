package com.privolor.keyboard.theme.supercolor;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.AdSettings;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd;
import com.privolor.keyboard.theme.supercolor.config.RemoteConfigValues;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import wave.themes.data.api.ThemesRepository;

/**
 * State of the main screen: the loading flag, the next screen to open (with the ad to show on
 * the way, if any), the interstitial preload and the home native ads.
 */
public class MainViewModel extends AndroidViewModel {

    public enum UserAction {
        KEYBOARD_DETAIL, WALLPAPER_DETAIL, MORE_THEMES, PREMIUM_APP, MY_DATA, HELP,
        KEYBOARD_DETAIL_INTERSTITIAL, KEYBOARD_DETAIL_NATIVE_FS,
        WALLPAPER_DETAIL_INTERSTITIAL, WALLPAPER_DETAIL_NATIVE_FS,
        MORE_THEMES_INTERSTITIAL, MORE_THEMES_NATIVE_FS
    }

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<UserAction> nextAction = new MutableLiveData<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean interstitialLoadStarted;
    private boolean exiting;

    public MainViewModel(Application application) {
        super(application);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<UserAction> getNextAction() {
        return nextAction;
    }

    /**
     * Clears an action left from before a recreation, so it does not open its screen again.
     */
    public void start() {
        nextAction.setValue(null);
    }

    public boolean isConfigLoaded() {
        return !ConfigResponse.load(getApplication()).isEmpty();
    }

    public boolean isThemesLoaded() {
        Context context = getApplication();
        return !ThemesCache.get().getKeyboards(context).isEmpty() && !ThemesCache.get().getWallpapers(context).isEmpty();
    }

    /**
     * Requests the first keyboard and wallpaper pages that are not stored yet (Main requests the
     * config itself); loading stays true until the theme lists have arrived or failed.
     */
    public void loadData() {
        Context context = getApplication();
        List<Observable<?>> requests = new ArrayList<>();
        String marketLink = ThemeUtils.getMarketLink();
        if (ThemesCache.get().getKeyboards(context).isEmpty()) {
            requests.add(ThemesRepository.get().fetchKeyboards(marketLink, 0)
                    .doOnNext(themes -> {
                        if (!themes.isEmpty()) ThemesCache.get().saveKeyboards(context, themes);
                    }));
        }
        if (ThemesCache.get().getWallpapers(context).isEmpty()) {
            requests.add(ThemesRepository.get().fetchWallpapers(marketLink, 0, "unity")
                    .doOnNext(wallpapers -> {
                        if (!wallpapers.isEmpty()) ThemesCache.get().saveWallpapers(context, wallpapers);
                    }));
        }
        if (requests.isEmpty()) return;
        loading.setValue(true);
        disposables.add(Observable.merge(requests)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> loading.setValue(false))
                .subscribe(list -> {
                }, e -> Log.e("MainViewModel", "loadData", e)));
    }

    public boolean isInterstitialLoadStarted() {
        return interstitialLoadStarted;
    }

    public void loadInterstitial() {
        interstitialLoadStarted = true;
        if (isAdFree()) return;
        AdManager.getInstance(getApplication()).getInterstitialAd().load();
    }

    public boolean isInterstitialLoaded() {
        return AdManager.getInstance(getApplication()).getInterstitialAd().isLoaded();
    }

    public void loadStartupAd() {
        if (isAdFree()) return;
        NativeFullscreenAd.instance.load(getApplication());
    }

    /**
     * Remote switch that lets a stored ad-free state take effect.
     */
    public boolean isAdFreeEnabled() {
        return new RemoteConfigValues().getBoolean("ad_free_enabled", true);
    }

    /**
     * The shared home native ad: the current result, then each new one, on the main thread.
     */
    public Observable<AdResult> getNativeAdResult() {
        return AdManager.getInstance(getApplication()).getNativeAdLoader().getAdFlowable()
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void onInterstitialClicked() {
        Bundle bundle = new Bundle();
        bundle.putString("screen", "main");
        FirebaseAnalytics.getInstance(getApplication()).logEvent("Interstitial_Click", bundle);
    }

    /**
     * Counts one use of the app's main buttons; from AdSettings.getSkipAdsUseCount() uses on, the
     * screens open without ads.
     */
    public void onMainButtonClicked() {
        ResourcePrefs.incrementUseCount(getApplication());
    }

    public void onSetKeyboardClicked() {
        nextAction.setValue(withAd(UserAction.KEYBOARD_DETAIL, UserAction.KEYBOARD_DETAIL_INTERSTITIAL, UserAction.KEYBOARD_DETAIL_NATIVE_FS));
    }

    public void onSetWallpaperClicked() {
        nextAction.setValue(withAd(UserAction.WALLPAPER_DETAIL, UserAction.WALLPAPER_DETAIL_INTERSTITIAL, UserAction.WALLPAPER_DETAIL_NATIVE_FS));
    }

    public void onMoreThemesClicked() {
        nextAction.setValue(withAd(UserAction.MORE_THEMES, UserAction.MORE_THEMES_INTERSTITIAL, UserAction.MORE_THEMES_NATIVE_FS));
    }

    public void onBestThemeClicked() {
        nextAction.setValue(UserAction.PREMIUM_APP);
    }

    public void onMyDataClicked() {
        nextAction.setValue(UserAction.MY_DATA);
    }

    public void onHelpClicked() {
        nextAction.setValue(UserAction.HELP);
    }

    public void openWallpaperDetail(boolean withAd) {
        nextAction.setValue(withAd
                ? withAd(UserAction.WALLPAPER_DETAIL, UserAction.WALLPAPER_DETAIL_INTERSTITIAL, UserAction.WALLPAPER_DETAIL_NATIVE_FS)
                : UserAction.WALLPAPER_DETAIL);
    }

    public void openKeyboardDetail(boolean withAd) {
        nextAction.setValue(withAd
                ? withAd(UserAction.KEYBOARD_DETAIL, UserAction.KEYBOARD_DETAIL_INTERSTITIAL, UserAction.KEYBOARD_DETAIL_NATIVE_FS)
                : UserAction.KEYBOARD_DETAIL);
    }

    /**
     * While the user is on the way out (exit reminders), screens open without ads.
     */
    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    /**
     * The interstitial variant when one is loaded, else the fullscreen native variant when that
     * is loaded, else the plain action; plain as well when ads are skipped.
     */
    private UserAction withAd(UserAction plain, UserAction interstitial, UserAction nativeFullscreen) {
        if (exiting || isAdFree() || ResourcePrefs.getUseCount(getApplication()) >= AdSettings.getSkipAdsUseCount()) {
            return plain;
        }
        if (isInterstitialLoaded()) return interstitial;
        if (NativeFullscreenAd.instance.isLoaded()) return nativeFullscreen;
        return plain;
    }

    private boolean isAdFree() {
        return ResourcePrefs.isAdFree(getApplication()) && isAdFreeEnabled();
    }

    @Override
    protected void onCleared() {
        disposables.clear();
    }
}
