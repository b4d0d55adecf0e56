/*
 * Shows a premium-app page with a video player child fragment, a download button that opens the
 * premium page, and a native ad slot that stays hidden until an ad is placed. The ad comes from
 * PremiumAppViewModel's stream, held back until the player reports its first rendered frame or
 * preview image, and is then inflated into adContainer. The subscription lives in a disposable
 * container that is filled on resume and disposed on pause. An ad slot that already holds an ad
 * stops a new subscription from starting.
 */
package com.privolor.keyboard.theme.supercolor.premiumapp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.ads.AdCallToActionHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

public class PremiumAppDetailFragment extends DialogFragment {

    private FirebaseAnalytics analytics;
    private TextView downloadButton;

    private PremiumAppViewModel viewModel;
    private ViewGroup adContainer;
    private CompositeDisposable disposables;
    /**
     * Assigned in onViewCreated, which runs before onResume reads it in
     * subscribeAdAfterFirstFrame.
     */
    private Observable<ExoPlayerFragment.State> playerState;

    // Detaches itself from the view model's ad updates on the first update
    private final Observer<AdResult> adObserver = adResult -> viewModel.getAdLiveData().removeObserver(this.adObserver);

    private final View.OnClickListener downloadClickListener = view -> Main.openPremiumPage(getContext());

    /**
     * Supplies the first argument of ExoPlayerFragment.newInstance; getPreviewImage supplies the
     * second.
     */
    private String getPreviewVideoUrl() {
        return ThemeUtils.getPremiumPreviewVideo(getContext());
    }

    private boolean hasAdContainerChildren() {
        if (adContainer == null) {
            return false;
        }
        return adContainer.getChildCount() > 0;
    }

    /**
     * Tries the app-install id, then the content id, then the generic one, and styles only the
     * first view found; if none exists the ad view is left unchanged.
     */
    private void applyCallToAction(View adView) {
        View ctaButton = adView.findViewById(R.id.appinstall_call_to_action);
        if (ctaButton == null) {
            ctaButton = adView.findViewById(R.id.contentad_call_to_action);
        }
        if (ctaButton == null) {
            ctaButton = adView.findViewById(R.id.call_to_action);
        }
        if (ctaButton != null) {
            AdCallToActionHelper.styleCallToAction(ctaButton);
        }
    }

    /**
     * Error results are dropped here as well as upstream; results that are neither native nor
     * unified are ignored, which leaves the slot hidden.
     */
    private void displayNativeAd(AdResult adResult) {
        Log.d("WallpaperDetailFragV2", "displayNative");
        if (adResult.isError()) {
            Log.d("WallpaperDetailFragV2", "displayNative - error. Skipping.");
            return;
        }

        if (adResult.isNativeAd()) {
            final com.google.android.gms.ads.formats.NativeAd ad = ((NativeAdResult) adResult).nativeAd;
            showAdmobNativeAd(ad);
        } else if (adResult.isUnifiedNativeAd()) {
            final UnifiedNativeAd ad = ((UnifiedAdResult) adResult).unifiedNativeAd;
            showAdmobNativeContentAd(ad);
        }
    }

    private void subscribeAdAfterFirstFrame() {
        // An ad already placed survives pause and resume, so a new subscription would only replace
        // it.
        if (hasAdContainerChildren()) {
            return;
        }

        // The ad side keeps only non-error results and the player side only RENDERED_FIRST_FRAME
        // or PREVIEW_IMAGE states; the combining function returns the ad and discards the state,
        // so displayNativeAd receives no player data.
        final Disposable adSubscription = Observable.zip(
                viewModel.getAdStream().filter(adResult -> !adResult.isError()).firstElement().toObservable(),
                playerState.filter(state -> ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state) || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state)),
                (adResult, ignored) -> adResult
        ).subscribe(this::displayNativeAd, e -> Log.e("WallpaperDetailFragV2", "displayAdAfterFirstVideoFrame", e));

        getDisposables().add(adSubscription);
    }

    private void showAdmobNativeAd(com.google.android.gms.ads.formats.NativeAd nativeAd) {
        View adView = new NativeAdViewBuilder(getContext())
                .createNativeAdView(nativeAd, R.layout.admob_native_big_premiumapp);
        // Clearing first keeps at most one ad view in the slot, and visibility is restored because
        // onViewCreated hides the container.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        applyCallToAction(adView);
    }

    private void showAdmobNativeContentAd(UnifiedNativeAd nativeContentAd) {
        View adView = new NativeAdViewBuilder(getContext())
                .createUnifiedNativeAdView(nativeContentAd, R.layout.admob_native_big_premiumapp);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        applyCallToAction(adView);
    }

    private CompositeDisposable getDisposables() {
        // Replaced when missing or when isDisposed() is true; onPause disposes the container, and this
        // check lets the next subscription start in a new one.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    private String getPreviewImage() {
        return ThemeUtils.getPremiumPreview(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Taken from the hosting activity, the same owner PremiumAppActivity uses before calling
        // refreshAd.
        viewModel = ViewModelProviders.of(getActivity()).get(PremiumAppViewModel.class);
        viewModel.refreshAd();
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premiumapp, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
        // Disposing cancels a pending ad subscription; onResume builds a new one unless an ad is
        // already shown.
        if (disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);
        subscribeAdAfterFirstFrame();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hidden until showAdmobNativeAd or showAdmobNativeContentAd places an ad.
        adContainer = view.findViewById(R.id.wallpaper_detail_native_small);
        adContainer.setVisibility(View.GONE);

        downloadButton = view.findViewById(R.id.wallpaper_detail_download);
        downloadButton.setOnClickListener(downloadClickListener);

        final ExoPlayerFragment player = ExoPlayerFragment.newInstance(getPreviewVideoUrl(), getPreviewImage());
        playerState = player.getStateStream();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wallpaper_detail_video, player, "ExoPlayerFragment");
        transaction.commit();

        viewModel.getAdLiveData().observe(getViewLifecycleOwner(), adObserver);

        Bundle params = new Bundle();
        params.putString("Screen", "set_wallpaper");
        analytics.logEvent("Show_Screen", params);
    }
}
