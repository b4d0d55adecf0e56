/*
 * Keeps a single native ad loader for the view model and publishes its results through a
 * MediatorLiveData. The constructor builds the loader, which starts a request at once, and
 * registers it as a source. The shared observer posts each non-error result to observers. On a
 * null or error result it adds a new source only while no loader is stored, and the loader field
 * is set during construction.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfig;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdLoader;
import com.privolor.keyboard.theme.utils.DeviceUtils;

public class WallpaperAdViewModel extends AndroidViewModel {

	private MediatorLiveData<AdResult> adLiveData;
	private NativeAdLoader nativeAd;

	private final Observer<AdResult> adObserver = new Observer<AdResult>() {
		@Override
		public void onChanged(AdResult ad) {
			if (ad == null || ad.isError()) {
				if (nativeAd == null) {
					adLiveData.addSource(createNativeAd(), adObserver);
				}
			}
			else {
				adLiveData.postValue(ad);
			}
		}
	};

	public WallpaperAdViewModel(Application application) {
		super(application);

		NativeAdLoader nativeAdLoader = createNativeAd();
		adLiveData = new MediatorLiveData<>();
		adLiveData.addSource(nativeAdLoader, adObserver);
	}

	/**
	 * Builds the loader once and caches it in nativeAd. It reads the AdMob and Facebook switches
	 * and uses the "detail_lw" placement, then calls loadAd straight away, so the first caller
	 * triggers the network request. Later calls return the same instance without loading again.
	 */
	NativeAdLoader createNativeAd() {
		if (nativeAd == null) {
			Application app = getApplication();
			boolean admobEnabled = DeviceUtils.isAdmobEnabled(getApplication());
			boolean fbEnabled = DeviceUtils.isFacebookEnabled(getApplication());

			AdConfig.Builder adRequestBuilder = AdConfig.builder();
			adRequestBuilder.setPlacement("detail_lw");

			AdConfig adConfig = adRequestBuilder.build();

			nativeAd = new NativeAdLoader(app,
					getString(R.string.admob_native_set_wallpaper),
					"admob_native_set_wallpaper",
					1,
					admobEnabled,
					fbEnabled,
					adConfig);
			nativeAd.loadAd();
		}

		return nativeAd;
	}

	private String getString(int resId) {
		return getApplication().getString(resId);
	}

	@Override
	protected void onCleared() {
		super.onCleared();
	}

	/**
	 * Package-private accessor. Only successful results reach observers, because errors are never
	 * posted.
	 */
	LiveData<AdResult> getAdLiveData() {
		return adLiveData;
	}
}
