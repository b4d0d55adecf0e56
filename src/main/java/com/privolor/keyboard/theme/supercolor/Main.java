/*
 * Runs the home screen of a theme app and the startup sequence that leads to it. onCreate starts a
 * consent check (a geolocation CCPA step, then a GDPR consent request), and remote config is
 * fetched once consent allows it. When remote config is ready, a splash screen runs while a
 * background thread waits up to 8 seconds for a startup ad, then shows that ad or calls
 * finishStartup to wire up the buttons. The flags remoteConfigReady, splashLoadingFinished,
 * pendingAfterLoad and resumedFromBackground pass state between that thread, onStart, onResume and
 * onActivityResult, so startup continues after an ad, permission or reward screen returns.
 * MainViewModel emits UserAction values that actionObserver turns into screen launches, and static
 * helpers open store pages, launch the keyboard or wallpaper apps and send analytics hits.
 */
package com.privolor.keyboard.theme.supercolor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;
import com.facebook.applinks.AppLinkData;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.TimedEvent;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.receiver.DailyReceiver;
import com.privolor.keyboard.theme.supercolor.about.AboutDialog;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.AdSettings;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd;
import com.privolor.keyboard.theme.supercolor.ads.OverlayPromptConfig;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.callscreen.CallScreenAnimationsSettingsActivity;
import com.privolor.keyboard.theme.supercolor.callscreen.CallScreenHelper;
import com.privolor.keyboard.theme.supercolor.callscreen.CallScreenPrefs;
import com.privolor.keyboard.theme.supercolor.callscreen.CallerActivationFragment;
import com.privolor.keyboard.theme.supercolor.callscreen.InstalledWaveApps;
import com.privolor.keyboard.theme.supercolor.callscreen.OverlayPermissionUtils;
import com.privolor.keyboard.theme.supercolor.callscreen.PhoneCallService;
import com.privolor.keyboard.theme.supercolor.config.BestThemeConfig;
import com.privolor.keyboard.theme.supercolor.config.ExitDialogConfig;
import com.privolor.keyboard.theme.supercolor.config.FeatureFlags;
import com.privolor.keyboard.theme.supercolor.config.MainLayoutConfig;
import com.privolor.keyboard.theme.supercolor.config.NativeLayoutConfig;
import com.privolor.keyboard.theme.supercolor.config.PremiumAppConfig;
import com.privolor.keyboard.theme.supercolor.config.RewardConfig;
import com.privolor.keyboard.theme.supercolor.config.StartupAdConfig;
import com.privolor.keyboard.theme.supercolor.config.UiSettings;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardDialog;
import com.privolor.keyboard.theme.supercolor.help.HelpActivity;
import com.privolor.keyboard.theme.supercolor.helper.AnalyticsLogger;
import com.privolor.keyboard.theme.supercolor.helper.DeepLinkData;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.supercolor.helper.UserPropertyHelper;
import com.privolor.keyboard.theme.supercolor.helper.stats.StatsHelper;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.my_data.MyDataActivity;
import com.privolor.keyboard.theme.supercolor.premiumapp.PremiumAppDetailFragment;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.test.MainControlPanel;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperDialog;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.supercolor.wavenotifications.NotificationBundles;
import com.privolor.keyboard.theme.supercolor.wavenotifications.WaveNotificationDialog;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationScheduler;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.ui.view.ProgressDialogHelper;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.ConsentManager;
import com.privolor.keyboard.theme.utils.LogUtils;
import com.privolor.keyboard.theme.utils.SplashTexts;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.UserIdUtils;
import com.privolor.keyboard.theme.utils.WaveApps;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaper.util.AppState;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import wave.themes.data.api.ApiFactory;
import wave.themes.data.api.ThemesRepository;
import wave.themes.prefs.PreferenceStore;

/**
 * Implements the navigation listener so that setupDrawer can register the activity itself with the
 * drawer's NavigationView; drawer picks arrive in onNavigationItemSelected.
 */
public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Each main-screen click handler stores a short key here ("more_themes", "set_keyboard",
     * "set_wallpaper", "best_theme", "rate_theme") before it navigates. The field is static, so it
     * is shared by every instance and readable from other classes.
     */
    public static String lastAction = "";
    /**
     * Built by initAnalytics only when ConsentManager allows analytics. While it is null, every
     * logEvent call returns without sending anything.
     */
    public static Tracker analyticsTracker;
    private FirebaseAnalytics firebaseAnalytics;
    private AnalyticsLogger analyticsLogger;
    /**
     * Filled from the "referrerfbad" query parameter in processDeepLink and, when not empty,
     * URL-encoded as UTF-8, so a value such as "a b" is stored as "a+b".
     */
    public String fbAdReferrer;
    private ImageView highlightView;
    private AboutDialog aboutDialog;
    /**
     * Set to true in finishStartup when the saved ConfigResponse has a paired live wallpaper.
     */
    public boolean hasLiveWallpaper = false;
    /**
     * One-day TimedEvent keyed "one_day_after". onCreate marks it done whenever shouldRun reports
     * it is due.
     */
    private TimedEvent dayTimer;
    /**
     * Built lazily by the first startGlowAnimation call and reused afterwards; stays null until
     * the glow is first needed.
     */
    private AnimatorSet glowAnimator;
    /**
     * Created while the activity is constructed on the main thread, so anything posted to it from
     * the splash thread or from animator callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Deep-link stream: processDeepLink pushes each link here, and the subscription set up in
     * onCreate reacts to it on the main thread.
     */
    private PublishSubject<DeepLinkData> actionSubject;
    /**
     * Receives every config response delivered in onCreate. Being a BehaviorSubject, it replays
     * the latest response to any later subscriber.
     */
    private io.reactivex.subjects.BehaviorSubject<ConfigResponse> configSubject;
    /**
     * Holds the theme fetch, consent, dev-team and deep-link subscriptions. onDestroy clears it,
     * which disposes them but leaves the container usable.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The current subscription to native ad results, made in loadAndDisplayAd and disposed there
     * when the user is ad-free.
     */
    private Disposable nativeAdDisposable;
    private ProgressDialogHelper loadingDialog;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private View loadingOverlay;
    private View rewardGroup;
    private View rewardBadge;
    private TextView setKeyboardButton;
    private TextView setWallpaperButton;
    private View moreThemesView;
    private View dailyRewardView;
    private View bestThemeParent;
    private TextView bestThemeText;
    private View slot3AdLogo;
    private RewardsViewModel rewardsViewModel;
    private ConsentManager consentForm;
    private ConsentInfoUpdateListener consentListener;
    /**
     * Set by processRewardIntent and consumed by the next openWallpaper call, which spends the
     * reward and forwards the reward extra to the wallpaper screen.
     */
    private boolean rewardPending;
    /**
     * Set when a wallpaper request (1234 or 4321) returns RESULT_OK. onResume shows the success
     * toast once and clears the flag.
     */
    private boolean wallpaperSetPending;
    /**
     * Time of the last accepted click. Because it starts at 0, the first click is always accepted.
     */
    private long lastClickTime;
    /**
     * Shared by the four main buttons and the slot-3 daily reward view. finishStartup attaches it
     * only when MainLayoutConfig does not disable clicks.
     */
    private final View.OnClickListener mainClickListener = v -> {
        // isClickThrottled records the time only for accepted clicks, so a tap on any of these
        // buttons within 2 s of the last accepted tap is dropped.
        if (isClickThrottled()) {
            return;
        }
        switch (v.getId()) {

            // With an empty cache, the keyboard and wallpaper handlers fetch themes first and call
            // themselves again once the fetch succeeds.
            case R.id.set_keyboard:
                onSetKeyboardClicked();
                break;
            case R.id.set_wallpaper:
                onSetWallpaperClicked();
                break;
            case R.id.more_themes:
                onMoreThemesClicked();
                break;
            case R.id.best_theme_parent:
                onBestThemeClicked();
                break;

            case R.id.main_btn_daily_reward:
                openRewards();
                break;
            default:
                break;
        }
    };

    private final Observer<Boolean> loadingObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean loading) {
            // A null value counts as not loading, so it hides the overlay.
            int visibility = (loading == null ? Boolean.FALSE : loading) ? View.VISIBLE : View.GONE;
            // Looks up the view on every change by the id loadingOverlay. This is a different id
            // from the loadingOverlay field, which is bound to main_loading_overlay.
            LinearLayout layout = Main.this.findViewById(R.id.loadingOverlay);
            handler.post(() -> layout.setVisibility(visibility));
        }
    };

    /**
     * Maps each UserAction from the view model to a screen. The plain actions open screens with
     * the interstitial flag off, while the _INTERSTITIAL and _NATIVE_FS variants pass true, which
     * the open methods can still override through shouldSkipAds.
     */
    private final Observer<MainViewModel.UserAction> actionObserver = action -> {
        Log.d("Main", "nextActionObserver - next " + action);
        // LiveData can deliver null, for example as its initial value; such values are logged and
        // ignored.
        if (action == null) {
            Log.d("Main", "nextActionObserver - next screen is null. Skipping.");
            return;
        }
        switch (action) {
            case KEYBOARD_DETAIL:
                openKeyboardDetail(false);
                break;
            case WALLPAPER_DETAIL:
                openWallpaper(false);
                break;
            case MORE_THEMES:
                openMoreThemes(false);
                break;
            case PREMIUM_APP: {
                // With PremiumAppConfig enabled, the premium app is shown in-app as a fragment and
                // no analytics are sent. Otherwise its store page opens and both a tracker hit and
                // a Firebase buttonClick are logged.
                if (PremiumAppConfig.get().enabled) {
                    new PremiumAppDetailFragment().show(getSupportFragmentManager(), "WallpaperDetailFragV2");
                    break;
                }
                openPremiumPage(this);
                logEvent("button_click", "free_premium_keyboard", AppUtils.shortenPackageName(ThemeUtils.getPremiumTitle(this)));
                Bundle bundle = new Bundle();
                bundle.putString("label", "free_premium_keyboard");
                getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
                break;
            }
            // MY_DATA and HELP open their activities directly, with no ad handling.
            case MY_DATA:
                startActivity(new Intent(this, MyDataActivity.class));
                break;
            case HELP:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            // Both ad variants of each screen share one branch; the ad type does not change how
            // the screen is opened here.
            case KEYBOARD_DETAIL_INTERSTITIAL:
            case KEYBOARD_DETAIL_NATIVE_FS:
                openKeyboardDetail(true);
                break;
            case WALLPAPER_DETAIL_INTERSTITIAL:
            case WALLPAPER_DETAIL_NATIVE_FS:
                openWallpaper(true);
                break;
            case MORE_THEMES_INTERSTITIAL:
            case MORE_THEMES_NATIVE_FS:
                openMoreThemes(true);
                break;
            default:
                break;
        }
    };

    /**
     * One glow cycle is a 1000 ms start delay, an 800 ms sweep from -800 to 800 px, then a 1000 ms
     * hold at -1000 px, about 2.8 s in all. The start delay applies again each time
     * GlowLoopListener restarts the set, so every loop takes the same time.
     */
    private void startGlowAnimation() {
        if (glowAnimator == null) {
            highlightView.setImageResource(R.drawable.overlay_hint);
            // Parks the highlight off-screen so it is not visible in its layout position during
            // the first start delay.
            highlightView.setTranslationX(-1000f);

            // QUAD_IN_OUT easing makes the sweep accelerate out of the left edge and slow down
            // before the right edge.
            ObjectAnimator sweep = ObjectAnimator.ofFloat(highlightView, View.TRANSLATION_X, -800f, 800f);
            sweep.setDuration(800);
            sweep.setInterpolator(new EasingInterpolator(Ease.QUAD_IN_OUT));
            sweep.setRepeatMode(ValueAnimator.RESTART);

            // Animating from -1000 to -1000 keeps the view off-screen, so this animator only adds
            // a 1000 ms pause between sweeps.
            ObjectAnimator pause = ObjectAnimator.ofFloat(highlightView, View.TRANSLATION_X, -1000f, -1000f);
            pause.setDuration(1000);
            pause.setRepeatMode(ValueAnimator.RESTART);


            glowAnimator = new AnimatorSet();
            // setStartDelay on the set delays the whole sequence, not each child animator.
            glowAnimator.setStartDelay(1000);
            glowAnimator.playSequentially(sweep, pause);
        }
        // Clears the listener left by an earlier call; otherwise two loop listeners would each
        // restart the set when it ends.
        glowAnimator.removeAllListeners();
        glowAnimator.addListener(new GlowLoopListener(glowAnimator));
        glowAnimator.start();
    }

    /**
     * Does nothing before the first glow. cancel() delivers onAnimationCancel and then
     * onAnimationEnd to the loop listener, and the cancelled flag set by the first stops the
     * second from restarting the set.
     */
    private void stopGlowAnimation() {
        if (glowAnimator == null) return;
        glowAnimator.cancel();
        glowAnimator.removeAllListeners();
        if (highlightView != null) {
            // Moves the highlight back off-screen, where a cancelled sweep could otherwise leave
            // it half-way across.
            highlightView.setTranslationX(-1000f);
        }
    }

    // restarts the set when it ends until it is cancelled
    private static class GlowLoopListener extends AnimatorListenerAdapter {
        /**
         * Once set it stays set; startGlowAnimation creates a fresh listener on each call, so a
         * stopped glow can be started again.
         */
        boolean cancelled = false;
        private AnimatorSet animatorSet;

        public GlowLoopListener(AnimatorSet animatorSet) {
            this.animatorSet = animatorSet;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Removing itself also detaches the listener before any later run of the set.
            cancelled = true;
            animatorSet.removeListener(this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The Animator framework also calls onAnimationEnd after a cancel, so without this
            // check a cancel would restart the loop.
            if (!cancelled) {
                animatorSet.start();
            }
        }
    }

    /**
     * Clickable call-screen area wired to callScreenClickListener; it is enabled and disabled
     * together with the main buttons.
     */
    private ViewGroup callScreenParent;
    /**
     * Holds the native ad when UiSettings puts it in the button area, and always holds unified
     * native ads.
     */
    private ViewGroup nativeAdButtonContainer;
    /**
     * Hidden whenever the ad goes into the button container or a center or bottom layout is chosen
     * in finishStartup.
     */
    private View nativeMaxHeight;
    private ViewGroup nativeBottom;
    private CallScreenHelper callScreenHelper;
    /**
     * Hidden in onCreate, but the drawer's call-screen item still triggers it through
     * performClick, which runs its listener even while the button is gone.
     */
    private Button csaButton;
    private TextView debugSplitVariant;
    /**
     * Set when the splash thread finished while the activity was paused. The next onResume then
     * shows the startup ad or finishes startup.
     */
    private boolean resumedFromBackground;
    /**
     * Only one refresh timer runs at a time. onPause cancels it and it is only replaced when
     * another native ad is shown.
     */
    private CountDownTimer nativeRefreshTimer;
    /**
     * consentStartTime is set just before the consent request; the three times feed logProfiling.
     */
    private long consentStartTime;
    private long consentResultTime;
    private long loadDoneTime;

    /**
     * True while startup is on hold for another screen (startup ad, interstitial, overlay
     * permission or reward flow). onResume then continues with the permission check, the reward
     * intent and finishStartup; onStart also hides the loading overlay while it is set.
     */
    private boolean pendingAfterLoad;

    /**
     * True when the activity was recreated from saved state; it lets the splash thread stop
     * waiting for an ad.
     */
    private boolean restoredState;
    /**
     * schedules the rating notification
     **/
    Timer timer = new Timer();
    /**
     * Runs on the Timer's own background thread 10 minutes after onCreate schedules it; onDestroy
     * cancels the timer.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            showRatingNotification();
        }
    };
    /**
     * Taken from NativeFullscreenAd.instance in onCreate; the splash thread polls it to see
     * whether a startup ad is ready.
     */
    private NativeFullscreenAd nativeFullscreenAd;
    /**
     * Set once the splash wait is over, either offline or at the end of the splash thread. Until
     * then displayAd ignores ad results and onBackPressed ignores the back key.
     */
    private boolean splashLoadingFinished;
    /**
     * Set in onRemoteConfigReady. The splash loop can end early only after this is true, and
     * loadAndDisplayAd returns at once while it is false.
     */
    private boolean remoteConfigReady;
    /**
     * Set to true the first time the looping splash animation repeats.
     */
    private boolean splashAnimRepeated;
    /**
     * Counts taps on the main icon; the seventh tap opens MainControlPanel and resets the count.
     * Taps are not timed, so they add up over the whole session.
     */
    private int logoTapCount;
    /**
     * Shared by the call-screen area and csaButton: logs a csa_settings hit and a Firebase
     * buttonClick, then opens the call-screen animation settings.
     */
    private final View.OnClickListener callScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logEvent("button_click", "csa_settings", ThemeUtils.getMarketUrl());
            Bundle bundle = new Bundle();
            bundle.putString("label", "csa_settings");
            getFirebaseAnalytics(Main.this).logEvent("buttonClick", bundle);
            openCallScreenSettings();
        }
    };

    /**
     * Only the UNKNOWN, REQUIRES_USER_CONFIRMATION, INSTALLED and FAILED statuses are logged. Any
     * other value passes without output.
     */
    private SplitInstallStateUpdatedListener moduleInstallListener = state -> {
        Log.d("Main", "moduleInstallListener - state.status() " + state.status());
        int status = state.status();
        if (status == SplitInstallSessionStatus.UNKNOWN) {
            Log.d("Main", "moduleInstallListener - Status UNKNOWN");
        } else if (status == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION) {
            Log.d("Main", "moduleInstallListener - Status REQUIRES_USER_CONFIRMATION");
        } else if (status == SplitInstallSessionStatus.INSTALLED) {
            Log.d("Main", "moduleInstallListener - Status INSTALLED");
        } else if (status == SplitInstallSessionStatus.FAILED) {
            Log.d("Main", "moduleInstallListener - Install failed with error " + state.errorCode());
        }
    };

    // region splash screen loading

    private SplitInstallManager splitInstallManager;
    private MainViewModel mainViewModel;
    /**
     * Set when a consent form had to be shown while the activity was not resumed or its fragment
     * state was already saved. onResume shows the form and clears the flag.
     */
    private boolean consentFormPending;

    /**
     * Set when the progress animation starts; frames before that are ignored by the update
     * listener.
     */
    private long progressStartTime;
    /**
     * Time of the last splash text change, used to rotate the text every 2.4 s.
     */
    private long lastProgressTickTime;
    /**
     * Once true, the update listener stops computing time-based progress and only mirrors the
     * animation's own progress.
     */
    private boolean progressFinished;

    /**
     * Called from onCreate; the overlay stays visible until hideStartLoading.
     */
    public void showStartLoading() {
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the loading phase: hides the overlay, stops both splash animations and hides
     * loadingScreen when it is present.
     */
    public void hideStartLoading() {
        Log.d("Main", "hideStartLoading ");
        loadingOverlay.setVisibility(View.GONE);
        hideSplash();

        // Null-checked here, unlike in showLoadingScreen, so this method can run even when no view
        // with that id is found.
        View loadingScreen = findViewById(R.id.loadingScreen);
        if (loadingScreen != null) loadingScreen.setVisibility(View.GONE);

    }

    /**
     * Checks consent only at the moment it is called. When analytics are allowed it turns on
     * Firebase collection and builds a tracker from the GAnalytics string with exception
     * reporting, advertising-id collection and automatic activity tracking.
     */
    private void initAnalytics() {
        if (!ConsentManager.isAnalyticsAllowed(this)) return;
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        String google_analytics = getString(R.string.GAnalytics);
        com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
        analyticsTracker = analytics.newTracker(google_analytics);
        analyticsTracker.enableExceptionReporting(true);
        analyticsTracker.enableAdvertisingIdCollection(true);
        analyticsTracker.enableAutoActivityTracking(true);
    }

    private void bindViews() {
        // The test panel and debug label start hidden; MainControlPanel is reached through seven
        // logo taps instead.
        findViewById(R.id.main_testing_cp).setVisibility(View.GONE);

        debugSplitVariant = findViewById(R.id.main_debug_split_variant);
        debugSplitVariant.setVisibility(View.GONE);

        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);

        toolbar = findViewById(R.id.toolbar);

        loadingOverlay = findViewById(R.id.main_loading_overlay);

        setKeyboardButton = findViewById(R.id.set_keyboard);
        setWallpaperButton = findViewById(R.id.set_wallpaper);
        moreThemesView = findViewById(R.id.more_themes);
        dailyRewardView = findViewById(R.id.main_btn_daily_reward);
        bestThemeParent = findViewById(R.id.best_theme_parent);
        bestThemeText = findViewById(R.id.best_theme_text);
        slot3AdLogo = findViewById(R.id.main_slot3_ad_logo);
        mainIcon = findViewById(R.id.main_icon);
        highlightView = findViewById(R.id.main_btn_daily_reward_highlight);
        nativeMaxHeight = findViewById(R.id.main_native_max_height);
        nativeAdButtonContainer = findViewById(R.id.main_native_ad_button);
        nativeBottom = findViewById(R.id.main_native_bottom);
        mainIcon.setOnClickListener(v -> onLogoTapped());
        // The drawer stays locked closed until setupDrawer unlocks it once a consent outcome is
        // known.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        View nativeAd = findViewById(R.id.main_native_ad);
        // Gives the native ad area a white background before any ad is placed in it.
        nativeAd.setBackgroundResource(R.color.white);
    }

    // endregion

    // region splash
    private ImageView mainIcon;
    private LottieAnimationView splashAnim;
    private LottieAnimationView splashProgress;
    private TextView funnySplashText;
    private TextView splashProgressText;
    /**
     * Seconds waited by the splash thread, advanced by 0.2 every 200 ms. The loop ends at 8, or
     * early when the thread jumps it to 8 because it is ready.
     */
    private float splashWaitSeconds = 0;
    // endregion

    private void initRemoteConfig() {

        // Only obtains the analytics instance, and only when StatsHelper enables analytics; the
        // result is not kept.
        if (StatsHelper.isAnalyticsEnabled(this)) FirebaseAnalytics.getInstance(this);

        // 60 minutes is 3600 s; within that window fetchAndActivate serves cached values instead
        // of fetching again.
        long oneHourInSeconds = TimeUnit.MINUTES.toSeconds(60);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setMinimumFetchIntervalInSeconds(oneHourInSeconds);
        remoteConfig.setConfigSettingsAsync(configSettings.build());
        // Defaults from the XML resource are used until a fetch succeeds, and also when it fails.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The completion listener fires on success and on failure alike, so startup continues
        // offline with defaults or cached values.
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> onRemoteConfigReady());
    }

    /**
     * SplashTexts.messages holds string resource ids and must not be empty, since nextInt(0)
     * throws. The text is set through the handler.
     */
    private void showRandomSplashText() {
        Random random = new Random();
        int index = random.nextInt(SplashTexts.messages.length);
        int funnyStringId = SplashTexts.messages[index];

        handler.post(() -> funnySplashText.setText(funnyStringId));

    }

    /**
     * splashAnim loops without end, while splashProgress is driven by hand. Its update listener
     * replaces the animation's own progress with elapsed time over 8000 ms, so the bar fills in
     * the same 8 s the splash thread waits at most. For example, 2000 ms after start the progress
     * is 0.25 and the text reads "25%".
     */
    private void startSplashAnimations() {
        splashAnim.setRepeatCount(ValueAnimator.INFINITE);
        splashAnim.setRepeatMode(ValueAnimator.RESTART);
        splashAnim.setVisibility(View.VISIBLE);
        splashAnim.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                if (!splashAnimRepeated) splashAnimRepeated = true;

            }
        });
        // The loop runs until hideSplash cancels it.
        splashAnim.playAnimation();

        // Plays once, starting from 0.1, until the update listener takes over.
        splashProgress.setRepeatCount(0);
        splashProgress.setVisibility(View.VISIBLE);
        splashProgress.setProgress(0.1f);
        // Matches the 8-second cap in startSplashThread.
        int duration = 8;
        long durationMillis = TimeUnit.SECONDS.toMillis(duration);
        splashProgress.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                showRandomSplashText();
                // The start time and the first text are set only here, in onAnimationStart.
                progressStartTime = System.currentTimeMillis();
                lastProgressTickTime = progressStartTime;

            }
        });
        splashProgress.addAnimatorUpdateListener(animation -> {
            // After completeSplashProgress the animation has been set to 1.0, so the text shows
            // 100%.
            if (progressFinished) {
                setSplashProgress((int) Math.ceil(splashProgress.getProgress() * 100));
                return;
            }
            // Frames that arrive before onAnimationStart are ignored.
            if (progressStartTime <= 0) return;
            long now = System.currentTimeMillis();
            long elapsed = now - progressStartTime;

            // Changes the text once more than 2400 ms have passed since the last change.
            if (now - lastProgressTickTime > 2400) {
                lastProgressTickTime = now;
                showRandomSplashText();
            }


            // update animation
            float progress = elapsed / (float) durationMillis;
            // Past 8 s the computed value goes above 1; for example 9000 ms gives 1.125.
            splashProgress.setProgress(progress);

            // update text progress
            int progressInt = (int) (100 * progress);
            // The text is clamped in setSplashProgress, so 1.125 becomes 112 and is shown as
            // "100%".
            setSplashProgress(progressInt);

        });
        splashProgress.playAnimation();
    }

    private void setSplashProgress(int progressInt) {
        // Keeps the shown value between 0 and 100 whatever the elapsed time.
        if (progressInt < 0) progressInt = 0;
        if (progressInt > 100) progressInt = 100;

        int finalProgressInt = progressInt;
        // Posted because callers include the splash background thread.
        handler.post(() -> splashProgressText.setText(finalProgressInt + "%"));
    }

    /**
     * Called from the splash background thread, so the view change is posted. progressFinished is
     * set first so that the update listener stops overwriting the full bar with time-based values.
     */
    private void completeSplashProgress() {
        if (splashProgress == null) return;
        progressFinished = true;
        handler.post(() -> splashProgress.setProgress(1.0f));
        setSplashProgress(100);
    }

    /**
     * splashAnim stays null until bindSplashViews runs in onRemoteConfigReady, so calls made
     * earlier return without doing anything.
     */
    private void hideSplash() {
        if (splashAnim == null) return;

        splashAnim.setVisibility(View.GONE);
        splashAnim.cancelAnimation();

        splashProgress.setVisibility(View.GONE);
        splashProgress.cancelAnimation();
    }

    private void logProfiling() {
        // Times are in milliseconds and divided by 1000 to print seconds; for example, a start at
        // 1000 and a result at 2500 prints 1.5 s. consentStartTime is only set in requestConsent;
        // when that did not run, both values are measured from 0.
        Log.d("Main", "logProfiling - elapsedGDPR " + (consentResultTime - consentStartTime) / 1000.0F + " s");
        Log.d("Main", "logProfiling - elapsedLoading " + (loadDoneTime - consentStartTime) / 1000.0F + " s");
    }

    private void setupDrawer() {
        // Returns unless consent is completed or CCPA or GDPR is known to be required. The drawer
        // therefore stays locked while the consent outcome is still open.
        if (!ConsentManager.isConsentCompleted(this) && !ConsentManager.isCcpaRequired(this) && !ConsentManager.isGdprRequired(this)) {
            return;
        }
        // The toolbar becomes the action bar so that the toggle can show its drawer icon; the
        // title is hidden.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(toggle);
        // Unlocks the drawer that bindViews locked closed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
    }

    private static void showRateDialog(Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c).setTitle(R.string.rateapp).setMessage(R.string.ifyoulike);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openUrl(c, "market://details?id=" + ThemeUtils.getAppPackageName());
                Bundle bundle = new Bundle();
                bundle.putString("action", "rate_theme_ok");
                FirebaseAnalytics.getInstance(c).logEvent("buttonClick", bundle);
            }
        };
        builder.setPositiveButton(R.string.text_ok, onClickListener);
        builder.setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Bundle bundle = new Bundle();
                bundle.putString("action", "rate_theme_cancel");
                FirebaseAnalytics.getInstance(c).logEvent("buttonClick", bundle);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // The drawer starts closing first, and the chosen action runs 200 ms later.
        drawerLayout.closeDrawer(GravityCompat.START);

        new Handler().postDelayed(() -> {
            switch (item.getItemId()) {
                case R.id.nav_call_screen:
                    // The call-screen and wallpaper items go through performClick, so they reuse
                    // those buttons' listeners, including the click throttle for the wallpaper
                    // button.
                    csaButton.performClick();
                    break;
                case R.id.nav_my_wallpapers:
                    setWallpaperButton.performClick();
                    break;
                case R.id.nav_my_data:
                    openMyData();
                    break;
                case R.id.nav_about:
                    // Dismisses an About dialog that is still showing, so at most one is on
                    // screen.
                    if (aboutDialog != null && aboutDialog.isShowing()) {
                        aboutDialog.dismiss();
                    }
                    aboutDialog = new AboutDialog(Main.this);
                    aboutDialog.show();
                    break;
                case R.id.nav_help:
                    mainViewModel.onHelpClicked();
                    break;
                default:
                    break;

            }
        }, 200);

        // Returning false tells NavigationView not to mark the item as selected.
        return false;
    }

    private void openMyData() {
        mainViewModel.onMyDataClicked();
    }

    /**
     * Throttled when less than 2000 ms have passed since the last accepted click. For example,
     * with an accepted click at t=0, a tap at 1500 ms is dropped and a tap at 2100 ms is accepted.
     * Dropped taps do not move the window.
     */
    private boolean isClickThrottled() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastClickTime;
        if (TimeUnit.SECONDS.toMillis(2L) > elapsed) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    private void onMoreThemesClicked() {
        // Needs a network connection. With cached themes it logs and hands over to the view model;
        // with an empty cache it starts a fetch with a progress dialog. A fetch that returns an
        // empty list ends without calling back, so this cannot loop.
        if (AppUtils.isNetworkConnected(this)) {
            final List<ThemeAttrib> moreKeyboards = ThemesCache.get().getMoreThemes(this);
            if (moreKeyboards != null && !moreKeyboards.isEmpty()) {
                lastAction = "more_themes";
                logEvent("button_click", "more_themes", ThemeUtils.getMarketUrl());
                Bundle bundle = new Bundle();
                bundle.putString("label", "more_themes");
                getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
                mainViewModel.onMoreThemesClicked();
            } else {
                fetchPremiumThemes(true);
            }
        } else {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
        }
    }

    private void onBestThemeClicked() {
        // Unlike the other main buttons, this one has no network check or cache check before the
        // view model is told.
        lastAction = "best_theme";
        logEvent("button_click", "free_premium_keyboard", AppUtils.shortenPackageName(ThemeUtils.getPremiumTitle(this)));
        Bundle bundle = new Bundle();
        bundle.putString("label", "free_premium_keyboard");
        getFirebaseAnalytics(this).logEvent("buttonClick", bundle);

        mainViewModel.onBestThemeClicked();
    }

    /**
     * Fills ThemesCache in the background during onCreate with no progress dialog. A failed fetch
     * still shows its failure toast.
     */
    private void prefetchThemes() {
        fetchKeyboards(false);
        fetchWallpapers(false);
        fetchPremiumThemes(false);
    }

    /**
     * The map step runs on the io scheduler and saves a non-empty result to ThemesCache. It
     * returns true only when the list was non-empty and a dialog was requested; that result calls
     * onSetKeyboardClicked again, which now finds the cache filled. dismissProgress runs in both
     * outcomes, even when no dialog was shown.
     */
    private void fetchKeyboards(boolean showLoadingDialog) {
        if (showLoadingDialog)
            loadingDialog.showProgress(getString(R.string.fetch_themes_loading_dialog_message));

        String marketLink = ThemeUtils.getMarketLink();
        disposables.add(ThemesRepository.get().fetchKeyboards(marketLink, 0)
                .map(themeAttribs -> {
                    boolean success = themeAttribs != null && themeAttribs.size() > 0;
                    if (success) {
                        ThemesCache.get().saveKeyboards(this, themeAttribs);
                    }
                    return success && showLoadingDialog;
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(showKeyboardsDialog -> {
                    loadingDialog.dismissProgress();
                    if (showKeyboardsDialog) {
                        onSetKeyboardClicked();
                    }
                }, throwable -> {
                    loadingDialog.dismissProgress();
                    Toast.makeText(this, "Fetching keyboards failed", Toast.LENGTH_LONG).show();
                    throwable.printStackTrace();
                }));
    }

    /**
     * Works like fetchKeyboards for wallpapers: a non-empty result is cached, and only a
     * dialog-driven success re-enters onSetWallpaperClicked. The "unity" argument is passed
     * through to the repository unchanged.
     */
    private void fetchWallpapers(boolean showLoadingDialog) {
        if (showLoadingDialog)
            loadingDialog.showProgress(getString(R.string.fetch_wallpapers_loading_dialog_message));
        String marketLink = ThemeUtils.getMarketLink();
        disposables.add(ThemesRepository.get().fetchWallpapers(marketLink, 0, "unity")
                .map(walls -> {
                    boolean success = walls != null && walls.size() > 0;
                    if (success) {
                        ThemesCache.get().saveWallpapers(this, walls);
                    }
                    return success && showLoadingDialog;
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(showWallsDialog -> {
                    loadingDialog.dismissProgress();
                    if (showWallsDialog) {
                        onSetWallpaperClicked();
                    }

                }, throwable -> {
                    loadingDialog.dismissProgress();
                    Toast.makeText(this, "Fetching wallpapers failed", Toast.LENGTH_LONG).show();
                    throwable.printStackTrace();
                }));
    }

    /**
     * Works like fetchKeyboards for the more-themes list, re-entering onMoreThemesClicked only
     * after a dialog-driven success with a non-empty result.
     */
    private void fetchPremiumThemes(boolean showDialog) {
        if (showDialog)
            loadingDialog.showProgress(getString(R.string.fetch_more_themes_loading_dialog_message));
        String marketLink = ThemeUtils.getMarketLink();
        disposables.add(ThemesRepository.get().fetchMoreThemes(marketLink, 0).map(themeAttribs -> {
            boolean success = themeAttribs != null && themeAttribs.size() > 0;
            if (success) {
                ThemesCache.get().saveMoreThemes(this, themeAttribs);
            }
            return success && showDialog;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(showMoreThemesDialog -> {
            loadingDialog.dismissProgress();
            if (showMoreThemesDialog) {
                onMoreThemesClicked();
            }
        }, throwable -> {
            loadingDialog.dismissProgress();
            Toast.makeText(this, "Fetching premium themes failed", Toast.LENGTH_LONG).show();
            throwable.printStackTrace();
        }));
    }

    private void onRemoteConfigReady() {
        // Set first because the splash thread and loadAndDisplayAd both wait on this flag.
        remoteConfigReady = true;

        // Starts the interstitial load here unless it has already started, so it may be ready when
        // the splash thread checks.
        if (!mainViewModel.isInterstitialLoadStarted()) mainViewModel.loadInterstitial();
        // Needs the fetched remote config, as it reads the dev_team_user_ids value.
        checkDevTeamUser();
        if (StartupAdConfig.get().enabled) {
            boolean launchedWithNotification = hasNotificationExtra();
            boolean launchedWithSkipStartupAd = hasSkipStartupAdExtra();
            boolean launchedWithRewardAction = isRewardActionLaunch();
            // The startup ad is loaded only when StartupAdConfig enables it and the launch did not
            // come from a notification, a reward action or the skip-startup-ad extra, all of which
            // need the UI at once.
            if (!launchedWithNotification && !launchedWithRewardAction && !launchedWithSkipStartupAd) {
                mainViewModel.loadStartupAd();
            }
        }

        ViewGroup parent = findViewById(R.id.main_parent);
        LayoutInflater li = LayoutInflater.from(this);
        // Inflates the layout chosen by MainLayoutConfig into main_parent; the splash views are
        // bound only after this.
        parent.addView(li.inflate(MainLayoutConfig.get().layoutRes, parent, false));

        // Shows the loading screen, binds the splash views, then starts their animations, in that
        // order because each step needs the views from the one before.
        showLoadingScreen();
        bindSplashViews();
        startSplashAnimations();

        // The splash thread starts last, once remote config is ready and the progress animation is
        // running.
        startSplashThread();

    }

    private void bindSplashViews() {
        splashAnim = findViewById(R.id.main_splash_anim);
        splashProgress = findViewById(R.id.main_splash_progress);
        funnySplashText = findViewById(R.id.main_splash_progress_funny);
        splashProgressText = findViewById(R.id.main_splash_progress_text);

    }

    /**
     * When consent is already completed or not required, sets up the drawer and fetches remote
     * config at once. Otherwise it starts the CCPA check, which goes on to the GDPR request when
     * CCPA does not apply.
     */
    private void checkCcpaAndConsent() {
        if (ConsentManager.isConsentCompleted(this) || ConsentManager.isConsentNotRequired(this)) {
            setupDrawer();
            initRemoteConfig();
        } else {
            if (consentForm == null) consentForm = new ConsentManager(this);
            checkCcpa(this);
        }
    }

    private void checkCcpa(Context context) {
        ApiFactory.GeoLocationService geoLocationService = ApiFactory.create(ApiFactory.GeoLocationService.class);
        getAnalyticsLogger(this).log("ccpa_started");
        // The geolocation lookup times out after 3 s. A null response or region name counts as not
        // required; otherwise the region name is lower-cased and compared with "california".
        disposables.add(geoLocationService.getGeoLocation("YOUR_GEOLOCATION_API_KEY").timeout(3L, TimeUnit.SECONDS)
                .map(response -> response != null && response.getRegionName() != null
                        && response.getRegionName().toLowerCase().equals("california"))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(ccpaRequired -> {
                    // When CCPA applies, the form is shown now or deferred to onResume, and remote
                    // config waits for the consent event handled in onReceiveGdprConsentEvent.
                    if (ccpaRequired) {
                        consentResultTime = System.currentTimeMillis();
                        getAnalyticsLogger(this).log("ccpa_success_required");
                        ConsentManager.setCcpaRequired(context, true);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // Showing a fragment after its state is saved throws
                        // IllegalStateException, so the form waits for onResume in that case.
                        if (AppState.get().state.isResumed() && !fragmentManager.isStateSaved()) {
                            consentForm.showConsentForm(getSupportFragmentManager());
                        } else {
                            consentFormPending = true;
                        }
                        setupDrawer();
                    } else {
                        getAnalyticsLogger(this).log("ccpa_success_not_required");
                        requestConsent(true);
                    }
                }, e -> {
                    // An error or timeout goes on to the GDPR request with false, so the
                    // CCPA-not-required flag is not stored.
                    e.printStackTrace();
                    getAnalyticsLogger(this).log("ccpa_error");
                    requestConsent(false);
                }));
    }

    /**
     * A status of UNKNOWN inside the EEA or an unknown location marks GDPR as required and shows
     * or defers the form; remote config then waits for the consent event. Any other status stores
     * the CCPA flag when passed, turns on personalized ads and fetches remote config. A failed
     * update sets up the drawer and fetches remote config without storing any flags.
     */
    private void requestConsent(boolean ccpaNotRequired) {
        if (consentForm == null) {
            consentForm = new ConsentManager(this);
        }
        consentListener = new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus status) {
                consentResultTime = System.currentTimeMillis();
                if (status == ConsentStatus.UNKNOWN && ConsentInformation.getInstance(Main.this).isRequestLocationInEeaOrUnknown()) {
                    ConsentManager.setGdprRequired(Main.this, true);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (AppState.get().state.isResumed() && fragmentManager != null && !fragmentManager.isStateSaved()) {
                        consentForm.showConsentForm(getSupportFragmentManager());
                    } else {
                        consentFormPending = true;
                    }
                } else {
                    if (ccpaNotRequired) {
                        ConsentManager.setCcpaNotRequired(Main.this, true);
                    }
                    ConsentManager.setPersonalizedAds(Main.this, true);
                    initRemoteConfig();
                }
                // Runs after both branches, and setupDrawer itself returns unless a consent flag
                // allows it.
                setupDrawer();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
                consentResultTime = System.currentTimeMillis();
                setupDrawer();
                initRemoteConfig();
            }
        };
        // Taken just before the request, so logProfiling measures the consent request's duration.
        consentStartTime = System.currentTimeMillis();
        consentForm.requestConsentInfo(consentListener);
    }

    private void openCallScreenSettings() {
        Intent i = new Intent(this, CallScreenAnimationsSettingsActivity.class);
        startActivity(i);
    }

    /**
     * Reached only through seven taps on the main icon.
     */
    private void openControlPanel() {
        Intent i = new Intent(this, MainControlPanel.class);
        startActivity(i);
    }

    private void onLogoTapped() {
        logoTapCount++;
        // For example, the seventh tap brings the count to 7, opens the control panel and starts
        // counting again from 0.
        if (logoTapCount >= 7) {
            logoTapCount = 0;
            openControlPanel();
        }
    }

    private void onSetKeyboardClicked() {

        // Needs a network connection. With an empty keyboard cache it fetches first, and on a
        // successful fetch this method runs again. With a cached list it records the click, logs
        // it and lets the view model choose the next step.
        if (AppUtils.isNetworkConnected(this)) {
            final List<ThemeAttrib> themeAttribList = ThemesCache.get().getKeyboards(this);
            if (themeAttribList == null || themeAttribList.isEmpty()) {
                fetchKeyboards(true);
            } else {
                mainViewModel.onMainButtonClicked();

                lastAction = "set_keyboard";
                logEvent("button_click", "set_keyboard", ThemeUtils.getMarketUrl());
                Bundle bundle = new Bundle();
                bundle.putString("label", "set_keyboard");
                getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
                mainViewModel.onSetKeyboardClicked();
            }

        } else {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
        }

    }

    private void onSetWallpaperClicked() {
        // Same flow as onSetKeyboardClicked, for the wallpaper cache, with the set_wallpaper
        // label.
        if (AppUtils.isNetworkConnected(this)) {
            final List<AppAttrib> wallpapers = ThemesCache.get().getWallpapers(this);
            if (wallpapers == null || wallpapers.isEmpty()) {
                fetchWallpapers(true);
            } else {
                mainViewModel.onMainButtonClicked();

                lastAction = "set_wallpaper";
                logEvent("button_click", "set_wallpaper", ThemeUtils.getMarketUrl());
                Log.d("event", "event: buttonClick");
                Bundle bundle = new Bundle();
                bundle.putString("label", "set_wallpaper");
                getFirebaseAnalytics(this).logEvent("buttonClick", bundle);

                mainViewModel.onSetWallpaperClicked();
            }

        } else {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the interstitial request off once the use count reaches AdSettings' skip threshold,
     * resets AdSessionTracker, and passes the decision to CustomizationActivity as
     * extra_show_interstitial.
     */
    private void openKeyboardDetail(boolean processInterstitial) {
        boolean show = processInterstitial;
        if (shouldSkipAds()) show = false;

        AdSessionTracker.get().reset();
        Intent intent = new Intent(this, CustomizationActivity.class);
        intent.putExtra("extra_show_interstitial", show);
        startActivity(intent);
    }

    /**
     * Same flag handling as the other detail screens, but AdSessionTracker is not reset here.
     */
    private void openMoreThemes(boolean processInterstitial) {
        boolean show = processInterstitial;
        if (shouldSkipAds()) show = false;

        Intent intent = new Intent(this, MoreThemesActivity.class);
        intent.putExtra("extra_show_interstitial", show);
        startActivity(intent);
    }

    /**
     * Applies the same ad rule as openKeyboardDetail and also hands over a pending reward.
     */
    private void openWallpaper(boolean processInterstitial) {
        boolean show = processInterstitial;
        if (shouldSkipAds()) {
            show = false;
        }

        AdSessionTracker.get().reset();
        Intent intent = new Intent(this, WallpaperActivity.class);
        intent.putExtra("extra_show_interstitial", show);

        // A reward is consumed at most once: the flag is cleared after the extra is added.
        if (rewardPending) {
            rewardsViewModel.consumeReward();
            intent.putExtra("extra_reward_action", true);
            rewardPending = false;
        }

        startActivity(intent);
    }

    // region ads

    private void displayAd(AdResult displayingAd) {
        // Ad results that arrive before the splash finishes are ignored. loadAndDisplayAd
        // subscribes again on the next onStart.
        if (!splashLoadingFinished) return;
        Log.d("Main", "displayAd");

        // A null or failed result is logged and nothing is shown.
        if (displayingAd == null || displayingAd.isError()) {
            Log.d("Main", "displayNative - error. Skipping.");

        } else {
            // Empty results show nothing. Native results and unified results go to their own
            // views, and any other type is ignored.
            if (displayingAd.isEmpty()) {
                return;
            } else if (displayingAd.isNativeAd()) {
                NativeAdResult nativeAdResult = (NativeAdResult) displayingAd;
                showNativeAd(nativeAdResult.nativeAd);

            } else if (displayingAd.isUnifiedNativeAd()) {
                UnifiedAdResult unifiedAdResult = (UnifiedAdResult) displayingAd;
                showAdmobNativeAd(unifiedAdResult.unifiedNativeAd);

            }

        }

    }

    private void showNativeAd(NativeAd nativeAd) {
        Log.d("Main", "displayAdmobNative");

        NativeAdViewBuilder viewBuilder = new NativeAdViewBuilder(this);

        ViewGroup parent;
        View adView;
        // UiSettings.nativeInButton chooses the container: the button area with the plus-icon
        // layout, which hides nativeMaxHeight, or main_native_ad with separate content and
        // app-install layouts.
        if (UiSettings.getInstance().nativeInButton) {
            nativeMaxHeight.setVisibility(View.GONE);
            parent = nativeAdButtonContainer;
            adView = viewBuilder.createNativeAdView(
                    nativeAd,
                    R.layout.admob_native_home_plus_icon);
        } else {
            adView = viewBuilder.createNativeAdView(
                    nativeAd,
                    R.layout.admob_customization_native_content,
                    R.layout.admob_customization_native_app_install);
            parent = findViewById(R.id.main_native_ad);
        }
        // Replaces the previous ad in the chosen container.
        parent.removeAllViews();
        // The container is made visible only once it holds the new ad view.
        parent.addView(adView);
        parent.setVisibility(View.VISIBLE);

        // The display count is read at show time and captured by the timer, which later decides
        // whether to reload.
        startNativeRefreshTimer(AdManager.getInstance(this).getNativeAdLoader().getDisplayCount());
    }

    private void showAdmobNativeAd(com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd) {
        Log.d("Main", "displayAdmobNative");

        NativeAdViewBuilder viewBuilder = new NativeAdViewBuilder(this);
        // Unified ads always go into the button container, whatever nativeInButton says.
        nativeMaxHeight.setVisibility(View.GONE);

        View adView = viewBuilder.createUnifiedNativeAdView(
                nativeAd,
                R.layout.admob_native_home_plus_icon);
        nativeAdButtonContainer.removeAllViews();
        nativeAdButtonContainer.addView(adView);
        nativeAdButtonContainer.setVisibility(View.VISIBLE);

        startNativeRefreshTimer(AdManager.getInstance(this).getNativeAdLoader().getDisplayCount());
    }

    /**
     * Cancels any running timer, so a single refresh is pending. After AdSettings' delay, a new ad
     * is requested only when the captured display count meets the minimum; for example, with a
     * minimum of 2, a count of 1 skips the reload and a count of 2 triggers loadAd. The 100 ms
     * ticks do nothing.
     */
    private void startNativeRefreshTimer(int displayCount) {
        long delay = AdSettings.getNativeRefreshDelay();
        if (nativeRefreshTimer != null) {
            nativeRefreshTimer.cancel();
        }
        nativeRefreshTimer = new CountDownTimer(delay, 100L) {
            @Override
            public void onFinish() {
                if (displayCount >= AdSettings.getNativeRefreshMinDisplays()) {
                    AdManager.getInstance(Main.this).getNativeAdLoader().loadAd();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    private void loadAndDisplayAd() {
        // Called from onStart and at the end of the splash; until remote config is ready, nothing
        // is subscribed.
        if (!remoteConfigReady) {
            Log.d("Main", "waterfall loadAndDisplayAd() cancelled; remote config setup not complete");
            return;
        }

        // The ad-free path needs both the stored ad-free flag and the view model's switch. It
        // drops the subscription and empties the button container; INVISIBLE keeps the space the
        // container takes in the layout.
        if (ResourcePrefs.isAdFree(this) && mainViewModel.isAdFreeEnabled()) {
            if (nativeAdDisposable != null) {
                nativeAdDisposable.dispose();
            }
            if (nativeAdButtonContainer != null) {
                nativeAdButtonContainer.removeAllViews();
                nativeAdButtonContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            // Each call subscribes again, so displayAd receives the view model's native ad results
            // from this point on.
            nativeAdDisposable = mainViewModel.getNativeAdResult().subscribe(this::displayAd, e -> Log.e("Main", "getNativeAdResult", e));
        }
    }

    // endregion

    private void checkDeepLink() {
        // Runs on every onResume and reads the link from the current intent. Any exception is
        // wrapped as "Deeplink error" and logged.
        try {
            AppLinkData appLinkData = AppLinkData.createFromActivity(this);
            if (appLinkData != null) {
                processDeepLink(appLinkData);

            }
        } catch (Exception e) {
            LogUtils.logException(new Exception("Deeplink error", e));
        }
    }

    private void processDeepLink(AppLinkData appLinkData) {
        try {
            if (appLinkData == null) {
                Log.w("Main", "processDeepLink - Empty data. Skipping.");
                return;
            }
            Log.d("Main", "processDeepLink");
            // Clears the intent so the next onResume does not process the same link again; the
            // intent helpers below null-check getIntent for this reason.
            setIntent(null);
            Uri uri = appLinkData.getTargetUri();
            // The query parameters are stored in ResourcePrefs as they are, including null for
            // missing ones.
            String keyboardApp = uri.getQueryParameter("keyboardapp");
            ResourcePrefs.setKeyboardApp(this, keyboardApp);
            String firstButton = uri.getQueryParameter("firstbutton");
            ResourcePrefs.setFirstButton(this, firstButton);
            ResourcePrefs.setMainFeature(this, uri.getQueryParameter("mainfeature"));
            String color = uri.getQueryParameter("color");
            ResourcePrefs.setColor(this, color);
            // Only a non-empty color other than "nocolor" sends the test event and raises the test
            // deep-link count.
            if (StringUtils.isNotEmpty(color) && !"nocolor".equals(color)) {
                sendTestDeeplinkEvent();
                ResourcePrefs.incrementTestDeeplinkCount(this);
            }
            Bundle bundle = new Bundle();
            bundle.putString("label", "lw");
            getFirebaseAnalytics(this).logEvent("Main_Feature_Set", bundle);
            // The firstbutton value is recorded as the Ad_Type_KB_or_LW user property in Firebase
            // and in UserPropertyHelper.
            FirebaseAnalytics.getInstance(this).setUserProperty("Ad_Type_KB_or_LW", firstButton);
            UserPropertyHelper.setProperty("Ad_Type_KB_or_LW", firstButton);
            if (StringUtils.isNotEmpty(keyboardApp)) {
                Bundle appBundle = new Bundle();
                appBundle.putString("label", "keyboardapp");
                appBundle.putString("App_Name", keyboardApp);
                getFirebaseAnalytics(this).logEvent("FB_Deep_Link", appBundle);
            }
            fbAdReferrer = uri.getQueryParameter("referrerfbad");
            // Encoded only when present; an encoding failure keeps the raw value.
            if (StringUtils.isNotEmpty(fbAdReferrer)) {
                try {
                    fbAdReferrer = URLEncoder.encode(fbAdReferrer, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Handed to actionSubject, whose subscription in onCreate may show the caller
            // activation screen.
            actionSubject.onNext(DeepLinkData.from(appLinkData));
        } catch (Exception e) {
            // Any failure here, including a link with no target URI, is logged and the rest of the
            // link is skipped.
            LogUtils.logException(new Exception("Deeplink error", e));
        }
    }

    private void startPhoneCallService() {
        // When the caller or call screen is already on, the service is just started again.
        if (CallScreenPrefs.isCallerActive(this) || CallScreenPrefs.isCallScreenEnabled(this)) {
            Log.d("Main", "startPhoneCallService - already enabled. Skipping.");
            PhoneCallService.start(this);
            return;
        }
        if (CallScreenPrefs.isFirstSetupDone(this)) {
            Log.d("Main", "startPhoneCallService - first setup complete. Skipping.");
            return;
        }
        // Marked done before the checks below, so first-time setup is attempted once even when it
        // then stops because other apps are installed.
        CallScreenPrefs.setFirstSetupDone(this, true);

        // Counts other installed apps with the package prefix passed here; if any exist, the call
        // screen is left off.
        int otherWaveAppCount = InstalledWaveApps.count(this, "com.privolor.keyboard");
        boolean otherCallerEnabled = otherWaveAppCount > 0;
        if (otherCallerEnabled) {
            Log.d("Main", "startPhoneCallService - " + otherWaveAppCount + " other Wave apps installed. Skipping.");
            return;
        }
        boolean hasOverlayPermissions = OverlayPermissionUtils.canDrawOverlays(this);
        // With overlay permission the caller is also activated and an event is sent; without it
        // only the call screen flag is turned on.
        if (hasOverlayPermissions) {
            Log.d("Main", "startPhoneCallService - activate caller. Deactivate other callers if exist.");

            sendFirebaseEvent("Caller_Animations_Main_Loading", "caller_activated");
            CallScreenPrefs.setCallerActive(this, true);


        } else {
            Log.d("Main", "startPhoneCallService - missing draw over apps. Call screen animations not enabled.");
        }
        CallScreenPrefs.setCallScreenEnabled(this, true);

        PhoneCallService.start(this);
    }

    // region call screen
    private void setupCallScreen() {
        // Called from finishStartup and whenever a config response has a paired call-screen app.
        CallScreenPrefs.refresh(this);

    }

    private void setupCallScreenAndNotifications() {
        setupCallScreen();
        startPhoneCallService();
    }

    private void initWaveNotifications() {
        // Schedules notification bundles only when NotificationBundles reports they are enabled.
        if (NotificationBundles.isEnabled(this)) {
            new NotificationBundles().schedule(this);
        }
    }

    // endregion

    private void showSimpleDialog(String title, String message, String buttonText) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The string "no_title" means the dialog has no title.
        if (!title.equals("no_title")) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });
        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void openUrl(Context context, String url) {
        // Static so any Context can use it. NEW_TASK allows a start from a non-activity context,
        // and nothing happens when no installed app can handle the URL.
        Log.d("Main", "openURL " + url);
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setData(Uri.parse(url));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (browseIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(browseIntent);
        }
    }

    public static void openPremiumPage(final Context c) {
        // Appends a referrer to the premium URL. The value is percent-encoded once ("%3D" is "=",
        // "%26" is "&") and the plus signs twice ("%252B"), so after one decode the utm_term still
        // reads free%2Bpremium%2Bkeyboard.
        final String APP_PNAME = ThemeUtils.getAppPackageName();
        openUrl(c, ThemeUtils.getPremiumUrl(
                c) + "&referrer=utm_source%3D" + APP_PNAME + "%26utm_medium%3Dkbt_premium%26utm_term%3Dfree%252Bpremium%252Bkeyboard");
    }

    public static void openTheme(final Context c, String REQUIRED_THEME) {
        // A bare name that is not a package name gets the fixed theme package prefix, so "blue"
        // becomes that prefix followed by "blue".
        if (!StringUtils.isPackageName(REQUIRED_THEME)) REQUIRED_THEME = "com.privolor.keyboard.theme." + REQUIRED_THEME;

        if (isPackageInstalled(c, REQUIRED_THEME)) {
            // open the installed theme app
            try {
                // A missing launch intent makes startActivity throw, which ends in the catch
                // below.
                Intent intent = c.getPackageManager().getLaunchIntentForPackage(REQUIRED_THEME);
                c.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                final String PLAYSTORE_REFRENCE = "&referrer=utm_source%3D" + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dkbt_carousel_nonpaired";
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + REQUIRED_THEME + PLAYSTORE_REFRENCE)));

            } catch (android.content.ActivityNotFoundException anfe) {
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play" +
                        ".google.com/store/apps/details?id=" + REQUIRED_THEME)));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // dialogs

    public static boolean isWaveKeyboardInstalled(Context c) {
        // Either the main keyboard package or its alternate counts as installed.
        boolean isWave = isPackageInstalled(c, WaveApps.KEYBOARD_PACKAGE) || isPackageInstalled(c,
                WaveApps.KEYBOARD_PACKAGE_ALT);

        return isWave;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Asks the PackageManager for the package; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void applyTheme(FragmentActivity activity) {
        // With the keyboard app installed, it is launched with the "local" intent type. Otherwise
        // a dialog leads to its download; a dialog that cannot be shown after state save is
        // logged, and the tracker hit is sent in both cases.
        boolean isWaveInstalled = isWaveKeyboardInstalled(activity);
        if (isWaveInstalled) {
            launchWaveKeyboard(activity, "local");
        } else {
            DialogFragment dialog = ForgotApplyKeyboardDialog.newInstance(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "", false);
            try {
                dialog.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboard");
            } catch (IllegalStateException e) {
                LogUtils.logException(e);
                Log.e("Main", "applyTheme", e);
            }
            logEvent("install_wave_dialog", "open", ThemeUtils.getMarketUrl());

        }
    }

    public static void applyThemeLocal(final FragmentActivity activity, final String themePackage, String themeLabel) {
        // A null launch intent means neither keyboard package is installed, so a preview dialog is
        // shown instead.
        final Intent launchIntent = getWaveKeyboardLaunchIntent(activity);
        if (launchIntent == null) {
            showApplyThemeDialog(activity, themePackage, themeLabel);
            return;
        }
        try {
            launchIntent.putExtra("intent_type", "local");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // The theme name is ConfigManager's suffix, a dot and the theme package.
            launchIntent.putExtra("theme_name", ConfigManager.THEME_WAVE_PACKAGE_SUFFIX + "." + themePackage);
            Random rand = new Random();
            // A random request id from 0 to 999 is sent as a string.
            int reqId = rand.nextInt(1000);
            launchIntent.putExtra("rid", String.valueOf(reqId));
            activity.startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // If the launch intent no longer resolves, the install dialog with an ad label is
            // shown.
            showInstallWaveDialog(activity, themePackage);
        }
    }

    public static void launchWaveKeyboard(Context c, String intentType) {

        try {
            // A null intent, when neither package is installed, throws inside the try and is
            // logged by the catch.
            Intent launchIntent = getWaveKeyboardLaunchIntent(c);
            launchIntent.putExtra("intent_type", intentType);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only the "local" type adds this app's package as theme_name and a random request id
            // from 0 to 999.
            if (intentType.equals("local")) {
                launchIntent.putExtra("theme_name", ThemeUtils.getAppPackageName());
                Random rand = new Random();
                int reqId = rand.nextInt(1000);
                launchIntent.putExtra("rid", String.valueOf(reqId));
            }
            c.startActivity(launchIntent);
        } catch (Exception e) {
            LogUtils.logException(e);
            Log.e("Main", "jumpWaveKeyboard", e);
        }

    }

    public static void logEvent(String category, String action, String label) {
        // Does nothing until initAnalytics has created the tracker.
        Tracker tracker = analyticsTracker;
        if (tracker == null) return;
        com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        tracker.send(builder.build());
    }

    private static void showApplyThemeDialog(FragmentActivity activity, String themePackage, String themeLabel) {
        // Dialog variant with a preview of the theme; it is opened from applyThemeLocal when the
        // keyboard is missing.
        DialogFragment dialog = ForgotApplyKeyboardDialog.newInstanceWithPreview(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "", false, true, themePackage, themeLabel);
        try {
            dialog.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboard");
        } catch (IllegalStateException e) {
            LogUtils.logException(e);
            Log.e("Main", "applyTheme", e);
        }
        logEvent("install_wave_dialog", "open", themePackage);
    }

    private static void showInstallWaveDialog(FragmentActivity activity, String themePackage) {
        // Dialog variant with an ad label; it is opened when the keyboard launch intent fails to
        // resolve.
        DialogFragment dialog = ForgotApplyKeyboardDialog.newInstanceWithAdLabel(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "", false, true, themePackage);
        try {
            dialog.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboard");
        } catch (IllegalStateException e) {
            LogUtils.logException(e);
            Log.e("Main", "applyTheme", e);
        }
        logEvent("install_wave_dialog", "open", themePackage);
    }

    private static Intent getWaveKeyboardLaunchIntent(Context c) {
        // Tries the main keyboard package first, then the alternate; returns null when neither has
        // a launch intent.
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(WaveApps.KEYBOARD_PACKAGE);
        if (launchIntent == null) {
            launchIntent = c.getPackageManager().getLaunchIntentForPackage(WaveApps.KEYBOARD_PACKAGE_ALT);
        }
        return launchIntent;

    }
    // endregion

    private void showApplyWallpaperReminder(ForgotApplyWallpaperDialog.NextScreen nextScreen, String reminderCase, boolean fromBack) {
        // Passes the stored wallpaper short name, the screen to open next, whether it came from
        // the back key, and the reminder case label.
        ForgotApplyWallpaperDialog.newInstance(ResourcePrefs.getWallpaperShortName(this), nextScreen, fromBack, reminderCase)
                .show(getSupportFragmentManager(), "ForgotApplyWallpaper");
    }

    private void showApplyThemeReminder(ForgotApplyKeyboardDialog.NextScreen nextScreen, String reminderCase, boolean fromBack) {
        // A dialog that cannot be shown after state save is logged instead of thrown.
        DialogFragment dialog = ForgotApplyKeyboardDialog.newInstance(nextScreen, reminderCase, fromBack);
        try {
            dialog.show(getSupportFragmentManager(), "ForgotApplyKeyboard");
        } catch (IllegalStateException e) {
            LogUtils.logException(e);
            Log.e("Main", "showApplyThemeReminder", e);
        }
    }

    public static void openWaveKeyboardDownload(Context c) {
        // Uses the keyboard's general URL, or the theme URL plus the stored short name when one is
        // set. A referrer with this package, the dialog medium and the market URL is then
        // appended.
        String url = WaveApps.KEYBOARD_URL;
        String shortName = ResourcePrefs.getKeyboardShortName(c);
        if (StringUtils.isNotEmpty(shortName)) {
            url = WaveApps.KEYBOARD_THEME_URL + shortName;
        }

        final String REFERRER = "&referrer=utm_source%3D" + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dkbt_dialog%26utm_term%3Ddownload%252Bwave%252Bkeyboard%26shortName%3D" + ThemeUtils.getMarketUrl();
        url += REFERRER;
        openUrl(c, url);
    }

    public static void openLiveWallpaperSetup(Context c) {
        // The short name comes from the paired wallpaper in the saved config and is empty when
        // there is none. With the wallpaper app installed its detail screen opens; otherwise its
        // store page opens with a referrer, and nothing happens when no app can handle the link.
        String shortName = "";
        ConfigResponse config = ConfigResponse.load(c);
        if (config != null && !config.isEmpty() && config.hasPairedLW()) {
            shortName = config.getPairedWallpaper().shortname;
        }

        if (isPackageInstalled(c, WaveApps.LIVE_WALLPAPER_PACKAGE)) {
            launchWallpaperApp(c, "detail", shortName);
        } else {
            final String APP_PNAME = ThemeUtils.getAppPackageName();
            String url = WaveApps.LIVE_WALLPAPER_URL + "&referrer=utm_source%3D" + APP_PNAME + "%26utm_medium%3Dkbt_setLWButton%26shortName%3D" + shortName;
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(c.getPackageManager()) != null) {
                c.startActivity(i);
            }
        }
    }

    /**
     * writes the wallpaper thumbnail to a file and offers it to set as wallpaper
     **/
    public static void shareWallpaper(Context c) {
        // The file is named after the market URL plus ".jpg" in the app's external files
        // directory. The bundled thumbnail is written as a JPEG at quality 100; a write error is
        // logged, and the chooser is still shown.
        String fname = ThemeUtils.getMarketUrl() + ".jpg";
        File file = new File(c.getExternalFilesDir(null), fname);

        Bitmap bm = BitmapFactory.decodeResource(c.getResources(), R.drawable.wallpaper_thumb);
        try {
            OutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
        }
        // The authority is the package name plus ".provider" and has to match a FileProvider
        // declared for the app.
        Uri uri = FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", file);

        Intent shareIntent = new Intent();
        // ACTION_ATTACH_DATA with a read grant lets the chosen app use the image, for example to
        // set it as wallpaper.
        shareIntent.setAction(Intent.ACTION_ATTACH_DATA);
        shareIntent.setDataAndType(uri, "image/jpeg");
        shareIntent.putExtra("mimeType", "image/jpeg");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(shareIntent, "Select service");
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(chooser);

    }

    public static void launchWallpaperApp(Context c, String appScreen, String shortname) {
        try {
            // A missing wallpaper app gives a null intent here, and the resulting exception is
            // caught and logged.
            Intent intent = c.getPackageManager().getLaunchIntentForPackage(WaveApps.LIVE_WALLPAPER_PACKAGE);
            intent.putExtra("appScreen", appScreen);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Only the "detail" screen receives the short name and a random request id from 0 to
            // 999.
            if (appScreen.equals("detail")) {
                intent.putExtra("shortName", shortname);
                Random rand = new Random();
                int reqId = rand.nextInt(1000);
                intent.putExtra("rid", String.valueOf(reqId));
            }
            c.startActivity(intent);
        } catch (Exception e) {
            Log.e("Main", "jumpWAVELW", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1234 and 4321 store "default" or "alternate" in wallpaper_set on success.
        // The WallpaperSet event is logged for either code whatever the result, and a success also
        // queues the toast for onResume.
        boolean isThemeResult = 1234 == requestCode || 4321 == requestCode;
        if (isThemeResult) {
            // Make sure the request was successful
            if (requestCode == 1234 && resultCode == RESULT_OK) {
                PreferenceStore.putString(this, "wallpaper_set", "default");

            } else if (requestCode == 4321 && resultCode == RESULT_OK) {
                PreferenceStore.putString(this, "wallpaper_set", "alternate");

            }

            String shortName = PreferenceStore.getString(this, "wallpaper_shortname");
            logWallpaperSet(shortName);

            if (RESULT_OK == resultCode) {
                wallpaperSetPending = true;
            }

        }
        // Code 100 is the interstitial started by showInterstitial. Its return sets
        // pendingAfterLoad so that the following onResume continues startup, and RESULT_OK is
        // reported to the view model as an ad click.
        boolean isAdResult = 100 == requestCode;
        if (isAdResult) {
            pendingAfterLoad = true;

            boolean adClicked = RESULT_OK == resultCode;
            if (adClicked) {
                mainViewModel.onInterstitialClicked();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and the back key is ignored while the splash is still
        // loading.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (!splashLoadingFinished) {
            Log.d("Main", "onBackPressed - Splash Loading not finished yet. Skipping.");
            return;
        }
        boolean isWaveInstalled = isWaveKeyboardInstalled(this);
        boolean isMainFeatureLw = ResourcePrefs.isMainFeatureLw(this);
        boolean isSetKeyboardClicked = ResourcePrefs.isSetKeyboardClicked(this);
        boolean isGetKeyboardClicked = ResourcePrefs.isGetKeyboardClicked(this);
        boolean isSetWallpaperClicked = ResourcePrefs.isSetWallpaperClicked(this);
        boolean isApplyWallpaperClicked = ResourcePrefs.isApplyWallpaperClicked(this)
                || ResourcePrefs.isApplyAlternateWallpaperClicked(this);
        Log.d("Main",
                "onBackPressed -\n isWaveKeyboardInstalled " + isWaveInstalled + "\n isMainFeatureLw " + isMainFeatureLw
                        + "\n isSetKeyboardClicked " + isSetKeyboardClicked + "\n isGetKeyboardClicked " + isGetKeyboardClicked
                        + "\n isSetWallpaperClicked " + isSetWallpaperClicked
                        + "\n isApplyWallpaperClicked " + isApplyWallpaperClicked + "\n");
        // With reminders off, the app exits when the keyboard app is installed and asks about it
        // otherwise. With reminders on, the first unfinished step, checked in order, chooses the
        // dialog and its case label. For example, with the live wallpaper as main feature, the
        // wallpaper set and applied but the keyboard not set, case "3" opens the keyboard detail
        // reminder.
        if (!ExitDialogConfig.get().remindersEnabled) {
            if (isWaveInstalled) {
                exitApp();
            } else {
                showExitDialog();
            }
        } else if (isMainFeatureLw) {
            if (!isSetWallpaperClicked) {
                showApplyWallpaperReminder(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_DETAIL, "1", true);
            } else if (isSetWallpaperClicked && !isApplyWallpaperClicked) {
                showApplyWallpaperReminder(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_APPLY, "2", true);
            } else if (isSetWallpaperClicked && isApplyWallpaperClicked && !isSetKeyboardClicked) {
                showApplyThemeReminder(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DETAIL, "3", true);
            } else if (isSetWallpaperClicked && isApplyWallpaperClicked && isSetKeyboardClicked && !isWaveInstalled) {
                showApplyThemeReminder(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "5", true);
            } else {
                exitApp();
            }
        } else if (!isSetWallpaperClicked) {
            showApplyWallpaperReminder(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_DETAIL, "8", true);
        } else if (isSetWallpaperClicked && !isApplyWallpaperClicked) {
            showApplyWallpaperReminder(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_APPLY, "9", true);
        } else if (!isSetKeyboardClicked) {
            showApplyThemeReminder(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DETAIL, "6", true);
        } else if (isSetKeyboardClicked && !isGetKeyboardClicked && !isWaveInstalled) {
            showApplyThemeReminder(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "7", true);
        } else {
            exitApp();
        }
    }

    private void logWallpaperSet(String shortname) {
        // Analytics
        Bundle bundle = new Bundle();
        bundle.putString("shortName", shortname);

        // Every event from here carries the fixed screen "popup_exit".
        String screen = "popup_exit";
        bundle.putString("screen", screen);

        // Each analytics call has its own try block, so a failure in one does not stop the others.
        try {
            getFirebaseAnalytics(this).logEvent("WallpaperSet", bundle);
        } catch (Exception e) {
            Log.e("Main", "onWallpaperSelected", e);
            LogUtils.logException(e);
        }

        try {
            FirebaseAnalytics.getInstance(this).logEvent("WallpaperSet", bundle);
        } catch (Exception e) {
            Log.e("Main", "onWallpaperSelected", e);
            LogUtils.logException(e);
        }

        // flurry
        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("shortName", shortname);
        flurryParams.put("screen", screen);
        try {
            com.flurry.android.FlurryAgent.logEvent("WallpaperSet", flurryParams);
        } catch (Exception e) {
            Log.e("Main", "onWallpaperSelected", e);
            LogUtils.logException(e);
        }
    }

    // region analytics logging

    private FirebaseAnalytics getFirebaseAnalytics(Context c) {
        // Cached on first use, so the context passed on that first call is the one kept.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(c);
        }
        return firebaseAnalytics;
    }

    private AnalyticsLogger getAnalyticsLogger(Context c) {
        // Created lazily on first use and reused afterwards.
        if (analyticsLogger == null) {
            analyticsLogger = new AnalyticsLogger(c);
        }
        return analyticsLogger;
    }

    public void showLoadingScreen() {
        // Not null-checked, so the layout must contain this view by the time onRemoteConfigReady
        // calls this method.
        View loadingScreen = findViewById(R.id.loadingScreen);
        loadingScreen.setVisibility(View.VISIBLE);
    }

    public void startSplashThread() {
        // Offline, startup skips the ad wait and builds the main screen at once. Online, a
        // background thread polls every 200 ms for up to 8 s until remote config is ready and
        // either an ad has loaded or the launch needs the UI straight away. For example, if the
        // interstitial loads at 1.6 s, the counter jumps to 8 and ends at 8.2, so the wait is
        // about 1.8 s plus the final 400 ms.
        final long loadStartTime = System.currentTimeMillis();
        if (!AppUtils.isNetworkConnected(this)) {
            // if offline, skip ads and load default UI
            splashLoadingFinished = true;
            // In this case splashLoadingFinished is set before the loading screen is hidden, so
            // later ad results and the back key are handled.
            hideStartLoading();
            finishStartup();
            return;
        }
        new Thread(() -> {
            splashWaitSeconds = 0;
            // The launch extras are read once, when the thread starts.
            boolean launchedWithNotification = hasNotificationExtra();
            boolean launchedWithReward = hasRewardExtra();
            boolean launchedWithRewardAction = isRewardActionLaunch();
            boolean launchedWithSkipStartupAd = hasSkipStartupAdExtra();
            while (splashWaitSeconds < 8) {
                boolean adLoaded = nativeFullscreenAd.isLoaded() || mainViewModel.isInterstitialLoaded();
                // Notification, reward-action, skip-ad and restored launches skip the wait for an
                // ad.
                boolean needsImmediateUi = launchedWithNotification || launchedWithRewardAction || launchedWithSkipStartupAd
                        || restoredState;

                boolean ready = adLoaded || needsImmediateUi;
                // Setting the counter to 8 makes this the last pass; the loop still adds one more
                // step and sleeps once more.
                if (remoteConfigReady && ready) {
                    Log.d("Main", "Second: " + splashWaitSeconds + " AD LOADED");
                    splashWaitSeconds = 8;
                }

                splashWaitSeconds += 0.2f;
                SystemClock.sleep(200);

            }

            // wait for last progress animation frame
            completeSplashProgress();
            // Gives the posted 100% progress frame time to draw before the UI changes.
            SystemClock.sleep(400);

            // profiling
            loadDoneTime = System.currentTimeMillis();
            logProfiling();

            // Set on the background thread before the UI step is posted.
            splashLoadingFinished = true;

            // continues on the UI thread
            handler.post(() -> {
                // A destroyed activity ends startup here.
                if (isDestroyed()) {
                    Log.d("Main", "startApp - Activity destroyed. Skipping.");
                    return;
                }
                // If paused, the rest is left to onResume through resumedFromBackground.
                if (AppState.get().state.isPaused()) {
                    Log.d("Main", "startApp - Activity paused. Skipping.");
                    resumedFromBackground = true;
                    return;
                }
                // Starts the interstitial load if remote config has not already started it.
                if (!mainViewModel.isInterstitialLoadStarted()) mainViewModel.loadInterstitial();

                // The full-screen native ad comes first; if it is shown, startup waits for
                // onResume with pendingAfterLoad.
                if (nativeFullscreenAd.isLoaded()) {
                    Log.d("Main", "startupFullscreenNative.isLoaded");
                    boolean isShowing = nativeFullscreenAd.show();
                    if (isShowing) {
                        pendingAfterLoad = true;
                        return;
                    }
                } else {
                    Log.d("Main", "startupFullscreenNative not loaded");
                }
                // The interstitial comes next. It returns through onActivityResult with code 100,
                // which sets pendingAfterLoad again.
                if (mainViewModel.isInterstitialLoaded()) {
                    pendingAfterLoad = true;
                    showInterstitial();
                    return;
                }

                // With no startup ad, the banner is set up, and the overlay permission and reward
                // launch are handled before the main screen is built.
                loadAndDisplayAd();
                boolean waitingForPermission = checkOverlayPermission();
                if (waitingForPermission) {
                    askForDrawPermission();
                    pendingAfterLoad = true;
                    return;
                }
                if (launchedWithReward) {
                    processRewardIntent();
                    pendingAfterLoad = true;
                    return;
                }
                hideStartLoading();
                finishStartup();
            });
        }).start();
    }

    private void processRewardIntent() {
        // Does nothing unless the intent carries the reward extra.
        if (!hasRewardExtra()) {
            Log.d("Main", "processRewardPopupIntent - not launched from reward. Skipping.");
            return;
        }
        Log.d("Main", "processRewardPopupIntent");
        // The reward is spent later by openWallpaper, which the view model is asked to open here.
        rewardPending = true;
        mainViewModel.openWallpaperDetail(false);
        // Clears the intent so the same reward launch is not processed twice.
        setIntent(null);
        getAnalyticsLogger(this).logRewardLaunch();

    }

    private void processIntent() {
        // Called at the end of finishStartup, once the main UI is in place. Server notification
        // data takes precedence over a local notification action.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        if (hasNotificationExtra()) {
            if (intent.hasExtra("extra_notification_data")) {
                processWaveNotificationIntent(intent);
            } else if (intent.hasExtra("extra_local_notification_action")) {
                processLocalNotificationIntent(intent);
            }
        }
        if (intent.hasExtra("extra_open_call_screen_themes")) {
            // The extra is removed before the settings open, so the request runs once.
            intent.removeExtra("extra_open_call_screen_themes");
            openCallScreenSettings();
        }
    }

    private void processLocalNotificationIntent(Intent intent) {
        // Four known actions: each "A" action opens the matching detail screen through the view
        // model, and each "B" action shows the matching reminder dialog. Any other value does
        // nothing.
        String notificationAction = intent.getStringExtra("extra_local_notification_action");
        if ("action_open_set_wallpaper_screen".equals(notificationAction)) {
            sendNotificationEvent("Notification_Remind_Lw", "A");
            mainViewModel.openWallpaperDetail(false);
        } else if ("action_open_remind_lw_exit_popup".equals(notificationAction)) {
            sendNotificationEvent("Notification_Remind_Lw", "B");
            showApplyWallpaperReminder(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_APPLY, "B", false);
        } else if ("action_open_set_keyboard_screen".equals(notificationAction)) {
            sendNotificationEvent("Notification_Remind_Kb", "A");
            mainViewModel.openKeyboardDetail(false);
        } else if ("action_open_remind_kb_exit_popup".equals(notificationAction)) {
            sendNotificationEvent("Notification_Remind_Kb", "B");
            showApplyThemeReminder(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "B", false);
        }
    }

    private void processWaveNotificationIntent(Intent intent) {
        // The click is logged first, whatever the notification does next.
        WaveNotification notification = (WaveNotification) intent.getSerializableExtra("extra_notification_data");
        FirebaseAnalytics analytics = getFirebaseAnalytics(this);
        if (analytics == null) {
            Log.d("Main", "processWaveNotificationsIntent - firebaseAnalytics null");
            LogUtils.log("Main", "processWaveNotificationsIntent - firebaseAnalytics null");
        } else {
            analytics.logEvent("Notification", NotificationBundles.createEventBundle("click", notification));
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_notification_data", notification);
        // For "app_screen" notifications only "more_themes" starts an activity, and the method
        // returns without the dialog.
        if ("app_screen".equals(notification.actionType)) {
            String screen = notification.actionValue;
            int screenIndex = -1;
            switch (screen) {
                case "more_themes":
                    screenIndex = 4;
                    break;
                case "new":
                    screenIndex = 1;
                    break;
                case "top":
                    screenIndex = 0;
                    break;
                case "local":
                    screenIndex = 2;
                    break;
                case "custom_theme":
                    screenIndex = 3;
                    break;
                default:
                    break;
            }
            if (screenIndex == 4) {
                startActivity(new Intent(this, MoreThemesActivity.class));
            }
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Any other notification shows its dialog with the notification as argument, but only when
        // the activity is alive and its fragment state is not saved.
        if (!isDestroyed() && !fragmentManager.isStateSaved()) {
            WaveNotificationDialog dialog = new WaveNotificationDialog();
            dialog.setArguments(bundle);
            dialog.show(fragmentManager, "WaveNotificationDialog");
        } else {
            Log.d("Main", "processNotificationsIntent - activity destroyed. Skipping notification dialog.");
            LogUtils.log("Main",
                    "processNotificationsIntent - activity destroyed. Skipping notification dialog.");
        }
    }

    private boolean hasNotificationExtra() {
        // Null-checked because processDeepLink and processRewardIntent set the intent to null.
        Intent intent = getIntent();
        if (intent == null) return false;
        return intent.hasExtra("extra_notification_data") || intent.hasExtra("extra_local_notification_action");
    }

    private boolean hasRewardExtra() {
        Intent intent = getIntent();
        if (intent == null) return false;
        return intent.hasExtra("extra_reward_action");
    }

    private boolean hasSkipStartupAdExtra() {
        Intent intent = getIntent();
        if (intent == null) return false;
        return intent.hasExtra("extra_skip_startup_ad");
    }

    private boolean isRewardActionLaunch() {
        // isCallScreenBlocked returns false, so this is true whenever the reward extra is present.
        return hasRewardExtra() && !isCallScreenBlocked();
    }

    /**
     * Called at the end of the splash, from onResume after a paused startup, or straight away when
     * offline. It builds the main screen and then handles the intent that launched it.
     */
    public void finishStartup() {

        NativeLayoutConfig config = NativeLayoutConfig.get();
        // Hidden or disabled config removes the bottom area. The center and bottom layouts remove
        // nativeMaxHeight and keep nativeBottom as INVISIBLE space; with none of these flags the
        // layout is left as inflated.
        if (config.hidden || config.disabled) {
            // default
            nativeBottom.setVisibility(View.GONE);
        } else if (config.centerLayout) {
            // center
            nativeMaxHeight.setVisibility(View.GONE);
            nativeBottom.setVisibility(View.INVISIBLE);
            showLegacyLayoutA();
        } else if (config.bottomLayout) {
            nativeMaxHeight.setVisibility(View.GONE);
            nativeBottom.setVisibility(View.INVISIBLE);
            showLegacyLayoutB();
        }

        // Call screen and notification scheduling happen only once startup has reached the main
        // screen.
        setupCallScreenAndNotifications();

        LocalNotificationScheduler.schedule(this);

        ConfigResponse configResponse = ConfigResponse.load(this);
        if (!configResponse.isEmpty() && configResponse.hasPairedLW()) {
            // The flag is set only when the saved config is non-empty and has a paired live
            // wallpaper.
            hasLiveWallpaper = true;
        }
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "main_screen");
        getFirebaseAnalytics(this).logEvent("Show_Screen", bundle);
        Log.d("Main", "haslive: " + hasLiveWallpaper);

        rewardBadge = findViewById(R.id.main_reward_badge);
        rewardGroup = findViewById(R.id.main_reward_group);
        // The reward group opens the daily chests directly, without the click throttle.
        rewardGroup.setOnClickListener(v -> openRewards());

        ImageView ic_setkeyboard = findViewById(R.id.main_anim_setkeyboard);
        ImageView ic_setwallpaper = findViewById(R.id.main_anim_setwallpaper);
        ImageView ic_morethemes = findViewById(R.id.more_themes_anim);
        Button rateThemeButton = findViewById(R.id.rate_theme);
        ImageView best_theme = findViewById(R.id.best_theme_anim);

        // With clicks disabled, the main buttons get no listener at all and stay inert.
        if (!MainLayoutConfig.get().clicksDisabled) {
            setKeyboardButton.setOnClickListener(mainClickListener);
            setWallpaperButton.setOnClickListener(mainClickListener);
            moreThemesView.setOnClickListener(mainClickListener);
            bestThemeParent.setOnClickListener(mainClickListener);

            dailyRewardView.setOnClickListener(mainClickListener);
        }
        // The rate button is attached whatever clicksDisabled says and is not throttled. Offline,
        // it shows a simple dialog instead of the rate dialog.
        rateThemeButton.setOnClickListener(v -> {
            lastAction = "rate_theme";
            if (AppUtils.isNetworkConnected(this)) {
                logEvent("button_click", "love_this_theme", ThemeUtils.getMarketUrl());
                Bundle rateBundle = new Bundle();
                rateBundle.putString("label", "love_this_theme");
                getFirebaseAnalytics(this).logEvent("buttonClick", rateBundle);
                showRateDialog(this);

            } else {
                showSimpleDialog("no_title", getString(R.string.you_need_internet), getString(R.string.text_ok));
            }
        });

        View bestThemeAdLogo = findViewById(R.id.best_theme_ad_logo);

        // UiSettings decides whether the best-theme ad logo is shown.
        if (UiSettings.getInstance().hideBestThemeAdLogo) {
            bestThemeAdLogo.setVisibility(View.GONE);
        } else {
            bestThemeAdLogo.setVisibility(View.VISIBLE);
        }
        // The label comes from the stored best-theme name.
        bestThemeText.setText(ResourcePrefs.getBestThemeName(this));
        // feature flag control

        if (BestThemeConfig.get().hidden) {
            bestThemeParent.setVisibility(View.GONE);
        } else {
            bestThemeParent.setVisibility(View.VISIBLE);
        }
        // a/b daily reward vs more button
        if (FeatureFlags.getInstance().dailyRewardInSlot3) {
            moreThemesView.setVisibility(View.GONE);
            slot3AdLogo.setVisibility(View.GONE);
            dailyRewardView.setVisibility(View.VISIBLE);
        } else {
            moreThemesView.setVisibility(View.VISIBLE);
            slot3AdLogo.setVisibility(View.VISIBLE);
            dailyRewardView.setVisibility(View.GONE);
        }

        ResourcePrefs.setMainScreenShown(this, true);

        // Runs after the buttons are wired, so notification actions can open screens.
        processIntent();

        // rewardBadge is bound above, so this is the first call that can update the badge.
        updateRewardBadge();
    }

    private void showLegacyLayoutA() {
    }

    private void showLegacyLayoutB() {
    }

    private boolean isCallScreenBlocked() {
        // Constant, so isRewardActionLaunch depends only on the reward extra.
        return false;

    }

    // endregion

    public void showRatingNotification() {
        // Runs on the Timer thread. A notification is posted only while the stored flag is empty
        // and the main keyboard package is installed; after posting, the flag is set to "1" so it
        // is not posted again.
        final String PREF_KEY_RATING_NOTIFICATION = "rating_notification";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String code = pref.getString(PREF_KEY_RATING_NOTIFICATION, "");
        if (!code.equals("")) {
            return;
        }
        // only show for people with the wave keyboard
        if (!isPackageInstalled(this, WaveApps.KEYBOARD_PACKAGE)) {
            return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, com.privolor.keyboard.theme.supercolor.wavenotifications.NotificationAlarmReceiver.createChannel(this));
        mBuilder.setSmallIcon(R.drawable.ic_stat_default);

        mBuilder.setColor(getResources().getColor(R.color.w_color));
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        mBuilder.setLargeIcon(icon);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(getString(R.string.noti_rate_title));
        mBuilder.setContentText(getString(R.string.noti_rate_second_half));
        Intent resultIntent = new Intent(Intent.ACTION_VIEW);
        resultIntent.setData(Uri.parse("market://details?id=" + ThemeUtils.getAppPackageName()));


        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; the tap opens
        // this app's store page.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id means a later post would replace this notification instead of adding
        // another.
        mNotificationManager.notify(12345, mBuilder.build());

        pref.edit().putString(PREF_KEY_RATING_NOTIFICATION, "1").apply();
    }

    private boolean checkOverlayPermission() {
        // Returns true only when it opened the overlay settings screen: the prompt is not
        // disabled, the permission is missing and the stored preference still asks for it.
        boolean overlayDisabled = OverlayPromptConfig.get().disabled;
        if (overlayDisabled) return false;

        boolean canDrawOverlays = OverlayPermissionUtils.canDrawOverlays(this);
        if (canDrawOverlays) return false;

        boolean shouldRequestPermission = CallScreenPrefs.shouldRequestOverlayPermission(this);
        if (!shouldRequestPermission) return false;

        // Cleared before the settings screen opens, so the user is asked once until something sets
        // the preference again.
        CallScreenPrefs.setShouldRequestOverlayPermission(this, false);

        final int DRAW_OVER_OTHER_APP_PERMISSION = 9797;
        startActivityForResult(
                new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName())),
                DRAW_OVER_OTHER_APP_PERMISSION);
        // Permission watching starts 700 ms after the settings screen is requested.
        handler.postDelayed(() -> OverlayPermissionUtils.watchPermission(this), 700);
        return true;

    }

    private void restartActivity() {
        // CLEAR_TOP with SINGLE_TOP delivers the intent to the existing Main through onNewIntent
        // instead of creating a second one.
        Intent i = new Intent(this, Main.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void askForDrawPermission() {
        // Polls the overlay permission through a deferred Observable and restarts the activity
        // once it is granted. The subscription is disposed at ON_DESTROY, and errors are only
        // logged.
        OverlayPermissionUtils.waitForPermission(io.reactivex.Observable.defer(() -> io.reactivex.Observable.just(OverlayPermissionUtils.canDrawOverlays(this))))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(granted -> {
                    restartActivity();
                }, error -> Log.e("Main", "askForDrawPermissionIfNeeded", error), () -> {
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before fetchDeferredAppLinkData below, because processDeepLink pushes links into
        // it.
        actionSubject = PublishSubject.create();
        // Each processed deep link shows the call-screen activation over the content while it is still to be shown.
        disposables.add(actionSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(link -> CallScreenPrefs.isShowActivation(this))
                .subscribe(link -> getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new CallerActivationFragment()).addToBackStack(null).commit(),
                        e -> Log.e("Main", "actionSubject", e)));
        configSubject = io.reactivex.subjects.BehaviorSubject.create();
        // Created before prefetchThemes and the other fetches that show or dismiss it.
        loadingDialog = new ProgressDialogHelper(this);

        // Initialize Google Mobile Ads SDK
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // A deferred install link is processed through the same path as a link in the launch
        // intent.
        AppLinkData.fetchDeferredAppLinkData(this, data -> this.processDeepLink(data));

        InstalledAppRepository.get().setContext(this);

        InstalledAppRepository.get().fetchInstalledApps("app onCreate()");

        StatsHelper.init(this);

        // These view counts go back to 0 on every onCreate, including recreation after a
        // configuration change.
        ResourcePrefs.setKeyboardViewCount(this, 0);
        ResourcePrefs.setWallpaperViewCount(this, 0);
        ResourcePrefs.setMoreThemesViewCount(this, 0);
        ResourcePrefs.setInterstitialViewCount(this, 0);
        ResourcePrefs.setNativeViewCount(this, 0);

        // Must come before any findViewById below.
        setContentView(R.layout.activity_main);

        // A saved-state bundle means the activity is being recreated, which lets the splash skip
        // waiting for an ad.
        restoredState = savedInstanceState != null;

        // call screen
        callScreenParent = findViewById(R.id.animatedCallScreen);
        // The call-screen area and the hidden csaButton share one listener.
        callScreenParent.setOnClickListener(callScreenClickListener);

        csaButton = findViewById(R.id.btn_csa);
        csaButton.setOnClickListener(callScreenClickListener);
        csaButton.setVisibility(View.GONE);

        // 10 × 60 × 1000 = 600000 ms, so the rating check runs 10 minutes after this onCreate
        // unless onDestroy cancels it.
        timer.schedule(timerTask, 10 * 60 * 1000);

        // Initiate viewModel
        mainViewModel = ViewModelProviders.of(this)
                .get(MainViewModel.class);
        // Both observers are tied to this activity's lifecycle, so they receive values only while
        // it is at least started.
        mainViewModel.getLoading().observe(this, loadingObserver);
        mainViewModel.getNextAction().observe(this, actionObserver);
        mainViewModel.start();
        // RewardsViewModel is scoped to this activity, like mainViewModel.
        rewardsViewModel = ViewModelProviders.of(this).get(RewardsViewModel.class);

        // Consent is checked only at this point; if analytics are not yet allowed, this creation
        // sets up no tracker.
        initAnalytics();

        callScreenHelper = new CallScreenHelper(this);

        // request config response
        ConfigManager.get()
                .onAvailableRequest(this, response -> {
                    Log.d("Main", "onAvailableRequest " + response);

                    // The CDN and resource CDN from each response are stored before the response
                    // is published.
                    StoragePaths.setCdn(
                            this, response.getCdn());
                    StoragePaths.setResCdn(
                            this, response.getResCdn());

                    configSubject.onNext(response);

                    try {
                        // assume if loading screen not visible, the app is already configured and running
                        View loadingScreen = findViewById(R.id.loadingScreen);
                        boolean alreadyRunning = loadingScreen != null && loadingScreen.getVisibility() == View.VISIBLE;
                        if (!alreadyRunning) {
                            onConfigLoaded();
                        }
                    } catch (Exception e) {
                        Log.e("Main", "onAvailableRequest", e);
                    }
                    // A paired call-screen app in the response refreshes the call-screen prefs.
                    if (response.hasPairedCSA()) {
                        setupCallScreen();
                    }
                });

        // The one-day event is marked done when due; nothing else depends on it here.
        dayTimer = new TimedEvent(this, "one_day_after", TimeUnit.DAYS.toMillis(1));
        if (dayTimer.shouldRun()) {
            dayTimer.markDone();
        }


        // Set before consent starts, because the splash thread polls this ad.
        nativeFullscreenAd = NativeFullscreenAd.instance;

        // checkCcpa, requestConsent and the splash thread read this state to decide whether
        // dialogs can be shown now.
        AppState.get().state = AppState.ActivityState.Created;

        // Must run before checkCcpaAndConsent, because setupDrawer uses the drawer, toolbar and
        // navigation views bound here.
        bindViews();

        checkCcpaAndConsent();

        initWaveNotifications();

        showStartLoading();

        splitInstallManager = SplitInstallManagerFactory.create(this);
        //listeners
        splitInstallManager.registerListener(moduleInstallListener);

        // Data is loaded only when the config or themes are missing, so a recreated activity with
        // a kept view model does not reload.
        if (!mainViewModel.isConfigLoaded() || !mainViewModel.isThemesLoaded()) {
            mainViewModel.loadData();
        }

        String pendingTheme = ResourcePrefs.getColor(this);
        final String noColor = "nocolor";
        boolean pendingThemeIsValid = StringUtils.isNotEmpty(pendingTheme) && !noColor.equals(pendingTheme);
        // The count is raised only for a valid pending color, and the event is sent while the
        // returned count is at most 3.
        if (pendingThemeIsValid && ResourcePrefs.incrementTestDeeplinkCount(this) <= 3) {
            sendTestDeeplinkEvent();
        }

        // Runs last, when loadingDialog and mainViewModel are ready.
        prefetchThemes();

    }

    private void sendTestDeeplinkEvent() {
        try {
            Bundle bundle = new Bundle();
            // Sends the test_deeplink event with an empty bundle.
            getFirebaseAnalytics(this).logEvent("test_deeplink", bundle);
        } catch (Exception e) {
            Log.e("Main", "sendTestDeeplinkFirebaseEvent", e);
            LogUtils.logException(e);
        }
    }

    public void onConfigLoaded() {
    }

    // endregion

    @Override
    protected void onDestroy() {
        // State becomes Destroyed before cleanup, so code that checks AppState sees it.
        AppState.get().state = AppState.ActivityState.Destroyed;
        splitInstallManager.unregisterListener(moduleInstallListener);

        // clear() disposes the subscriptions while the container stays usable.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        if (loadingDialog != null) {
            // Dismisses a progress dialog that would otherwise stay tied to the finishing
            // activity.
            loadingDialog.dismissProgress();
        }
        // The rating notification check must not run on a destroyed activity.
        timer.cancel();

        super.onDestroy();

    }

    @com.squareup.otto.Subscribe
    public void onExitAppEvent(ExitAppEvent event) {
        exitApp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the onResume that follows, and checkDeepLink in it, read
        // the new extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // The refresh timer is not restarted on resume; a new one starts with the next native ad
        // shown.
        AppState.get().state = AppState.ActivityState.Paused;
        if (nativeRefreshTimer != null) nativeRefreshTimer.cancel();
        super.onPause();
    }

    @com.squareup.otto.Subscribe
    public void onReceiveGdprConsentEvent(ConsentManager.ConsentEvent event) {
        // A null event counts as non-personalized. Remote config then starts, which continues
        // startup after the consent form.
        boolean personalizeAds = event != null && event.personalized;
        ConsentManager.setPersonalizedAds(this, personalizeAds);
        initRemoteConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Main", "onResume");
        // The resumed state lets checkCcpa and requestConsent show consent forms straight away.
        AppState.get().state = AppState.ActivityState.Resumed;

        // reset uri
        ResourcePrefs.setCurrentScreen(this, "home");
        ResourcePrefs.setCurrentUri(this, "");

        refreshSubscriptionState();
        checkDeepLink();
        DailyReceiver.schedule(this);


        // Shows a consent form deferred by checkCcpa or requestConsent because the activity could
        // not show fragments then.
        if (consentFormPending) {
            consentFormPending = false;
            consentForm.showConsentForm(getSupportFragmentManager());
        }

        // Continues a startup that finished its splash while the activity was paused.
        if (resumedFromBackground) {
            resumedFromBackground = false;

            // A full-screen native ad shown here returns before the buttons are re-enabled.
            if (nativeFullscreenAd.isLoaded()) {
                // As at the end of the splash thread, startup goes on once the ad screen closes.
                nativeFullscreenAd.show();
                pendingAfterLoad = true;
                return;
            } else if (mainViewModel.isInterstitialLoaded()) {
                // The interstitial's result code 100 sets pendingAfterLoad when it closes; with
                // neither ad loaded, pendingAfterLoad lets the block below finish startup now.
                showInterstitial();
            } else {
                pendingAfterLoad = true;
            }
        }
        // Continues a paused startup: the overlay permission first, then a reward launch, then
        // finishStartup. The flag stays set while waiting so that the next resume checks again,
        // and is cleared only before finishStartup.
        if (pendingAfterLoad) {
            boolean waitingForPermission = checkOverlayPermission();
            if (waitingForPermission) {
                askForDrawPermission();
                pendingAfterLoad = true;
                return;
            }
            if (hasRewardExtra()) {
                processRewardIntent();
                pendingAfterLoad = true;
                return;
            }
            pendingAfterLoad = false;
            hideStartLoading();
            finishStartup();
        }
        // Re-enables the buttons that exitApp disabled.
        enableMainButtons();
        updateRewardBadge();
        // The toast is shown once for a wallpaper set with RESULT_OK.
        if (wallpaperSetPending) {
            wallpaperSetPending = false;
            Toast.makeText(this, R.string.wallpaper_set_success, Toast.LENGTH_LONG).show();
        }
    }

    private void updateRewardBadge() {
        // rewardBadge is bound in finishStartup, so calls made before startup has finished do
        // nothing.
        if (rewardBadge == null) {
            return;
        }
        if (!RewardConfig.get().enabled) {
            rewardGroup.setVisibility(View.GONE);
            return;
        }
        boolean isRewardAvailable = RewardUtils.isRewardAvailable(this);
        boolean dailyRewardInSlot3 = FeatureFlags.getInstance().dailyRewardInSlot3;
        // With the daily reward in slot 3, the group and badge stay hidden, and the slot-3 glow
        // runs only when a reward is available and both the set-keyboard and set-wallpaper buttons
        // have been used.
        if (dailyRewardInSlot3) {
            // button is hidden
            rewardGroup.setVisibility(View.GONE);
            // badge always hidden
            rewardBadge.setVisibility(View.GONE);

            boolean shouldTriggerAnim = isRewardAvailable && ResourcePrefs.isSetKeyboardClicked(this) && ResourcePrefs.isSetWallpaperClicked(this);

            if (shouldTriggerAnim) {
                startGlowAnimation();
            } else {
                stopGlowAnimation();
            }
        } else {
            rewardGroup.setVisibility(View.VISIBLE);
            // Otherwise the group shows, with the badge only when a reward is available.
            rewardBadge.setVisibility(isRewardAvailable ? View.VISIBLE : View.GONE);
        }

    }

    private void checkDevTeamUser() {
        // Reads the user id on the io scheduler. On the main thread it parses the remote config
        // value dev_team_user_ids as a JSON string array and sets the Crashlytics user id when the
        // id is in the list; for example, with ["a","b"] and id "b", it is set. Errors are only
        // printed.
        disposables.add(io.reactivex.Observable.fromCallable(UserIdUtils::getUserId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(userId -> {
                    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                    String devTeamUserIdsJson = firebaseRemoteConfig.getString("dev_team_user_ids");
                    String[] devTeamUserIds = new Gson().fromJson(devTeamUserIdsJson, String[].class);
                    for (String id : devTeamUserIds) {
                        if (id.equals(userId)) {
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(userId);
                            break;
                        }
                    }
                }, e -> e.printStackTrace()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; onStop unregisters.
        EventBus.register(this);

        // Whenever there's changes in reward data, set the reward badge

        rewardsViewModel.getUiStateStream()
                .filter(uiState -> !uiState.consumed)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this)))
                .subscribe(uiState -> {
                    // Marking the state consumed lets the filter skip this state when it is
                    // delivered again.
                    if (uiState.rewardsChanged) {
                        // Mark the reward as seen
                        uiState.consumed = true;
                        updateRewardBadge();
                    }
                }, e -> Log.e("Main", "getUiStateStream", e));

        // Called again on each start to subscribe to native ad results.
        loadAndDisplayAd();

        // A paused startup hides the loading overlay as soon as the activity is visible again.
        if (pendingAfterLoad) {
            hideStartLoading();
        }


    }

    private void refreshSubscriptionState() {

    }

    @Override
    public void onStop() {
        // unsubscribe so it is only registered when activity in foreground
        EventBus.unregister(this);
        // Releases the call-screen helper when the activity leaves the foreground.
        if (callScreenHelper != null) callScreenHelper.release();
        super.onStop();
    }

    private void enableMainButtons() {
        // The daily reward view and the rate button are not part of this set.
        setKeyboardButton.setEnabled(true);
        setWallpaperButton.setEnabled(true);
        moreThemesView.setEnabled(true);
        bestThemeParent.setEnabled(true);
        callScreenParent.setEnabled(true);
    }

    private void exitApp() {
        // Buttons are disabled first so that no tap is handled while the activity finishes.
        disableMainButtons();

        finish();

    }

    private void disableMainButtons() {
        setKeyboardButton.setEnabled(false);
        setWallpaperButton.setEnabled(false);
        moreThemesView.setEnabled(false);
        bestThemeParent.setEnabled(false);
        callScreenParent.setEnabled(false);
    }

    private void openRewards() {
        // Shows the daily reward chests through this activity's fragment manager.
        AppUtils.showDailyRewardChests(getSupportFragmentManager());
    }

    // endregion

    private void sendFirebaseEvent(String eventName, String action) {
        // Sends the named event with the action label; a failure is logged instead of thrown.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);

            getFirebaseAnalytics(this).logEvent(eventName, bundle);

        } catch (Exception e) {
            Log.e("Main", "sendFirebaseEvent", e);
            LogUtils.logException(e);
        }
    }

    private void sendNotificationEvent(String eventName, String reminderCase) {
        // Uses the application context; since getFirebaseAnalytics keeps the first instance, the
        // context matters only on the first call.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", "click");
            bundle.putString("case", reminderCase);
            bundle.putString("type", ResourcePrefs.getMainFeatureType(getApplicationContext()));
            getFirebaseAnalytics(getApplicationContext()).logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.e("Main", "sendFirebaseEvent", e);
            LogUtils.logException(e);
        }
    }

    private void showExitDialog() {
        // OK opens the keyboard's store page with an exit-dialog referrer and logs click_ok,
        // without exiting; the Exit button finishes the activity.
        final DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
            openUrl(this, WaveApps.KEYBOARD_URL + "&referrer=utm_source%3D" + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dkbt_dialog_exit%26utm_term%3Ddownload%252Bwave%252Bkeyboard%26shortName%3D" + ThemeUtils.getMarketUrl());

            try {
                Bundle bundle = new Bundle();
                bundle.putString("type", "kb");
                bundle.putString("action", "click_ok");
                getFirebaseAnalytics(Main.this).logEvent("Popup_Exit", bundle);
            } catch (Exception e) {
                Log.e("Main", "sendFirebaseEvent", e);
                LogUtils.logException(e);
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_info_outline_black_18dp);
        builder.setTitle(R.string.exit_title);
        builder.setMessage(R.string.exit_message);
        builder.setPositiveButton(R.string.text_ok, onClickListener);
        builder.setNegativeButton(R.string.text_exit, (dialogInterface, i) -> exitApp());

        final AlertDialog dialog = builder.create();
        dialog.show();
        try {
            Bundle bundle = new Bundle();
            bundle.putString("type", "kb");
            bundle.putString("action", "show");
            // The show event is logged after the dialog is displayed.
            getFirebaseAnalytics(this).logEvent("Popup_Exit", bundle);
        } catch (Exception e) {
            Log.e("Main", "sendFirebaseEvent", e);
            LogUtils.logException(e);
        }
    }

    private void showInterstitial() {
        Intent intent = InterstitialAdActivity.createIntent(this);
        // The request code 100 matches the ad case in onActivityResult.
        startActivityForResult(intent, 100);
    }

    private boolean shouldSkipAds() {
        // Ads are skipped once the use count reaches the threshold; for example, with a count of 5
        // and a threshold of 5, they are skipped.
        int nOfUse = ResourcePrefs.getUseCount(this);
        return nOfUse >= AdSettings.getSkipAdsUseCount();

    }

    /**
     * Empty marker posted on EventBus; onExitAppEvent finishes the activity when it arrives.
     */
    public static class ExitAppEvent {
    }

}
