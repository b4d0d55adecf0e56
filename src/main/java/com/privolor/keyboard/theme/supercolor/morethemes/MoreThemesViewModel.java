package com.privolor.keyboard.theme.supercolor.morethemes;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Native ads for the more-themes list, from the shared native ad source that the list's
 * countdown reloads.
 */
public class MoreThemesViewModel extends AndroidViewModel {

    public MoreThemesViewModel(Application application) {
        super(application);
    }

    /**
     * Starts the load on first use; results arrive on the main thread, where the list is changed.
     */
    public Observable<AdResult> getNativeAds() {
        return AdManager.getInstance(getApplication()).getNativeAdLoader().getAdFlowable()
                .observeOn(AndroidSchedulers.mainThread());
    }
}
