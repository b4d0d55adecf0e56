/*
 * The activity shows the wallpaper carousel in one content container and answers apply requests in
 * one of two ways: it opens a preview screen, or it applies the wallpaper at once. Apply requests
 * and "more wallpapers" requests arrive over the event bus. The activity is registered on the bus
 * only between onResume and onPause, so events posted while it is paused are not handled here. An
 * activity result with code 1234 or 4321 and RESULT_OK sets wallpaperApplied; onResume then pops
 * the preview back stack, clears the flag and shows the follow-up dialogs. When the
 * preview needs a module that is not installed, a wait dialog reports the install result, and on
 * success the apply event is posted again.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.StartupLogger;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.InterstitialAd;
import com.privolor.keyboard.theme.supercolor.config.FeatureFlags;
import com.privolor.keyboard.theme.supercolor.helper.RateUsDialog;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.supercolor.reward.RewardAskOpenNowDialog;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.Checks;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.LogUtils;
import com.privolor.keyboard.theme.utils.ModuleHelper;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WallpaperActivity extends AppCompatActivity {

    /**
     * Set in setUpToolbar and null if no support action bar could be obtained, which is why both
     * the show and hide helpers return early on null.
     */
    private androidx.appcompat.app.ActionBar actionBar;
    private ModuleHelper moduleHelper;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Subscription to the wait dialog's result stream, kept so a manual dismissal can dispose it
     * and a later install result cannot post the apply event again. It is overwritten each time a
     * wait dialog is shown.
     */
    private io.reactivex.disposables.Disposable installWaitDisposable;
    // true if a wallpaper has just been set.
    private boolean wallpaperApplied;

    private Fragment createCarouselFragment() {
        return new WallpapersCarouselFragment();
    }

    /**
     * Creates the analytics instance on first use and returns the cached one on later calls.
     */
    private FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (null == firebaseAnalytics) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return firebaseAnalytics;
    }

    /**
     * Created on first use, bound to this activity's lifecycle, and reused by every later apply
     * event.
     */
    private ModuleHelper getModuleHelper() {
        if (null == moduleHelper) {
            moduleHelper = new ModuleHelper(this, getLifecycle());
        }
        return moduleHelper;
    }

    private void hideActionBar() {
        if (actionBar == null) {
            return;
        }
        actionBar.hide();
    }

    /**
     * False when there is no intent or the intent lacks "extra_show_interstitial", so the ad path
     * in onCreate runs only when the caller opts in.
     */
    private boolean shouldShowInterstitial() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra("extra_show_interstitial", false);
    }

    /**
     * Sends the same shortName and screen to each analytics backend in its own try block, so a
     * failure in one is logged and the others still run.
     */
    private void logWallpaperSet(String shortname) {
        Bundle bundle = new Bundle();
        bundle.putString("shortName", shortname);
        bundle.putString("screen", "wallpaper_activity");
        try {
            getFirebaseAnalytics(this).logEvent("WallpaperSet", bundle);
        } catch (Exception e) {
            Log.e("WallpaperActivity", "onWallpaperSelected", e);
            LogUtils.logException(e);
        }

        try {
            FirebaseAnalytics.getInstance(this).logEvent("WallpaperSet", bundle);
        } catch (Exception e) {
            Log.e("WallpaperActivity", "onWallpaperSelected", e);
            LogUtils.logException(e);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("shortName", shortname);
        params.put("screen", "wallpaper_activity");
        try {
            com.flurry.android.FlurryAgent.logEvent("WallpaperSet", params);
        } catch (Exception e) {
            Log.e("WallpaperActivity", "onWallpaperSelected", e);
            LogUtils.logException(e);
        }
    }

    /**
     * If getSupportActionBar returns null, the field stays null and the title and button settings
     * are skipped rather than failing.
     */
    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.wallpapers_text));
    }

    private void showActionBar() {
        if (actionBar == null) {
            return;
        }
        actionBar.show();
    }

    private void showRateUsDialog() {
        RateUsDialog dialog = new RateUsDialog();
        dialog.show(getSupportFragmentManager(), "RateUsDialog");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the normal back handling, so from the preview it returns to
        // the carousel and from the carousel it leaves the activity.
        super.onBackPressed();
        return true;
    }

    /**
     * Combines the configured videos base URL with a fixed relative path, so the result follows
     * whatever base URL StoragePaths returns.
     */
    public Uri getDefaultWallpaperUri() {
        return Uri.parse(StoragePaths.getVideosBaseUrl(this) + "videos/defaultlivewallpaper.mp4");
    }

    public void popupInstallLiveWallpaper(Uri videoUrl) {
        try {
            // Any exception from building or showing the download dialog is logged and reported,
            // not thrown to the event handler.
            DownloadLiveWallpaperDialog dialog = DownloadLiveWallpaperDialog.newInstance(true, StoragePaths.getVideosBaseUrl(this) + "videos/defaultlivewallpaper.mp4");
            dialog.show(getSupportFragmentManager(), "DownloadLWDialog");
        } catch (Exception e) {
            Log.e("WallpaperActivity", "popupInstallLiveWallpaper", e);
            LogUtils.logException(e);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        com.google.android.play.core.splitcompat.SplitCompat.install(this);
    }

    /**
     * Handles an apply request for a package name and ends in one of three ways: it shows the
     * preview, it waits for the module install, or it applies the wallpaper directly.
     */
    @Subscribe()
    public void on(OnApplyPackage event) {
        Log.d("WallpaperActivity", "onApplyPackage");
        LiveWallpaper wallpaper = AppManager.getInstance(this).getAppByPackageName(event.packageName);
        // If the package is unknown, the installed-app list is refetched with this activity as
        // context and the lookup is tried once more.
        if (wallpaper == null) {
            InstalledAppRepository.get().setContext(this);
            InstalledAppRepository.get().fetchInstalledApps("on apply package");
            wallpaper = AppManager.getInstance(WallpaperActivity.this).getAppByPackageName(event.packageName);
        }
        Checks.verify(wallpaper != null, "did not find wallpaper with packageName " + event.packageName);

        // The preview is used only when the feature flag is on, the event asks for it and the
        // wallpaper is not a LibGdx 3D type; every other case goes to the direct apply branch.
        if (FeatureFlags.getInstance().vfxScreenEnabled && event.showPreviewScreen && !wallpaper.isTypeLibGdx3D()) {
            Log.d("WallpaperActivity", "vfxScreenEnabled && showPreviewScreen");
            if (getModuleHelper().isModuleInstalled()) {
                // Replaces the carousel under the same tag and records the back-stack name
                // "WallpaperPreviewFrag", the same name onResume passes to the fragment manager.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.activity_simple_content, WallpaperPreviewFragment.newInstance(event.packageName), "wallpaper_content_fragment");
                transaction.addToBackStack("WallpaperPreviewFrag");
                transaction.commit();
            } else {
                // Show wait dialog
                io.reactivex.functions.Consumer<WallpaperDialogWaitModuleInstall.Result> onNext = result -> {
                    // On SUCCESS the wait dialog is dismissed and the apply event is posted again,
                    // so on() runs a second time with the module now present. This runs only while
                    // the activity is at least STARTED; otherwise the result is dropped.
                    if (WallpaperDialogWaitModuleInstall.Result.SUCCESS.equals(result)) {
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            // Dismiss the wait dialog
                            Fragment dialog = getSupportFragmentManager().findFragmentByTag("WlpDialogWaitModule");
                            if (dialog instanceof DialogFragment) {
                                ((DialogFragment) dialog).dismiss();
                            }
                            EventBus.getInstance().post(OnApplyPackage.newBuilder()
                                    .packageName(event.packageName)
                                    .showPreviewScreen(true)
                                    .build());
                        }
                    } else if (WallpaperDialogWaitModuleInstall.Result.DISMISSED.equals(result)) {
                        // Unsubscribe from on-install-completed event in case of manual dismiss
                        if (installWaitDisposable != null && !installWaitDisposable.isDisposed()) {
                            installWaitDisposable.dispose();
                        }
                    }
                };
                // The dialog's results feed the consumer above, and errors in the stream are only
                // logged. The tag given when showing the dialog is the one the success path looks
                // up to dismiss it.
                WallpaperDialogWaitModuleInstall dialog = WallpaperDialogWaitModuleInstall.newInstance();
                // Notify when install completes.
                installWaitDisposable = dialog.getResultObservable()
                        .delay(1L, TimeUnit.SECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(onNext, e -> Log.e("WallpaperActivity", "OnApplyPackage", e));
                dialog.show(getSupportFragmentManager(), "WlpDialogWaitModule");
            }
        } else {
            // The apply start is recorded in prefs before WallpaperApplier runs.
            ResourcePrefs.markWallpaperApplyStarted(this);
            WallpaperApplier.apply(this, wallpaper);
            Bundle bundle = new Bundle();
            bundle.putString("shortName", wallpaper.shortName);
            bundle.putString("type", wallpaper.isCustom() ? wallpaper.getCustomType().name().toLowerCase() : "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 1234 and 4321 count as wallpaper-set results. With RESULT_OK, 1234
        // passes "default" and 4321 passes "alternate" under "wallpaper_set"; the value read under
        // "wallpaper_shortname" is then logged, and the flag is set for onResume.
        // Other codes and cancelled results only reach super.
        boolean recognized = false;
        if (1234 == requestCode) {
            recognized = true;
        } else if (4321 == requestCode) {
            recognized = true;
        }

        if (recognized && Activity.RESULT_OK == resultCode) {
            if (requestCode == 1234) {
                wave.themes.prefs.PreferenceStore.putString(this, "wallpaper_set", "default");
            } else if (requestCode == 4321) {
                wave.themes.prefs.PreferenceStore.putString(this, "wallpaper_set", "alternate");
            }
            logWallpaperSet(wave.themes.prefs.PreferenceStore.getString(this, "wallpaper_shortname"));
            wallpaperApplied = true;
            Singular.event("Wallpaper_Applied");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartupLogger startupLogger = StartupLogger.getInstance();
        startupLogger.log("WallpaperActivity - onCreate start");
        setContentView(R.layout.activity_simple_toolbar);
        setUpToolbar();
        // The view model is scoped to the activity, so the detail fragments that fetch it through
        // their activity share this native ad load instead of starting their own.
        WallpaperViewModel viewModel = new ViewModelProvider(this).get(WallpaperViewModel.class);
        if (!FeatureFlags.getInstance().nativeAdPreloadDisabled) {
            viewModel.loadNativeAd();
        }
        // After every back-stack change, action bar visibility follows the fragment now in the
        // content container: hidden for the preview, shown for anything else.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Hide ActionBar when wallpaper preview is displayed.
            if (getSupportFragmentManager().findFragmentById(R.id.activity_simple_content) instanceof WallpaperPreviewFragment) {
                hideActionBar();
            } else {
                showActionBar();
            }
        });
        // The carousel goes in without a back-stack entry, so it is the base screen that popping
        // the preview returns to. A recreated activity keeps the restored fragments.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_simple_content, createCarouselFragment(), "wallpaper_content_fragment");
            transaction.commit();
        }
        // Display interstitial, once per launch and not again when recreated
        if (savedInstanceState == null && shouldShowInterstitial()) {
            // A loaded interstitial is shown at once; otherwise the show is handed to the ad
            // manager's scheduler.
            InterstitialAd interstitial = AdManager.getInstance(getApplicationContext()).getInterstitialAd();
            if (interstitial.isLoaded()) {
                interstitial.show();
            } else {
                // Interstitial not loaded yet.
                AdManager.getInstance(getApplicationContext()).getInterstitialAd().scheduleShow();
            }
        }

    }

    @Subscribe()
    public void onOpenMoreLiveWallpapersEvent(OpenMoreLiveWallpapersEvent event) {
        // If the live wallpaper app is installed, the click is logged and its setup is opened;
        // otherwise the download dialog for the default video is offered.
        if (Main.isPackageInstalled(this, Constants.LIVE_WALLPAPER_APP_PACKAGE)) {
            Bundle bundle = new Bundle();
            bundle.putString("option", "final");
            getFirebaseAnalytics(this).logEvent("click_install_wave_LW", bundle);
            Main.openLiveWallpaperSetup(this);
        } else {
            Uri videoUrl = getDefaultWallpaperUri();
            popupInstallLiveWallpaper(videoUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so bus events are handled only while the
        // activity is in the foreground.
        EventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.register(this);

        // Handle reward logic in the case the user set their wallpaper
        if (wallpaperApplied) {
            // Cleared before anything is shown, so the toast and the follow-up dialog appear only
            // once per applied wallpaper.
            wallpaperApplied = false;
            getSupportFragmentManager().popBackStack("WallpaperPreviewFrag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Toast.makeText(this, R.string.wallpaper_set_success, Toast.LENGTH_LONG).show();
            // The reward prompt needs all three: rewards enabled, the reward dialog not shown
            // before, and a reward available. Otherwise rate-us is offered unless it was already
            // done; if it was, only the toast appears.
            boolean rewardVideo = FeatureFlags.getInstance().rewardsEnabled
                    && !ResourcePrefs.isRewardDialogShown(this)
                    && RewardUtils.isRewardAvailable(this);

            if (rewardVideo) {
                RewardAskOpenNowDialog dialog = RewardAskOpenNowDialog.newInstance(result -> {
                    // Only the positive button opens the daily reward chests; any other result
                    // does nothing.
                    boolean openClicked = RewardAskOpenNowDialog.Result.BUTTON_POSITIVE.equals(result);
                    if (openClicked) {
                        AppUtils.showDailyRewardChests(getSupportFragmentManager());
                    }
                });
                dialog.show(getSupportFragmentManager(), "RewardAskOpenNow");
            } else if (!ResourcePrefs.isRateUsDone(this)) {
                showRateUsDialog();
            }
        }
        StartupLogger startupLogger = StartupLogger.getInstance();
        startupLogger.log("WallpaperActivity - onResume end");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onActivityResult runs after onStart, so a result from the wallpaper setter is acted on
        // in onResume, which pops the preview the same way.
        if (wallpaperApplied) {
            getSupportFragmentManager().popBackStack("WallpaperPreviewFrag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
