package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.privolor.keyboard.theme.supercolor.ads.AdResult;

import io.reactivex.Observable;

/**
 * The set-wallpaper native ad, shared by the wallpaper screens of one activity: the one ad that
 * WallpaperAdViewModel loads.
 */
public class WallpaperViewModel extends WallpaperAdViewModel {

    public WallpaperViewModel(Application application) {
        super(application);
    }

    public void loadNativeAd() {
        createNativeAd();
    }

    public LiveData<AdResult> getNativeAdLiveData() {
        return getAdLiveData();
    }

    public Observable<AdResult> getNativeAdStream() {
        return createNativeAd().getAdFlowable();
    }
}
