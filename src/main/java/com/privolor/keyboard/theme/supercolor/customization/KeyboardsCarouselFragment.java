/*
 * Shows keyboard themes in a horizontal carousel, with a native ad and a download or apply button
 * beneath it. The list starts with an optional paired theme from the saved config, then themes
 * from ThemeRepository. Further pages come from MarketClient when the last item is selected. The
 * adapter reports each position's load result through onResourceLoaded into resourceStates, and
 * both the ad and the button's visibility depend on the state at selectedPosition. Showing a
 * native ad starts a timer that may show the session's interstitial; onPause cancels that timer
 * and the pending theme requests.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.AnalyticsTracker;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.AdSettings;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.helper.ThemeRepository;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.image.BitmapTinter;
import com.privolor.keyboard.theme.supercolor.helper.image.ImageLoaderFactory;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.videocarousel.CarouselItem;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselViewModel;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselAdapter;
import com.privolor.keyboard.theme.utils.DimensionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kohii.v1.exoplayer.Kohii;
import market.data.api.client.MarketClient;

/**
 * Registers itself as the adapter's ResourceListener in onViewCreated, so resource load results
 * for each position arrive back here.
 */
public class KeyboardsCarouselFragment extends Fragment implements VideoCarouselAdapter.ResourceStateListener{
    private VideoCarouselViewModel viewModel;

    private DiscreteScrollView carousel;
    /**
     * Holds the current ad subscription so a new refresh can dispose the previous one before
     * starting another.
     */
    Disposable adDisposable;
    private VideoCarouselAdapter adapter;
    private ViewGroup adContainer;
    private TextView adLabel;
    private TextView downloadButton;
    private Kohii kohii;
    private ThemeAttrib selectedTheme;
    /**
     * Collects the theme-page requests; cleared in onPause.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private List<ThemeAttrib> themes = new ArrayList<>();
    /**
     * -1 until the first selection, so the first position reported always passes the same-position
     * check in the carousel callback.
     */
    private int selectedPosition = -1;
    /**
     * Set when a page request starts and cleared when it ends, so repeated selections of the last
     * item don't start overlapping requests.
     */
    private boolean loadingMore = false;
    /**
     * Page index sent to MarketClient; it goes up before each request and back down when the page
     * comes back empty.
     */
    private int pageCount = 0;
    private CountDownTimer adTimer;
    private FirebaseAnalytics analytics;
    /**
     * Written by the combining lambda in refreshAd and read by applyCtaBackground, so the button
     * colour comes from the ad set paired with that ad.
     */
    private androidx.palette.graphics.Palette adSet;

    /**
     * Rebuilds the whole item list from every theme rather than appending, so the adapter always
     * mirrors this.themes; an empty or null list leaves the current items in place.
     */
    private void updateAdapter(List<ThemeAttrib> themes) {
        if (themes == null || themes.isEmpty()) {
            return;
        }
        List<CarouselItem> items = new ArrayList<>(themes.size());
        for (ThemeAttrib theme: themes) {
            items.add(CarouselItem.create(getContext(), theme));
        }
        adapter.setItems(items);
    }

    /**
     * Replaces any pending timer, so only the most recently shown native ad can trigger the
     * interstitial; the tick interval is irrelevant because onTick does nothing.
     */
    private void scheduleInterstitial(final int remainingInSeconds) {
        final long duration = AdSettings.getTimerDuration();
        if (adTimer != null) {
            adTimer.cancel();
        }
        adTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // The interstitial is shown only when the passed remaining time is at least
                // AdSettings.getMinIndex(); otherwise the timer simply expires.
                if (remainingInSeconds >= AdSettings.getMinIndex()) {
                    AdManager.getInstance(getContext()).getSession().show();
                }
            }
        }.start();
    }

    /**
     * Returns true only when ads are disabled and the view model is ready; if either check throws,
     * hide stays false and the ad area is left alone.
     */
    private boolean hideAdIfNotNeeded() {
        boolean hide = false;
        try {
            hide = ResourcePrefs.isAdFree(getContext()) && viewModel.isPremiumActive();
        } catch (Exception e) {e.printStackTrace();}
        if (hide && adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
        }

        return hide;
    }

    private void appendThemes(List<ThemeAttrib> themes) {
        if (themes == null || themes.size() == 0) {
            // Undoes the increment made in the selection callback, so the same page is asked for
            // again the next time the last item is reached, e.g. 2 goes back to 1 and becomes 2
            // again on the next try.
            pageCount--;
            return;
        }

        this.themes.addAll(themes);
        if (adapter != null) {
            updateAdapter(this.themes);
            // Rebuilding the adapter may move the view, so it is scrolled back to the item the
            // user had selected.
            carousel.scrollToPosition(selectedPosition);
        }
    }

    /**
     * Takes the first non-null value from three adSet accessors in turn, and uses the
     * detail_native_cta colour when none exists or adSet is null.
     */
    private void applyCtaBackground(View cta) {
        if(cta == null){
            return;
        }
        Context context = getContext();
        if(context == null) return;

        androidx.palette.graphics.Palette.Swatch cta_bg= null;
        if(adSet!= null) {
            cta_bg = adSet.getVibrantSwatch();

            if (cta_bg == null)
                cta_bg = adSet.getDarkVibrantSwatch();

            if (cta_bg == null)
                cta_bg = adSet.getLightVibrantSwatch();
        }

        int cta_bg_color = cta_bg==null? androidx.core.content.ContextCompat.getColor(context, R.color.detail_native_cta) : cta_bg.getRgb();


        StateListDrawable states_button = new StateListDrawable();
        PaintDrawable button_shape_normal = new PaintDrawable(cta_bg_color);
        button_shape_normal.setCornerRadius(DimensionUtils.dpToPx(30f, context));
        // An empty state set matches every state, so the single rounded 30dp shape is used whether
        // or not the button is pressed.
        states_button.addState(new int[]{}, button_shape_normal);
        cta.setBackground(states_button);
    }

    private Observable<UnifiedAdResult> getNativeAdFlowable() {
        return viewModel.getNativeAds(true);
    }


    /**
     * The state is checked again because the ad may arrive after the selection has moved to an
     * item that failed or has not loaded yet.
     */
    private void displayNativeAd(AdResult result) {
        Log.d("KeyboardCarousel","displayNative");
        if (result.isError()) {
            Log.d("KeyboardCarousel","displayNative - error. Skipping.");
            return;
        }
        VideoCarouselAdapter.ResourceLoadedState state = resourceStates.get(selectedPosition);
        if (state == null || state == VideoCarouselAdapter.ResourceLoadedState.Error || !result.isLoaded()) {
            return;
        }
        UnifiedAdResult unified = (UnifiedAdResult) result;
        showNativeAd(unified.unifiedNativeAd);
    }

    /**
     * Requires adContainer to exist, so it must run after onViewCreated; the interstitial timer
     * starts only once an ad is actually on screen.
     */
    private void showNativeAd(com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd) {
        View adLayout = new NativeAdViewBuilder(getContext()).createUnifiedNativeAdView(nativeAd, R.layout.admob_native_carousel);
        adContainer.removeAllViews();
        adContainer.addView(adLayout);
        adContainer.setVisibility(View.VISIBLE);
        View cta = adLayout.findViewById(R.id.call_to_action);

        int remainingTime = AdManager.getInstance(getContext()).getSession().getRemainingTime();
        scheduleInterstitial(remainingTime);

        // set style here
        applyCtaBackground(cta);
    }

    /**
     * Loads the preview image on the thread given to subscribeOn and tints the bitmap with a fixed colour;
     * the result feeds the CTA background colour.
     */
    private Single<androidx.palette.graphics.Palette> loadAdSet() {
        Picasso picasso = Picasso.get();
        ImageLoaderFactory.ImageRequestBuilder requestBuilder = ImageLoaderFactory.newBuilder();
        requestBuilder.setPicasso(picasso);
        requestBuilder.setUrl(getPreviewImage());

        Single<Bitmap> loader = Single.create(requestBuilder.build()).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        return loader.map((bitmap) -> BitmapTinter.generatePalette(bitmap, Color.parseColor("#42a847")));
    }

    /**
     * The lambda passed to doFinally clears loadingMore; results go to appendThemes, and a failed or
     * cancelled request undoes the pageCount increment.
     */
    private void loadMoreThemes() {
        String link = ThemeUtils.getMarketLink();
        MarketClient client = MarketClient.getInstance();

        disposables.add(client.getThemes(link, pageCount)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> loadingMore = false)
                .doOnCancel(() -> pageCount--)
                .subscribe(this::appendThemes, e -> {
                    e.printStackTrace();
                    pageCount--;
                })
        );
    }

    /**
     * Uses the selected theme's preview image when there is a context and the string is non-empty;
     * otherwise it uses the resource name of wallpaper_thumb.
     */
    private String getPreviewImage() {
        String previewImage = selectedTheme!=null? selectedTheme.previewImage : null;
        if (getContext() != null && StringUtils.isNotEmpty(previewImage)) {
            previewImage = selectedTheme.previewImage;
        } else {
            previewImage = getResources().getResourceName(R.drawable.wallpaper_thumb);
        }
        return previewImage;
    }

    /**
     * Nothing is requested until the adapter has reported a non-error state for the selected
     * position; a missing or error state hides the container.
     */
    private void refreshAd() {
        if(hideAdIfNotNeeded()){
            return;
        }

        VideoCarouselAdapter.ResourceLoadedState state = resourceStates.get(selectedPosition);
        if (state == null) {
            adContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (state == VideoCarouselAdapter.ResourceLoadedState.Error) {
            adContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // Ends the previous subscription so an ad for an earlier selection cannot be shown over
        // the current one.
        if (adDisposable != null && !adDisposable.isDisposed()) {
            adDisposable.dispose();
        }

        // The two-argument lambda stores the ad set in the field and passes the ad on, so
        // displayNativeAd runs with the matching adSet already set; the chain is tied to ON_STOP
        // of this fragment.
        adDisposable = Observable.zip(getNativeAdFlowable(), loadAdSet().toObservable(), (ad, adSet) -> {
            this.adSet = adSet;
            return ad;
        })
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(this::displayNativeAd, (error) -> {
                    Log.e("KeyboardCarousel","loadAndDisplayAd",error);
                });
    }

    /**
     * Starts a new list each time, so a later call drops any pages appended so far; the paired
     * theme, when present, is always at index 0.
     */
    private void loadThemes() {
        this.themes = new ArrayList<>();
        // A view recreated from the back stack pages and selects from the start again.
        pageCount = 0;
        selectedPosition = -1;
        resourceStates.clear();
        // load paired
        ConfigResponse configResponse = ConfigResponse.load(getContext());
        if (!configResponse.isEmpty() && configResponse.hasPairedKeyboard()) {
            ThemeAttrib attrib = new ThemeAttrib();
            attrib.shortname = configResponse.getShortname();
            attrib.previewImage = configResponse.getPreviewImage();
            attrib.previewVideo = configResponse.getPreviewVideo();
            attrib.isPaired = true;
            themes.add(attrib);
        }

        // load saved
        List<ThemeAttrib> themes = ThemeRepository.getInstance().getThemes(getContext());
        if (themes != null && !themes.isEmpty())
            this.themes.addAll(themes);

        updateAdapter(this.themes);
    }

    /**
     * Expects selectedTheme to be set, which the selection callback does before calling this.
     */
    private void updateDownloadButton() {
        if (selectedTheme.isPaired) {
            downloadButton.setText(R.string.apply);
            if (adLabel != null)
                adLabel.setVisibility(View.GONE);
        } else {
            downloadButton.setText(R.string.download_theme);
            if (adLabel != null)
                adLabel.setVisibility(View.VISIBLE);
        }

        VideoCarouselAdapter.ResourceLoadedState state = resourceStates.get(selectedPosition);
        // Position 0 always shows the button, whatever its load state; other positions show it
        // only after a non-error load report.
        if (selectedPosition == 0 || (state != null && state != VideoCarouselAdapter.ResourceLoadedState.Error)) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keyed by adapter position; a missing entry means that item has not reported yet.
     */
    private HashMap<Integer, VideoCarouselAdapter.ResourceLoadedState> resourceStates = new HashMap<>();

    @Override
    public void onResourceStateChanged(int position, VideoCarouselAdapter.ResourceLoadedState loaded) {
        resourceStates.put(position, loaded);

        Context c = getContext();
        if(c == null) return;

        if (selectedPosition == position) {
            updateDownloadButton();
            refreshAd();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so other fragments of that activity share the
        // same instance.
        viewModel = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(VideoCarouselViewModel.class);
        kohii = Kohii.get(this);
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videocarousel_keyboards, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration is paired with onResume, so events are received only while the fragment is
        // resumed.
        EventBus.unregister(this);

        if (adTimer != null)
            adTimer.cancel();

        // Clearing also ends an in-flight page request; its doFinally lambda still runs and resets
        // loadingMore, and pageCount goes back so the page is asked for again.
        if (disposables != null)
            disposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);
        hideAdIfNotNeeded();

        AnalyticsTracker.getInstance().trackScreen("Keyboard Carousel");
    }

    /**
     * The click is logged before the null check, so it is counted even when no theme has been
     * selected yet.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            params.putString("label", "apply_kb");
            analytics.logEvent("buttonClick",params);

            if(selectedTheme == null){
                return;
            }
            // Paired themes are applied on the device with their preview video; other themes are
            // opened through Main.openTheme.
            if (selectedTheme.isPaired) {
                Main.applyThemeLocal(getActivity(), selectedTheme.shortname, selectedTheme.previewVideo);
            } else {
                Main.openTheme(getContext(), selectedTheme.shortname);
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        adLabel = view.findViewById(R.id.ad_label);
        carousel = view.findViewById(R.id.carousel);
        // Passes this fragment as the listener, which is how resourceStates is filled.
        adapter = new VideoCarouselAdapter(getContext(), R.layout.item_videocarousel_keyboard, kohii, true, this);
        carousel.setOrientation(DSVOrientation.HORIZONTAL);
        carousel.setOffscreenItems(1);
        carousel.setOverScrollEnabled(true);

        com.yarolegovich.discretescrollview.transform.ScaleTransformer.Builder builder = new com.yarolegovich.discretescrollview.transform.ScaleTransformer.Builder();
        builder.setMaxScale(1f);
        builder.setMinScale(0.9f);
        builder.setPivotX(Pivot.X.CENTER);
        builder.setPivotY(Pivot.Y.CENTER);
        carousel.setItemTransformer(builder.build());

        carousel.setAdapter(adapter);
        // Repeated reports of the same position are ignored, so the ad, the button and analytics
        // react once per change.
        carousel.addOnItemChangedListener((holder, position) -> {
            if (selectedPosition == position) {
                return;
            }

            selectedPosition = position;
            if (position < themes.size()) {
                selectedTheme = themes.get(position);

                // Reaching the last theme starts the next page request; e.g. with 10 themes,
                // selecting index 9 raises pageCount and calls loadMoreThemes unless a request is
                // already running.
                if (position == themes.size() - 1 && !loadingMore) {
                    pageCount++;
                    loadingMore = true;
                    loadMoreThemes();
                }

                updateDownloadButton();
                refreshAd();
                Bundle params = new Bundle();
                params.putString("kb",selectedTheme.shortname);
                analytics.logEvent("Carousel_Item_Selected",params);

                // saving preference
                ResourcePrefs.setLastSelectedPosition(getContext(), "kb_"+position);
                ResourcePrefs.saveLastSelectedKeyboard(getContext(), "kb_"+selectedTheme.shortname);

                Singular.event("KB_Carousel_Slide");
            }
        });

        adContainer = view.findViewById(R.id.wallpaper_native_ad_container);
        downloadButton = view.findViewById(R.id.wallpaper_download);
        downloadButton.setOnClickListener(downloadClickListener);

        // Loads themes only after the adapter is attached to the carousel, because updateAdapter
        // writes into that adapter.
        loadThemes();
        kohii.register(this).addBucket(carousel);

        Bundle params = new Bundle();
        params.putString("Screen","Customization");
        analytics.logEvent("Show_Screen", params);
    }
}
