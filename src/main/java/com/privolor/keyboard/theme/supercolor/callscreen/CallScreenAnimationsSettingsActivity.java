/*
 * Shows a settings screen for the animated call screen: a looping preview video, a switch that
 * turns the call screen on, a switch for the after-call screen, and a button that opens or offers
 * the promoted call screen app. Turning the call screen on needs the draw-over-other-apps
 * permission. Without it, the enable row becomes a highlighted button that sets a requested flag,
 * starts watching for the grant and opens the system overlay settings. updateSwitches runs at
 * creation and on every resume; it matches the UI to the permission and to CallScreenPrefs, and it
 * turns the call screen on when the user comes back with the permission granted. An ad is
 * requested only after the preview video starts rendering, so with no network no ad is loaded.
 * onPause disposes the ad subscription, pauses the video and cancels the native refresh countdown.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.PromotedAppConfig;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdSettings;
import com.privolor.keyboard.theme.supercolor.ads.AdRequestParams;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.AdCallToActionHelper;
import com.privolor.keyboard.theme.supercolor.ads.BannerAd;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.config.AdLayoutConfig;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionCounters;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.ConsentUtils;
import com.privolor.keyboard.theme.utils.DimensionUtils;
import com.privolor.keyboard.theme.utils.PromotedApps;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class CallScreenAnimationsSettingsActivity extends AppCompatActivity {

    private static final String TAG = "CSAnimationsSettings";
    private AdLayoutConfig adConfig;
    private FirebaseAnalytics analytics;
    private VideoView videoView;
    private ViewGroup nativeAdContainer;
    private ViewGroup enableParent;
    private SwitchCompat enableSwitch;
    private SwitchCompat afterCallSwitch;
    private ViewGroup afterCallContainer;
    private TextView activateText;
    private TextView enableText;
    /**
     * Native ad refresh timer. startCountdown cancels and replaces it, and onPause cancels it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Always reached through getOverlayPermissionRequested, which creates it. updateSwitches
     * writes the field directly only after isOverlayPermissionRequested has run, so it is non-null
     * there.
     */
    private MutableLiveData<Boolean> overlayPermissionRequested;
    private String videoUrl;

    private View blackVideoCover;
    private View loadingView;
    private ImageView thumbnailView;

    /**
     * Set only by the native branch of loadAd. Disposing it in onPause drops a native result that
     * arrives after the screen is left.
     */
    private Disposable adDisposable;
    private CallScreenViewModel viewModel;

    /**
     * Loops the preview. The black cover and loading view stay over the VideoView until the info
     * listener reports the first rendered frame.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = (mp) -> {
        Log.d(TAG, "onPrepared");
        mp.setLooping(true);
        mp.setOnInfoListener((mediaPlayer, what, extra) -> {
            Log.d(TAG, "onInfo what " + what + " extra " + extra);
            // Only MEDIA_INFO_VIDEO_RENDERING_START hides the loading cover and thumbnail and loads
            // the ad. Returning false for other codes leaves them unhandled. If it arrives again,
            // loadAd runs again and replaces the ad container's contents.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                hideLoadingViews();
                hideThumbnail();
                loadAd();
                return true;
            }
            return false;
        });
    };

    private final View.OnClickListener overlayPermissionClickListener = v -> requestOverlayPermission();

    // Waits for the overlay permission and brings this screen back to the front once it is granted.
    private void askForDrawPermissionIfNeeded() {
        // defer makes each subscription call canDrawOverlays afresh instead of capturing one value
        // now. AutoDispose ends the wait when the activity reaches ON_DESTROY, and observeOn puts
        // the restart on the main thread.
        OverlayPermissionUtils.waitForPermission(
                io.reactivex.Observable.defer(() -> io.reactivex.Observable.just(OverlayPermissionUtils.canDrawOverlays(CallScreenAnimationsSettingsActivity.this))))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(CallScreenAnimationsSettingsActivity.this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                        drawPermissionGranted -> {
                            restartActivity();
                        },
                        error -> {
                            Log.e(TAG, "askForDrawPermissionIfNeeded", error);
                        },
                        () -> {
                        });
    }

    /**
     * Starts from the built-in default URL and switches to the paired call screen's video when the
     * loaded config has one. The chosen URL is also kept in the videoUrl field.
     */
    private Uri loadVideoUri() {
        videoUrl = "https://cdn.example/api/sys-files/6262a21493b54_coloredlinesanimatedcaller.mp4";
        // A null config leaves the default URL in place.
        ConfigResponse config = ConfigResponse.load(this);
        if (config != null && config.hasPairedCSA()) {
            videoUrl = config.getPairedCallscreen().getVideoUrl();
        }
        Log.d(TAG, videoUrl);
        return Uri.parse(videoUrl);
    }

    /**
     * Uses only the first true flag in this order: native, banner, alternative, fallback. If none
     * is set, nothing is added and the container stays hidden as initViews left it.
     */
    private void loadAd() {
        if (adConfig.nativeAd) {
            // Results go to displayNativeAd, and errors are only logged.
            adDisposable = viewModel.getCSANativeAd()
                    .subscribe(adResult -> {
                        displayNativeAd(adResult);
                    }, e1 -> {
                        Log.e(TAG, "getCSANativeAd", e1);
                    });
        } else if (adConfig.bannerAd) {
            String adId = getString(R.string.admob_banner_main);
            AdSize adSize = AdSize.SMART_BANNER;
            // The consent state is read from ConsentUtils for each banner and passed into the
            // request.
            boolean shouldShowNonPersonalizedAds = ConsentUtils.isNonPersonalized(this);
            boolean underAgeOfConsent = ConsentUtils.isUnderAgeOfConsent(this);
            AdRequestParams.Builder adParamsBuilder = AdRequestParams.builder();
            adParamsBuilder.setScreen("detail_cs");
            AdRequestParams adParams = adParamsBuilder.build();

            BannerAd ad = new BannerAd(this, adId, adSize, "call_screen", shouldShowNonPersonalizedAds, underAgeOfConsent, adParams);
            ad.load();
            // Removes any ad from an earlier render-start before adding the new banner view.
            nativeAdContainer.removeAllViews();
            nativeAdContainer.addView(ad.getView());
            nativeAdContainer.setVisibility(View.VISIBLE);

        } else if (adConfig.alternativeAd) {
            showAlternativeAd();
        } else if (adConfig.fallbackAd) {
            showFallbackAd();
        }
    }

    private void showFallbackAd() {
    }

    private void showAlternativeAd() {
    }

    /**
     * Renders an older-format native ad into the fixed call-screen layout. Unlike the unified
     * path, this path starts no refresh countdown.
     */
    private void showAdMobNativeAd(NativeAd ad) {
        View adView = new NativeAdViewBuilder(this).createNativeAdView(ad, R.layout.admob_native_csa);
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        AdCallToActionHelper.styleCallToAction(adView.findViewById(R.id.call_to_action));
    }

    private void showAdMobNativeAdView(UnifiedNativeAd ad) {
        // The layout comes from the shared AdLayoutConfig, so the call_to_action id must exist in
        // whichever layout is configured.
        View adView = new NativeAdViewBuilder(this).createUnifiedNativeAdView(ad, AdLayoutConfig.getInstance().nativeAdLayout);
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        AdCallToActionHelper.styleCallToAction(adView.findViewById(R.id.call_to_action));
        // The display count is fixed when the countdown starts. At the end of the countdown it
        // decides whether a fresh native ad is requested.
        startCountdown(AdManager.getInstance(this).getNativeAdLoader().getDisplayCount());
    }

    /**
     * An error result is logged and skipped. A result that is neither native kind is reported back
     * through onNotDisplayed.
     */
    private void displayNativeAd(AdResult result) {
        Log.d(TAG, "displayNative");
        if (result.isError()) {
            Log.d(TAG, "displayNative - error. Skipping.");
        } else if (result.isNativeAd()) {
            // These casts depend on isNativeAd and isUnifiedNativeAd matching the concrete result
            // class.
            showAdMobNativeAd(((NativeAdResult) result).nativeAd);
        } else if (result.isUnifiedNativeAd()) {
            showAdMobNativeAdView(((UnifiedAdResult) result).unifiedNativeAd);
        } else {
            result.onNotDisplayed();
        }
    }

    /**
     * Created lazily with false. It turns true once the user is sent to the system overlay
     * settings, and false again once the return with the permission is handled.
     */
    private MutableLiveData<Boolean> getOverlayPermissionRequested() {
        if (overlayPermissionRequested == null) {
            overlayPermissionRequested = new MutableLiveData<>();
            overlayPermissionRequested.postValue(false);
        }
        return overlayPermissionRequested;
    }

    private boolean isOverlayPermissionRequested() {
        Boolean value = getOverlayPermissionRequested().getValue();
        // postValue sets the value later on the main thread, so getValue can still be null right
        // after creation. That case counts as not requested.
        if (value == null) return false;
        return value;
    }

    /**
     * The video-related views are found only when setUpVideoView ran, hence the null checks.
     */
    private void hideLoadingViews() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (blackVideoCover != null) {
            blackVideoCover.setVisibility(View.GONE);
        }
    }

    private void hideThumbnail() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.GONE);
        }
    }

    private void hideVideo() {
        if (videoView == null) return;
        videoView.setVisibility(View.GONE);
    }

    /**
     * Sets the requested flag before leaving, so updateSwitches on resume can recognise the return
     * from settings. It also starts the grant watcher, opens the overlay settings for this package
     * with request code 9797, and shows a hint. Any exception, such as no activity handling the
     * settings action, is logged and the screen stays as it is.
     */
    private void requestOverlayPermission() {
        try {
            getOverlayPermissionRequested().postValue(true);
            askForDrawPermissionIfNeeded();
            startActivityForResult(
                    new Intent(
                            "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + getPackageName())),
                    9797);

            OverlayPermissionUtils.showOverlayPermissionHint(CallScreenAnimationsSettingsActivity.this);

        } catch (Exception e) {
            Log.e(TAG, "openDrawOverApps", e);
        }
    }

    private void showDownloadDialogIfNeeded() {
        // A false result from launchApp leads to the promo dialog instead.
        if (!AppUtils.launchApp(this, PromotedApps.CALL_SCREEN_APP)) {
            showDownloadLiveWallpaperCSADialog();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adConfig = AdLayoutConfig.getInstance();
        // The layout is chosen by AdLayoutConfig, so every id looked up below must exist in each
        // configured layout.
        setContentView(adConfig.contentLayout);

        // Assumes the theme provides an action bar; a null bar here would throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.caller_themes_caller_animations));

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "csa_settings");
        analytics.logEvent("Show_Screen", bundle);

        RelativeLayout csaContainer = findViewById(R.id.csa_paired_theme_video);
        // Without network the video is never set up, so videoView stays null and only the
        // thumbnail shows. Because ads load on render start, no ad is requested either.
        if (AppUtils.isNetworkConnected(this)) {
            setUpVideoView(csaContainer);
        } else {
            ImageView imgCSAThumb = csaContainer.findViewById(R.id.imgCSAThumb);
            imgCSAThumb.setVisibility(View.VISIBLE);
            ((RelativeLayout) imgCSAThumb.getParent()).setBackgroundColor(Color.TRANSPARENT);
        }

        // Must come before the switch setup, which uses the fields initViews assigns.
        initViews();
        setUpEnableSwitch();
        setUpAfterCallSwitch();

        TextView buttonMoreCSA = findViewById(R.id.buttonMoreCSA);
        buttonMoreCSA.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putString("install_lw_location", "csa_settings")
                    .apply();
            Bundle b = new Bundle();
            b.putString("action", "Show");
            b.putString("label", "csa_settings");
            analytics.logEvent("install_wave_lw_dialog", b);
            showDownloadDialogIfNeeded();
            Log.d(TAG, "more csa clicked");
        });

        // The view model is first used in loadAd, which runs only after a render-start event, so
        // it is assigned by then.
        viewModel = ViewModelProviders.of(this).get(CallScreenViewModel.class);
        ResourcePrefs.setSection(this, "cs");
        ResourcePrefs.setSubsection(this, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cancelling the countdown keeps a refresh load from firing while the screen is in the
        // background.
        if (adDisposable != null) adDisposable.dispose();
        if (videoView != null) videoView.pause();
        if (countDownTimer != null) countDownTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        updateSwitches();
        // Resuming shows the cover and loading view again over a stopped video. The preview stays
        // hidden until the next render-start event, which also runs loadAd again.
        if (videoView != null) {
            showVideo();
            if (!videoView.isPlaying()) {
                showVideoViews();
                videoView.start();
            }
        }

    }

    public void initViews() {
        enableParent = findViewById(R.id.caller_themes_enable_parent);
        enableSwitch = findViewById(R.id.switchEnableCallScreen);
        afterCallSwitch = findViewById(R.id.caller_themes_after_call_switch);
        afterCallContainer = findViewById(R.id.caller_themes_enable_after_call);
        nativeAdContainer = (ViewGroup) findViewById(R.id.native_admob);
        // The container starts hidden; only the loadAd paths make it visible.
        nativeAdContainer.setVisibility(View.GONE);
        activateText = findViewById(R.id.caller_themes_switch_to_activate_text);
        enableText = findViewById(R.id.enable);
        // Needs every view above to be found first, because updateSwitches uses them without null
        // checks.
        updateSwitches();
    }

    private void updateSwitches() {
        boolean isOverlayPermissionGranted = OverlayPermissionUtils.canDrawOverlays(CallScreenAnimationsSettingsActivity.this);
        // With permission, tapping the row only checks the switch, and the switch listener saves
        // the preference. Without permission, tapping the row opens the overlay settings.
        if (isOverlayPermissionGranted) {
            activateText.setVisibility(View.GONE);
            enableParent.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.transparent));
            enableParent.setOnClickListener(enableSwitchClickListener);
            enableText.setTextColor(
                    ContextCompat.getColor(this, R.color.colorTextPrimary));
        } else {
            activateText.setVisibility(View.VISIBLE);
            enableParent.setBackgroundResource(R.drawable.shape_rect_e5516f_rounded_top_4);
            enableParent.setOnClickListener(overlayPermissionClickListener);
            enableText.setTextColor(
                    ContextCompat.getColor(this, R.color.white));
        }
        // The && order matters here. isOverlayPermissionRequested creates the field first, so the
        // setValue below never meets null.
        if (isOverlayPermissionRequested() && isOverlayPermissionGranted) {
            // we have returned from ACTION_MANAGE_OVERLAY_PERMISSION screen with the permission granted
            overlayPermissionRequested.setValue(false);
            CallScreenPrefs.setCallScreenEnabled(this, true);
            recordCallScreenEnabled();
        }
        boolean isCallScreenEnabled = CallScreenPrefs.isCallScreenEnabled(this);
        // The switch shows on only when both the preference and the permission are true. Example:
        // pref true with a revoked permission gives setChecked(false). The listener then returns
        // early because there is no permission, so the pref stays true.
        enableSwitch.setChecked(isCallScreenEnabled && isOverlayPermissionGranted);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing instance in the task receives the intent in
     * onNewIntent instead of a second copy being created.
     */
    private void restartActivity() {
        Intent intent = new Intent(CallScreenAnimationsSettingsActivity.this, CallScreenAnimationsSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void setUpVideoView(RelativeLayout container) {
        videoView = container.findViewById(R.id.keyboardVV);
        blackVideoCover = container.findViewById(R.id.hide_black_video);
        thumbnailView = container.findViewById(R.id.imgCSAThumb);
        loadingView = container.findViewById(R.id.loadingVideoView);

        // Example: a 320 px height gives 320 / 1.778 = 179.98, rounded to a 180 x 320 portrait
        // box.
        float desiredVideoHeight = getResources().getDimension(R.dimen.csa_video_preview_height);
        float paddingOffset = DimensionUtils.dpToPx(10f, this);
        float desiredVideoMarginPx = desiredVideoHeight - paddingOffset;
        // About 16:9, so the width is the height divided by this ratio.
        float videoAspectRatio = 1.778f;
        float desiredVideoHeightPx = Math.round(desiredVideoHeight);
        float computedWidth = desiredVideoHeightPx / videoAspectRatio;
        int newVideoWidth = Math.round(computedWidth);
        Log.d(TAG, "setUpVideoView - desiredVideoHeight " + desiredVideoMarginPx
                + " computedWidth " + computedWidth
                + " width " + newVideoWidth
                + " height " + desiredVideoHeightPx);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newVideoWidth, (int) desiredVideoHeightPx);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(params);

        Uri uri = loadVideoUri();
        videoView.setVideoURI(uri);
        // Keeps the video surface below the window, so the cover, loading view and thumbnail can
        // be drawn over it.
        videoView.setZOrderOnTop(false);

        showVideo();
        videoView.setOnPreparedListener(onPreparedListener);
        // Returning true marks the error as handled, so VideoView shows no error dialog. The
        // static thumbnail takes the video's place.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Log.d(TAG, "what: " + what + " extra: " + extra);
            hideVideo();
            hideLoadingViews();
            showThumbnail();
            return true;
        });
        // The thumbnail is hidden and the covers are shown until onInfo reports render start.
        hideThumbnail();
        showVideoViews();
    }

    /**
     * Only turns the switch on; tapping the row never turns it off. Calling setChecked(true) on an
     * already checked switch fires no listener.
     */
    private final View.OnClickListener enableSwitchClickListener = v -> {
        enableSwitch.setChecked(true);
    };
    private void setUpEnableSwitch() {
        boolean isCallScreenEnabled = CallScreenPrefs.isCallScreenEnabled(this);
        boolean isOverlayPermissionGranted = OverlayPermissionUtils.canDrawOverlays(CallScreenAnimationsSettingsActivity.this);
        // The initial state is set before the listener is attached, so it does not write
        // preferences.
        if (isCallScreenEnabled && isOverlayPermissionGranted) {
            enableSwitch.setChecked(true);
        } else {
            enableSwitch.setChecked(false);
        }
        enableSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Without permission, turning the switch on opens the overlay settings and leaves the
            // pref unchanged, and turning it off is ignored. The switch stays checked until
            // updateSwitches runs on resume.
            if (!OverlayPermissionUtils.canDrawOverlays(CallScreenAnimationsSettingsActivity.this)) {
                if (checked) {
                    requestOverlayPermission();
                }
                return;
            }
            CallScreenPrefs.setCallScreenEnabled(this, checked);
            if (checked) {
                // markEnabled and the battery notice run only on turning on; turning off only
                // saves false.
                CallScreenPrefs.markEnabled(this);
                recordCallScreenEnabled();
            }
        });
    }

    private void setUpAfterCallSwitch() {
        boolean enableAfterCall = CallScreenPrefs.isAfterCallEnabled(this);
        // Set before the listener is attached, so restoring the state does not start or stop the
        // service.
        afterCallSwitch.setChecked(enableAfterCall);
        afterCallSwitch.setOnCheckedChangeListener((button, checked) -> {
            CallScreenPrefs.setAfterCallEnabled(this, checked);
            if (checked) {
                PhoneCallService.start(this);
            } else {
                // Turning the after-call screen off leaves PhoneCallService running while the call
                // screen is still enabled.
                if (!CallScreenPrefs.isCallScreenEnabled(this)) {
                    PhoneCallService.stop(this);
                }
            }
        });
        // Tapping anywhere on the row flips the switch, which goes through the same listener.
        afterCallContainer.setOnClickListener(v -> {
            afterCallSwitch.setChecked(!afterCallSwitch.isChecked());
        });
    }

    /**
     * The counter is a shared static field, so the battery optimisation notice appears only while
     * it is below 1. For example, 0 becomes 1 and the notice shows; later calls see 1 and skip it.
     */
    private void recordCallScreenEnabled() {
        int shows = SessionCounters.callScreenEnabledCount;
        if (shows < 1) {
            SessionCounters.callScreenEnabledCount++;
            AppUtils.notifyBatteryOptimizationIssues(this);
        }
    }

    private void showDownloadLiveWallpaperCSADialog() {
        // The built-in preview URLs are used unless the loaded config names a call screen app,
        // whose preview video and image replace both.
        String videoUrl = "https://cdn.example/api/sys-files/6262a96650948_downloadCSAapp_promo_video.mp4";
        String imgUrl = "https://cdn.example/api/sys-files/6262a8f769da6_downloadCSAapp_promo_image.jpeg";
        ConfigResponse config = ConfigResponse.load(this);
        if (config != null && config.getCallscreenApp() != null) {
            PromotedAppConfig csa = config.getCallscreenApp();
            videoUrl = csa.getPreviewVideo();
            imgUrl = csa.getPreview();
        }
        try {
            // show throws IllegalStateException once the activity state is saved. That case is
            // logged and no dialog appears.
            DownloadLiveWallpaperCSADialog.newInstance(videoUrl, imgUrl)
                    .show(getSupportFragmentManager(), "DownloadLWCSADialog");
        } catch (IllegalStateException e) {
            Log.e(TAG, "showDownloadLiveWallpaperCSADialog", e);
        }
    }

    private void showVideoViews() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (blackVideoCover != null) {
            blackVideoCover.setVisibility(View.VISIBLE);
        }
    }

    private void showThumbnail() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }
    }

    private void showVideo() {
        if (videoView == null) return;
        videoView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs for the native refresh delay with 100 ms ticks that do nothing. On finish it requests a
     * new native ad from the shared loader only if displayCount has reached the minimum. For
     * example, with a minimum of 2, a count of 1 does nothing.
     */
    private void startCountdown(int displayCount) {
        long adDurationMs = AdSettings.getNativeRefreshDelay();
        // Cancelling the previous timer keeps at most one refresh pending.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(adDurationMs, 100) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (displayCount < AdSettings.getNativeRefreshMinDisplays()) {
                    return;
                }
                AdManager.getInstance(CallScreenAnimationsSettingsActivity.this).getNativeAdLoader().loadAd();
            }
        }.start();
    }

}
