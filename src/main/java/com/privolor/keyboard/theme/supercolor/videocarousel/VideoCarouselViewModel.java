package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.PremiumState;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;

import io.reactivex.Observable;

/**
 * Native ads for the keyboard and wallpaper carousels, taken from the shared native ad source
 * that the carousels' refresh timers reload.
 */
public class VideoCarouselViewModel extends AndroidViewModel {

    public VideoCarouselViewModel(Application application) {
        super(application);
    }

    public boolean isPremiumActive() {
        return PremiumState.getInstance().isPremium;
    }

    /**
     * The latest loaded unified ad, then each new one. With skipForPremium, premium users get none.
     */
    public Observable<UnifiedAdResult> getNativeAds(boolean skipForPremium) {
        if (skipForPremium && isPremiumActive()) {
            return Observable.empty();
        }
        return AdManager.getInstance(getApplication()).getNativeAdLoader().getAdFlowable()
                .filter(AdResult::isUnifiedNativeAd)
                .map(result -> (UnifiedAdResult) result);
    }
}
