package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfig;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdLoader;
import com.privolor.keyboard.theme.utils.DeviceUtils;

import io.reactivex.Observable;

/**
 * The set-wallpaper native ad, shared by the wallpaper screens of one activity. The ad is
 * requested once, by loadNativeAd or by the first screen that asks for it.
 */
public class WallpaperViewModel extends AndroidViewModel {

    private final MediatorLiveData<AdResult> nativeAdLiveData = new MediatorLiveData<>();
    private NativeAdLoader nativeAdLoader;

    public WallpaperViewModel(Application application) {
        super(application);
    }

    public void loadNativeAd() {
        getNativeAdLoader();
    }

    public LiveData<AdResult> getNativeAdLiveData() {
        getNativeAdLoader();
        return nativeAdLiveData;
    }

    public Observable<AdResult> getNativeAdStream() {
        return getNativeAdLoader().getAdFlowable();
    }

    private NativeAdLoader getNativeAdLoader() {
        if (nativeAdLoader == null) {
            Application app = getApplication();
            AdConfig config = AdConfig.builder().setPlacement("detail_lw").build();
            nativeAdLoader = new NativeAdLoader(app, app.getString(R.string.admob_native_set_wallpaper),
                    "admob_native_set_wallpaper", 1, DeviceUtils.isAdmobEnabled(app), DeviceUtils.isFacebookEnabled(app), config);
            nativeAdLiveData.addSource(nativeAdLoader, nativeAdLiveData::setValue);
            nativeAdLoader.loadAd();
        }
        return nativeAdLoader;
    }
}
