/*
 * Builds the recommended-themes list when a network is connected; otherwise it hides the list
 * holder and shows the no-internet message. A non-empty list makes it subscribe to the
 * activity-scoped ad stream, and each loaded result adds an ad placeholder entry and a built ad
 * view to ThemeAdapter. For unified ads a countdown then asks the shared loader to load a new ad
 * once the refresh delay has passed. The timer is cancelled in onPause and the subscription is
 * disposed in onStop.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.ads.AdSettings;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.AppUtils;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Lists recommended themes from ThemesCache. Once an ad result arrives, a native ad row is
 * inserted at position 1.
 */
public class FragmentMoreThemes extends BaseFragment {
    private FirebaseAnalytics analytics;
    private MoreThemesViewModel viewModel;
    RecyclerView recyclerView;

    private ThemeAdapter adapter;
    String logTag = "FragmentMoreThemes";
    private CountDownTimer countDownTimer;
    /**
     * Holds the single ad subscription; each call to requestNativeAd replaces it.
     */
    private Disposable disposable;

    /**
     * The result is cast to NativeAdResult or UnifiedAdResult by its isNativeAd and isUnifiedNativeAd
     * flags, so those flags must match the concrete class.
     */
    private void displayAd(final AdResult adResult){
        Log.d(logTag, "displayAd");
        if(adResult.isError()){
            Log.d(logTag, "displayNative - error. Skipping.");
            return;
        }
        // A result that is neither an error nor loaded is ignored, and a loaded result of neither
        // ad kind shows nothing.
        if(adResult.isLoaded()){
            if(adResult.isNativeAd()) {
                displayAdmobNative(((NativeAdResult) adResult).nativeAd);
            }else if(adResult.isUnifiedNativeAd()){
                displayAdmobNativeContent(((UnifiedAdResult) adResult).unifiedNativeAd);
            }
        }
    }
    private void displayAdmobNative(NativeAd nativeAd) {
        Log.d(logTag, "displayAdmobNative");
        if (adapter == null) {
            return;
        }
        List<ThemeAttrib> themeAttribList = adapter.themes;
        if (themeAttribList == null) {
            return;
        }
        // The ad needs at least one theme above it; with one theme the add at index 1 appends to
        // the end, and with none it would throw, so the list must not be empty.
        if (themeAttribList.isEmpty()) {
            return;
        }
        ThemeAttrib adVariation = new ThemeAttrib();
        adVariation.isAd = true;
        // The placeholder shifts every theme from index 1 down by one place; the adapter hears of
        // the insert only through setAdView.
        adapter.themes.add(1, adVariation);

        NativeAdViewBuilder nativeAdViewBuilder = new NativeAdViewBuilder(getContext());
        View view = nativeAdViewBuilder.createNativeAdView(nativeAd, R.layout.admob_big_layout_content, R.layout.admob_big_layout_app);

        adapter.setAdView(view);
    }

    private void displayAdmobNativeContent(UnifiedNativeAd nativeContentAd) {
        Log.d(logTag, "displayAdmobNative");
        if (adapter == null) {
            return;
        }
        List<ThemeAttrib> themeAttribList = adapter.themes;
        if (themeAttribList == null) {
            return;
        }
        if (themeAttribList.isEmpty()) {
            return;
        }
        ThemeAttrib adVariation = new ThemeAttrib();
        adVariation.isAd = true;
        adapter.themes.add(1, adVariation);

        NativeAdViewBuilder nativeAdViewBuilder = new NativeAdViewBuilder(getContext());
        View view = nativeAdViewBuilder.createUnifiedNativeAdView(nativeContentAd, R.layout.admob_native_more_themes);

        adapter.setAdView(view);

        // Only this unified path schedules a refresh, and the loader's display count decides in
        // startCountdown whether that refresh actually fires.
        AdManager adManager = AdManager.getInstance(getContext());
        int refreshCount = adManager.getNativeAdLoader().getDisplayCount();
        startCountdown(refreshCount);
    }
    private void setupRecycler(List<ThemeAttrib> themeAttribList) {
        adapter = new ThemeAdapter(themeAttribList, getActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // No ad is requested for a null or empty list, because there would be no theme row for the
        // ad to follow.
        boolean hasData = themeAttribList != null && !themeAttribList.isEmpty();
        if(hasData) {
            requestNativeAd();
        }
    }

    private void loadThemes() {
        List<ThemeAttrib> themeAttribList = ThemesCache.get().getMoreThemes(getContext());
        setupRecycler(themeAttribList);
    }
    private void requestNativeAd(){
        // Every emitted result goes to displayAd, not only the first; an error is only logged, and
        // it ends the stream without adding an ad row.
        disposable = viewModel.getNativeAds().subscribe(nativeAdResult -> displayAd(nativeAdResult), throwable -> {
            Log.e(logTag, "getMoreThemesNativeAd", throwable);
        });
    }
    @Override
    public int getLayoutId() {
        return R.layout.fragment_step_3;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
        // Scoped to the activity, so this fragment shares the same view model and ad stream as any
        // other fragment of that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(MoreThemesViewModel.class);
    }
    @Override
    public void onPause() {
        // Cancelling stops a pending refresh from firing while the screen is not in front; nothing
        // restarts the timer on resume.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Paired with the subscription made from onViewCreated; a restart that does not recreate
        // the view does not subscribe again.
        if(disposable != null){
            disposable.dispose();
        }
        super.onStop();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a network, recyclerView and adapter stay null and no ad is requested, so the ad
        // display methods return early.
        if(AppUtils.isNetworkConnected(getContext())) {
            //views init
            recyclerView = (RecyclerView) view.findViewById(R.id.rvRecommended);
            loadThemes();
        }
        else{
            RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.recyclerviewHolder);
            relativeLayout.setVisibility(View.GONE);
            TextView tv = (TextView) view.findViewById(R.id.noInternet);
            tv.setVisibility(View.VISIBLE);

        }
        // The screen event and the current-screen preferences are written in both branches, and
        // the current short name is cleared to an empty string.
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "more_themes");
        analytics.logEvent("Show_Screen", bundle);
        ResourcePrefs.setCurrentScreen(getContext(), "moreThemes");
        ResourcePrefs.setCurrentShortName(getContext(), "");
    }
    /**
     * adIndex receives the loader's refresh count, not a list position. A refresh happens only
     * once that count reaches AdSettings.getNativeRefreshMinDisplays().
     */
    private void startCountdown(final int adIndex) {

        // The 100 ms tick interval has no effect because onTick is empty; only onFinish matters.
        final long millisInFuture = AdSettings.getNativeRefreshDelay();
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(millisInFuture, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Example: with a minimum of 3 displays, a count of 2 makes onFinish do nothing,
                // while a count of 3 makes it call loadAd.
                if(adIndex >= AdSettings.getNativeRefreshMinDisplays()){
                    AdManager adManager = AdManager.getInstance(getContext());
                    adManager.getNativeAdLoader().loadAd();
                }
            }
        }.start();
    }
}
