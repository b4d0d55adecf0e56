/*
 * Shows one live wallpaper's video preview with a download or apply button and, unless the user is
 * ad-free, a native ad that appears only once three things are ready: the ad, the player's first
 * frame or preview image, and the thumbnail palette. onViewCreated picks the wallpaper from the
 * arguments or from the paired config, embeds an ExoPlayerFragment and keeps its state stream.
 * onResume then refreshes the button and subscribes to ads, and that subscription ends at pause. A
 * button click either calls the share helper, opens a download dialog or posts an apply event, and
 * download dialogs report back through EventBus to onDownloadEvent, which is registered only while
 * resumed. The pendingApply flag carries an apply over to the next onResume, where it is recorded
 * and reported to the rewards view model.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.config.FeatureFlags;
import com.privolor.keyboard.theme.supercolor.config.UiSettings;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.helper.image.BitmapTinter;
import com.privolor.keyboard.theme.supercolor.helper.image.ImageLoaderFactory;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.DimensionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;

import androidx.palette.graphics.Palette;

import com.squareup.otto.Subscribe;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Fragment showing details of a live wallpaper.
 */
public class WallpaperDetailFragmentV2 extends Fragment {

    /**
     * These come from the arguments, or from loadPairedWallpaper when there are none;
     * wallpaperShortName also builds the package name "com.privolor.livewallpaper." + shortname
     * that is used for disk checks and for apply.
     */
    private String wallpaperShortName, videoUrl, previewPath; // passed in args
    private WallpaperViewModel wallpaperViewModel;
    private RewardsViewModel rewardsViewModel;
    private TextView downloadButton;
    /**
     * Palette of the wallpaper thumbnail, set inside the zip in subscribeToAds just before
     * displayAd runs, so applyCtaBackground sees the palette from the same load.
     */
    private Palette nativeAdPalette;
    private ViewGroup nativeSmallContainer, nativeBigContainer;
    private CompositeDisposable adDisposable;
    /**
     * Set by applyWallpaper and consumed by the next onResume, which marks the live wallpaper
     * applied and notifies rewardsViewModel.
     */
    private boolean pendingApply;
    /**
     * Set in onViewCreated from the embedded player; subscribeToAds reads it from onResume, which
     * the fragment lifecycle calls after onViewCreated.
     */
    private Observable<ExoPlayerFragment.State> playerStateStream; // state of the ExoPlayer

    private FirebaseAnalytics analytics;

    // Observer of changes in ad state
    private final Observer<AdResult> adObserver = adResult -> {
        // The first delivered value, error or not, ends the observation, so the lambda runs at
        // most once per registration in onViewCreated.
        wallpaperViewModel.getNativeAdLiveData().removeObserver(this.adObserver);  // remove observer as we don't need it anymore
    };

    private void openMoreWallpapers() {
        EventBus.getInstance().post(new OpenMoreLiveWallpapersEvent());
    }

    /**
     * Resets videoUrl first, so a config without a paired wallpaper leaves an empty video name;
     * wallpaperShortName is only set by the config or by the package check, and otherwise keeps
     * its earlier value (null on a fresh fragment), which makes isPairedLivewallpaperMissing true.
     */
    private void loadPairedWallpaper() {
        videoUrl = "";

        ConfigResponse configResponse = ConfigResponse.load(getActivity());
        if (!configResponse.isEmpty() && configResponse.hasPairedLW()) {
            wallpaperShortName = configResponse.getPairedWallpaper().shortname;
            videoUrl = configResponse.getPairedWallpaper().shortname + ".mp4";
        }

        // this package always uses a fixed paired wallpaper
        if ("com.privolor.keyboard.theme.supercolorkey".equals(getContext().getApplicationContext().getPackageName())) {
            // The package check runs after the config lookup, so for that package it overrides
            // whatever the config supplied.
            wallpaperShortName = "christmasevelivewallpaper";
            videoUrl = wallpaperShortName + ".mp4";
        }
    }

    private void loadArguments() {
        Bundle args = getArguments();

        // Missing keys fall back to "", so a bundle without a short name counts as a missing
        // paired wallpaper, and an empty preview path uses the bundled thumbnail.
        wallpaperShortName = args.getString("arg_wallpaper_shortname", "");
        videoUrl = args.getString("arg_wallpaper_video_url", "");
        previewPath = args.getString("arg_wallpaper_preview_por", "");
    }

    private void updateDownloadButtonText() {
        String packageName = "com.privolor.livewallpaper." + wallpaperShortName;

        boolean appResourcesExist = AppDiskManager.appResourcesExist(getContext(), packageName, wallpaperShortName);
        boolean resourcesApplied = ResourcePrefs.isWallpaperUnlocked(getContext());

        // Shows apply when there is nothing to download (no short name) or when the files are on
        // disk and the unlocked flag is set, and unlock otherwise. For example, files present with
        // the flag false gives unlock. The flag is read without any wallpaper name.
        int buttonTextResId = (isPairedLivewallpaperMissing() || (appResourcesExist && resourcesApplied))
                ? R.string.apply : R.string.unlock;

        downloadButton.setText(buttonTextResId);
    }

    private Observable<ExoPlayerFragment.State> playerReadyStream() {
        // Passes only the states that mean something is on screen: the first rendered video frame
        // or the fallback preview image. Each such state can emit, but the zip in subscribeToAds
        // takes just the first.
        return playerStateStream.filter(state ->
                ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state) ||
                        ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state)
        );
    }

    private void applyWallpaper(String packageName) {
        Log.d("WallpaperDetailFragV2", "applyWallpaper");

        // Read on the next onResume, which records the apply and notifies the rewards view model.
        pendingApply = true;

        EventBus.getInstance().post(OnApplyPackage
                .newBuilder()
                .packageName(packageName)
                .showPreviewScreen(true)
                .build());
    }

    private void applyCtaBackground(View nativeView) {
        if (nativeView == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Tries the vibrant swatch, then dark vibrant, then light vibrant, and uses the color
        // resource when none exists or no palette was loaded.
        Palette.Swatch nativeCtaColor = null;
        if (nativeAdPalette != null) {
            nativeCtaColor = nativeAdPalette.getVibrantSwatch();
            if (nativeCtaColor == null) {
                nativeCtaColor = nativeAdPalette.getDarkVibrantSwatch();
            }
            if (nativeCtaColor == null) {
                nativeCtaColor = nativeAdPalette.getLightVibrantSwatch();
            }
        }

        int ctaBackground = nativeCtaColor == null
                ? androidx.core.content.ContextCompat.getColor(context, R.color.detail_native_cta)
                : nativeCtaColor.getRgb();

        // The single entry uses an empty state set, which matches every state, so the rounded 30dp
        // drawable shows whether the view is pressed, focused or neither.
        StateListDrawable stateListDrawableFocused = new StateListDrawable();

        PaintDrawable drawableNormal = new PaintDrawable(ctaBackground);
        drawableNormal.setCornerRadius(DimensionUtils.dpToPx(30.0F, context));
        stateListDrawableFocused.addState(new int[]{}, drawableNormal);

        nativeView.setBackground(stateListDrawableFocused);
    }

    /**
     * Drops error results and completes after the first good ad, so the zip in subscribeToAds
     * fires at most once per subscription.
     */
    private Observable<AdResult> adStream() {
        return wallpaperViewModel.getNativeAdStream()
                .filter(adResult -> !adResult.isError())
                .firstElement()
                .toObservable();
    }

    /**
     * Loads the thumbnail from the preview URL or from the bundled drawable on the main thread,
     * then maps the bitmap to a Palette through BitmapTinter with a fixed color argument. A load
     * failure reaches the error handler in subscribeToAds.
     */
    private Single<Palette> loadThumbnail() {
        Picasso picasso = Picasso.get();
        ImageLoaderFactory.ImageRequestBuilder builder = ImageLoaderFactory.newBuilder();
        builder.setPicasso(picasso);

        if (StringUtils.isNotEmpty(previewPath)) {
            builder.setUrl(thumbnailUrl());
        } else {
            // fallback for live wallpapers without a portrait preview
            builder.setResourceId(R.drawable.wallpaper_thumb);
        }
        return Single.create(builder.build()) // wallpaper thumb
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(thumb -> BitmapTinter.generatePalette(thumb, Color.parseColor("#42a847")));
    }

    /**
     * Only native and unified native results produce a view; any other non-error kind is ignored.
     */
    private void displayAd(AdResult adResult) {
        Log.d("WallpaperDetailFragV2", "displayNative");

        if (adResult.isError()) {
            Log.d("WallpaperDetailFragV2", "displayNative - error. Skipping.");
            return;
        }

        if (adResult.isNativeAd()) {
            NativeAdResult nativeAdResult = (NativeAdResult) adResult;
            displayNativeAd(nativeAdResult.nativeAd);
        } else if (adResult.isUnifiedNativeAd()) {
            UnifiedAdResult unifiedAdResult = (UnifiedAdResult) adResult;
            displayUnifiedNativeAd(unifiedAdResult.unifiedNativeAd);
        }
    }

    private void subscribeToAds() {
        // An ad view already in either container means an earlier subscription displayed one, so
        // resuming again does not replace it.
        if (hasNativeAdShown()) {
            return;
        }

        // zip pairs the first item of each source: the first non-error ad, the first ready player
        // state and the thumbnail palette. The ad therefore appears only when all three exist,
        // whichever arrives last. The chain is disposed at ON_PAUSE and resubscribed by onResume
        // unless an ad is already shown.
        Observable.zip(
                adStream(),
                playerReadyStream(), // wait until the first frame or the preview image is shown
                loadThumbnail().toObservable(),
                (adState, state, thumbLoaded) -> {
                    // keep the thumbnail palette for the call-to-action background
                    nativeAdPalette = thumbLoaded;
                    // The ad result passes through unchanged; the player state only gates timing.
                    return adState;
                }
        )
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)))
                .subscribe(this::displayAd, throwable -> Log.e("WallpaperDetailFragV2", "displayAdAfterFirstVideoFrame", throwable));
    }

    /**
     * The packedNativeLayout setting picks both the layout and the container: packed goes to the
     * big container, small goes to the small one. Each container is cleared first so it holds only
     * one ad view.
     */
    private void displayNativeAd(com.google.android.gms.ads.formats.NativeAd ad) {
        NativeAdViewBuilder viewBuilder = new NativeAdViewBuilder(getContext());

        View adView;

        if (UiSettings.getInstance().packedNativeLayout) {
            adView = viewBuilder.createNativeAdView(ad, R.layout.admob_native_packed);
            nativeBigContainer.removeAllViews();
            nativeBigContainer.addView(adView);
            nativeBigContainer.setVisibility(View.VISIBLE);
        } else {
            adView = viewBuilder.createNativeAdView(ad, R.layout.admob_native_small);
            nativeSmallContainer.removeAllViews();
            nativeSmallContainer.addView(adView);
            nativeSmallContainer.setVisibility(View.VISIBLE);
        }

        // If the layout has no call-to-action view, this is null and applyCtaBackground returns
        // without changes.
        View adCallToAction = adView.findViewById(R.id.call_to_action);

        applyCtaBackground(adCallToAction);
    }

    /**
     * Unified ads always use the packed layout in the big container, whatever packedNativeLayout
     * says.
     */
    private void displayUnifiedNativeAd(UnifiedNativeAd ad) {
        NativeAdViewBuilder viewBuilder = new NativeAdViewBuilder(getContext());

        View adView = viewBuilder.createUnifiedNativeAdView(ad, R.layout.admob_native_packed);

        nativeBigContainer.removeAllViews();
        nativeBigContainer.addView(adView);
        nativeBigContainer.setVisibility(View.VISIBLE);

        View adCallToAction = adView.findViewById(R.id.call_to_action);
        applyCtaBackground(adCallToAction);
    }

    /**
     * For example, previewPath "x_por.jpg" gives the images base URL plus "images/x_por.jpg". With
     * no preview path it returns the full resource name of the bundled thumbnail rather than a
     * URL.
     */
    private String thumbnailUrl() {
        if (StringUtils.isNotEmpty(previewPath)) {
            return StoragePaths.getImagesBaseUrl(getContext()) + "images/" + previewPath;
        }

        return getResources().getResourceName(R.drawable.wallpaper_thumb);
    }

    private String getVideoPath() {
        // With an empty videoUrl the path ends in "videos/" with no file name.
        return StoragePaths.getVideosBaseUrl(getContext()) + "videos/" + videoUrl;
    }

    private boolean hasArguments() {
        return getArguments() != null;
    }

    /**
     * Whether the NativeAd is being already shown
     *
     * @return TRUE if the NativeAd is being already shown.
     */
    private boolean hasNativeAdShown() {
        // Child count is the only record of a shown ad; the ad-free branch of onResume removes the
        // children, which makes this false again.
        boolean smallHasChildren = nativeSmallContainer != null && nativeSmallContainer.getChildCount() > 0;
        boolean bigHasChildren = nativeBigContainer != null && nativeBigContainer.getChildCount() > 0;

        return smallHasChildren || bigHasChildren;
    }

    private boolean isPairedLivewallpaperMissing() {
        // True for a null or empty short name, which happens when neither the arguments, the
        // config nor the package check supplied one.
        return StringUtils.isNullOrEmpty(wallpaperShortName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Both view models are scoped to the activity, so other fragments of the same activity
        // share these instances and their ad stream.
        wallpaperViewModel = ViewModelProviders.of(getActivity()).get(WallpaperViewModel.class);
        rewardsViewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
        analytics = FirebaseAnalytics.getInstance(getContext());

        // Starts the ad load before the view exists, so the ad can arrive while the video is still
        // loading; when the flag is off, no load is started here.
        if (FeatureFlags.getInstance().preloadWallpaperNative) {
            wallpaperViewModel.loadNativeAd();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wallpapers_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper_detail_v2, container, false);
    }

    /**
     * Otto delivers this only between onResume and onPause, while the fragment is registered.
     */
    @Subscribe
    public void onDownloadEvent(DialogDissmisedEvent event) {
        if (event == null || StringUtils.isNullOrEmpty(event.packageName)) {
            return;
        }

        // The comparison matches only if shortening the package yields the same form as
        // wallpaperShortName.
        String wallpaperSlug = AppUtils.shortenPackageName(event.packageName);

        /* Update UI when the dismissed dialog was for this wallpaper */
        boolean isResourcesReady = wallpaperSlug.equals(wallpaperShortName);

        if (isResourcesReady) {
            // Marks the wallpaper unlocked before the refresh, so the button can switch to apply
            // when the files are also on disk.
            ResourcePrefs.setWallpaperUnlocked(getContext(), true);
            updateDownloadButtonText();
        }

        // Independent of the name check above: with the flag on, any finished download is applied
        // by its own package name.
        if (FeatureFlags.getInstance().applyAfterDownload && event.isDownloadFinished) {
            applyWallpaper(event.packageName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the more item is handled here; other items go to the default handling.
        if (itemId != R.id.action_more) {
            return super.onOptionsItemSelected(item);
        }

        // remember where the install dialog was opened from
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putString("install_lw_location", "set_wallpaper")
                .apply();
        // Logs the dialog opening with the same label as the stored location, then posts
        // OpenMoreLiveWallpapersEvent.
        Bundle bundle = new Bundle();
        bundle.putString("action", "Show");
        bundle.putString("label", "set_wallpaper");
        analytics.logEvent("install_wave_lw_dialog", bundle);

        openMoreWallpapers();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume; dialog results posted while the fragment is paused
        // are not delivered here.
        EventBus.unregister(this);
        if (adDisposable != null) {
            adDisposable.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);

        // Runs on every resume, so files or unlock state that changed while the fragment was away
        // are picked up.
        updateDownloadButtonText();

        // Ad-free users get any shown ad removed and no new subscription. INVISIBLE keeps the
        // containers' space in the layout, unlike the GONE set in onViewCreated.
        if (ResourcePrefs.isAdFree(getContext())) {
            // remove already shown ads
            if (nativeBigContainer != null) {
                nativeBigContainer.removeAllViews();
                nativeBigContainer.setVisibility(View.INVISIBLE);
            }
            if (nativeSmallContainer != null) {
                nativeSmallContainer.removeAllViews();
                nativeSmallContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            subscribeToAds();
        }

        if (pendingApply) {
            // Cleared before acting, so the bookkeeping runs only once per apply.
            pendingApply = false;

            ResourcePrefs.setLiveWallpaperApplied(getContext());

            rewardsViewModel.onLiveWallpaperApplied();
        }
    }

    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no short name there is nothing to download or apply, so the click goes to
            // Main.shareWallpaper instead.
            if (isPairedLivewallpaperMissing()) {
                Log.d("WallpaperDetailFragV2", "onDownloadClick - isPairedLivewallpaperMissing");
                Main.shareWallpaper(getContext());
                return;
            }

            String packageName = "com.privolor.livewallpaper." + wallpaperShortName;
            String wallpaperSlug = wallpaperShortName;
            boolean resourcesExist = AppDiskManager.appResourcesExist(getContext(), packageName, wallpaperSlug);

            // When the files are not on disk, the dialog opens with false as its second argument,
            // unlike the true used when the files exist but are not unlocked.
            if (!resourcesExist) {
                Log.d("WallpaperDetailFragV2", "onDownloadClick - appResourcesExist false");
                // Suggest wallpaper download
                Bundle bundle = new Bundle();
                bundle.putString("label", "download_default_lw");
                analytics.logEvent("buttonClick", bundle);

                DownloadThemeDialogWithAd
                        .newInstance(packageName, false)
                        .show(getFragmentManager(), "WallpaperDetailFragV2");

                return;
            }

            Log.d("WallpaperDetailFragV2", "onDownloadClick - appResourcesExist");

            boolean resourceReady = ResourcePrefs.isWallpaperUnlocked(getContext());

            // Files on disk and the flag set, so the wallpaper is applied directly.
            if (resourceReady) {
                Log.d("WallpaperDetailFragV2", "resources for " + wallpaperSlug + " already exist. Skipping.");

                Bundle bundle = new Bundle();
                bundle.putString("label", "apply_default_lw");
                analytics.logEvent("buttonClick", bundle);

                applyWallpaper(packageName);
            } else {
                // Suggest wallpaper download
                ResourcePrefs.setWallpaperUnlocked(getContext(), true);

                DownloadThemeDialogWithAd
                        .newInstance(packageName, true)
                        .show(getFragmentManager(), "WallpaperDetailFragV2");
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments, when present, fully replace the paired-config lookup. This must run before
        // the player is built, since the video path and thumbnail URL use these fields.
        if (hasArguments()) {
            loadArguments();
        } else {
            loadPairedWallpaper();
        }

        // Both ad containers start GONE and become visible only when an ad view is added.
        nativeSmallContainer = view.findViewById(R.id.wallpaper_detail_native_small);
        nativeSmallContainer.setVisibility(View.GONE);

        nativeBigContainer = view.findViewById(R.id.wallpaper_detail_native_big);
        nativeBigContainer.setVisibility(View.GONE);

        downloadButton = view.findViewById(R.id.wallpaper_detail_download);
        downloadButton.setOnClickListener(downloadClickListener);

        ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(getVideoPath(), thumbnailUrl());
        // Taken before the transaction commits, so subscribeToAds can filter for the ready states
        // as soon as onResume runs.
        playerStateStream = exoPlayerFragment.getStateStream(); // observe state changes of the ExoPlayer

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // replace on the same container swaps in a fresh player when the view is recreated,
        // instead of stacking a second one.
        fragmentTransaction.replace(R.id.wallpaper_detail_video, exoPlayerFragment, "ExoPlayerFragment");
        fragmentTransaction.commit();

        // Observed with the fragment as lifecycle owner; the observer removes itself after its
        // first value.
        wallpaperViewModel.getNativeAdLiveData().observe(this, adObserver);

        Bundle bundle = new Bundle();
        bundle.putString("Screen", "set_wallpaper");
        analytics.logEvent("Show_Screen", bundle);
    }
}
