/*
 * onCreate tries the fullscreen native ad first, and only when takeAd returns null does it fall
 * back to the shared interstitial from AdManager. That interstitial's status LiveData then decides
 * the result and when the activity finishes. The status observer is added in onCreate and removed
 * in onDestroy, since it is registered without a lifecycle owner.
 */
package com.privolor.keyboard.theme.supercolor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.InterstitialAd;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;

/**
 * Shows the loaded fullscreen ad: the fullscreen native ad if one is loaded, otherwise the
 * interstitial. Finishes with RESULT_OK only when the interstitial was clicked; with no ad loaded it
 * finishes at once with RESULT_CANCELED.
 */
public class InterstitialAdActivity extends AppCompatActivity {

    private InterstitialAd interstitial;
    /**
     * Set on OPENED; a CLOSED that arrives before it, such as a leftover status from an earlier
     * show delivered on registration, is ignored.
     */
    private boolean opened;
    private boolean clicked;

    private final Observer<AdStatus> statusObserver = status -> {
        if (status == AdStatus.OPENED) {
            opened = true;
        } else if (status == AdStatus.CLICKED) {
            clicked = true;
        } else if (status == AdStatus.CLOSED && opened) {
            // OPENED, CLICKED, CLOSED gives RESULT_OK; OPENED then CLOSED gives RESULT_CANCELED.
            setResult(clicked ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    };

    public static Intent createIntent(Context context) {
        return new Intent(context, InterstitialAdActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, so a back press or the no-ad finish reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        AdResult fullscreenAd = NativeFullscreenAd.instance.takeAd();
        if (fullscreenAd != null) {
            showFullscreenAd(fullscreenAd);
            return;
        }

        interstitial = AdManager.getInstance(this).getInterstitialAd();
        if (!interstitial.isLoaded()) {
            finish();
            return;
        }
        // observeForever: the statuses arrive while the ad's own activity covers this one.
        interstitial.getStatusLiveData().observeForever(statusObserver);
        interstitial.show();
    }

    private void showFullscreenAd(AdResult ad) {
        NativeAdViewBuilder builder = new NativeAdViewBuilder(this);
        // The ad kind picks the cast and the builder method; both inflate the same fullscreen
        // layout.
        View adView = ad.isNativeAd()
                ? builder.createNativeAdView(((NativeAdResult) ad).nativeAd, R.layout.admob_native_fullscreen)
                : builder.createUnifiedNativeAdView(((UnifiedAdResult) ad).unifiedNativeAd, R.layout.admob_native_fullscreen);
        setContentView(adView);
        // Closing the native ad keeps the RESULT_CANCELED set in onCreate.
        adView.findViewById(R.id.ad_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        if (interstitial != null) {
            // interstitial is null on the native path, where no observer was added.
            interstitial.getStatusLiveData().removeObserver(statusObserver);
        }
        super.onDestroy();
    }
}
