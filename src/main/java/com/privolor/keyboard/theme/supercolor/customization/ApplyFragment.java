/*
 * Shows the keyboard preview video in a child player fragment, a button that logs an analytics
 * click and calls Main.applyTheme, and a small native ad slot. onCreate gets the analytics
 * instance and the activity-scoped CustomizationViewModel. onViewCreated binds the views and keeps
 * the player's state stream, and onResume subscribes to ads only after that, so the state stream
 * already exists when it is read. An ad is shown only after three inputs arrive: a non-error ad
 * result, a ready video state and the BitmapTinter.createPalette result for the launcher icon.
 * displayAd then fills the container, and styleButton colours the call-to-action from that palette
 * result.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.image.BitmapTinter;
import com.privolor.keyboard.theme.supercolor.helper.image.ImageLoaderFactory;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.DimensionUtils;

import androidx.palette.graphics.Palette;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.Single;

public class ApplyFragment extends Fragment {

    @Nullable
    private CompositeDisposable disposable;

    private CustomizationViewModel viewModel;

    @Nullable
    private ViewGroup nativeContainer;

    @Nullable
    private TextView downloadButton;

    @Nullable
    private Observable<ExoPlayerFragment.State> videoState;

    /**
     * Ignores the delivered value and passes itself back to getNativeAdLiveData().removeObserver; it is registered in
     * onViewCreated with this fragment as owner.
     */
    private final Observer<AdResult> adObserver = result -> viewModel.getNativeAdLiveData().removeObserver(this.adObserver);

    @Nullable
    private Palette iconPalette;

    /**
     * Key handed to ExoPlayerFragment together with the video URL; ForgotApplyKeyboardDialog
     * passes the same literal.
     */
    private String getPreviewImageKey() {
        return "preview_img";
    }

    /**
     * AppUtils builds the URL from the current context and the ThemeUtils market URL, so the
     * fragment must be attached when this is called.
     */
    private String getPreviewPath() {
        String marketUrl = ThemeUtils.getMarketUrl();
        return AppUtils.getVideoPath(getContext(), marketUrl);
    }

    /**
     * True once displayContentAd or displayInstallAd has added a view, which stops a later
     * onResume from loading a second ad over the first. A null container, before onViewCreated has
     * run, counts as not shown.
     */
    private boolean isNativeAdShown() {
        if (nativeContainer == null) {
            return false;
        }
        return nativeContainer.getChildCount() > 0;
    }

    private FirebaseAnalytics analytics;

    /**
     * Logs a buttonClick event labelled apply_kb, then hands the host activity to
     * Main.applyTheme. analytics is set in onCreate, which runs before any click can happen.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("label", "apply_kb");
            analytics.logEvent("buttonClick", bundle);
            Main.applyTheme(getActivity());
        }
    };

    /**
     * Casts the host to AppCompatActivity, so any other host throws ClassCastException here; a
     * missing action bar is skipped.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.set_keyboard));
        }
    }

    /**
     * ViewModelProviders.of(getActivity()) scopes the view model to the activity, so ad results
     * set by other screens of the same activity are visible here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        viewModel = ViewModelProviders.of(getActivity()).get(CustomizationViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apply, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ad-free users get an emptied container, which also keeps isNativeAdShown false. Everyone
        // else subscribes again on each resume, because the previous subscription ended at
        // ON_PAUSE.
        if (ResourcePrefs.isAdFree(getContext())) {
            if (nativeContainer != null) {
                nativeContainer.removeAllViews();
                nativeContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            subscribeToAds();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nativeContainer = view.findViewById(R.id.fragment_apply_native_small);
        // The ad slot stays hidden until displayContentAd or displayInstallAd makes it visible.
        nativeContainer.setVisibility(View.GONE);
        downloadButton = view.findViewById(R.id.fragment_apply_download);
        downloadButton.setOnClickListener(downloadClickListener);

        // The player goes into R.id.fragment_apply_video through the child fragment manager,
        // tagged ExoPlayerFragment. Its state stream is kept in videoState for createStateStream.
        ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstance(
                getPreviewPath(), getPreviewImageKey());
        videoState = playerFragment.getStateStream();
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_apply_video, playerFragment, "ExoPlayerFragment");
        transaction.commit();

        viewModel.getNativeAdLiveData().observe(this, adObserver);

        // Records a Show_Screen event with Screen set to Customization every time the view is
        // created.
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "Customization");
        analytics.logEvent("Show_Screen", bundle);
    }

    /**
     * The lambda is true only for non-error results, so failed loads never reach the combination
     * in subscribeToAds.
     */
    @NonNull
    private Observable<AdResult> createAdStream() {
        return viewModel.getNativeAdFlowable()
                .filter(result -> !result.isError())
                .firstElement()
                .toObservable();
    }

    /**
     * Only RENDERED_FIRST_FRAME and PREVIEW_IMAGE pass, so either a first drawn video frame or the
     * fallback preview image counts as ready. videoState is null until onViewCreated has run.
     */
    @NonNull
    private Observable<ExoPlayerFragment.State> createStateStream() {
        return videoState
                .filter(state -> ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state)
                        || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state));
    }

    /**
     * Returns early when an ad view is already in the container, so resumes after a successful
     * display do nothing.
     */
    private void subscribeToAds() {
        if (isNativeAdShown()) {
            return;
        }

        // The combined stream is scoped through AutoDispose to this fragment's ON_PAUSE event, so
        // no ad is added while paused. An error from any input ends in a log entry instead of a
        // crash.
        // Waits for an ad, the first video frame and the icon palette before showing the ad
        Observable.zip(createAdStream(), createStateStream(), loadPreviewBitmap().toObservable(),
                (result, state, palette) -> {
                    // Storing the third input before returning the ad result means iconPalette is
                    // already set when displayAd reaches styleButton. The video state only acts as
                    // a gate and is dropped.
                    iconPalette = palette;
                    return result;
                })
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)))
                .subscribe(result -> displayAd(result),
                        throwable -> Log.e("ApplyFragment", "displayAdAfterFirstVideoFrame", throwable));
    }

    /**
     * Error results are skipped. A NativeAdResult goes to displayContentAd, a UnifiedAdResult goes
     * to displayInstallAd, and any other kind is ignored.
     */
    private void displayAd(final AdResult result) {
        Log.d("ApplyFragment", "displayNative");

        if (result.isError()) {
            Log.d("ApplyFragment", "displayNative - error. Skipping.");
            return;
        }

        if (result.isNativeAd()) {
            displayContentAd(((NativeAdResult) result).nativeAd);
        } else if (result.isUnifiedNativeAd()) {
            displayInstallAd(((UnifiedAdResult) result).unifiedNativeAd);
        }
    }

    /**
     * removeAllViews keeps at most one ad view in the container, which isNativeAdShown relies on.
     */
    private void displayContentAd(NativeAd ad) {
        NativeAdViewBuilder nativeAdViewBuilder = new NativeAdViewBuilder(getContext());
        View adView = nativeAdViewBuilder.createNativeAdView(ad, R.layout.admob_native_packed);
        nativeContainer.removeAllViews();
        nativeContainer.addView(adView);
        nativeContainer.setVisibility(View.VISIBLE);
        styleButton(adView.findViewById(R.id.call_to_action));
    }

    /**
     * Same steps as displayContentAd, but the view is built with createUnifiedNativeAdView and the same
     * packed layout.
     */
    private void displayInstallAd(UnifiedNativeAd ad) {
        NativeAdViewBuilder nativeAdViewBuilder = new NativeAdViewBuilder(getContext());
        View adView = nativeAdViewBuilder.createUnifiedNativeAdView(ad, R.layout.admob_native_packed);
        nativeContainer.removeAllViews();
        nativeContainer.addView(adView);
        nativeContainer.setVisibility(View.VISIBLE);
        styleButton(adView.findViewById(R.id.call_to_action));
    }

    /**
     * Returns quietly when the layout has no call_to_action view or the fragment is detached.
     */
    private void styleButton(View button) {
        if (button == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Tries iconPalette.getVibrantSwatch(), then getDarkVibrantSwatch(), then getLightVibrantSwatch(), and keeps the first non-null result. If iconPalette
        // was never set or all three are null, the colour falls back to R.color.detail_native_cta;
        // otherwise it is adBtn.getRgb().
        Palette.Swatch adBtn = null;
        if (iconPalette != null) {
            adBtn = iconPalette.getVibrantSwatch();
            if (adBtn == null) {
                adBtn = iconPalette.getDarkVibrantSwatch();
            }
            if (adBtn == null) {
                adBtn = iconPalette.getLightVibrantSwatch();
            }
        }

        final int color = adBtn == null ? ContextCompat.getColor(context, R.color.detail_native_cta) : adBtn.getRgb();

        StateListDrawable backgroundDrawable = new StateListDrawable();

        PaintDrawable pressedDrawable = new PaintDrawable(color);
        pressedDrawable.setCornerRadius(DimensionUtils.dpToPx(30.0F, context));

        // An empty state set matches every state, so this single rounded drawable is used whether
        // or not the button is pressed. The 30dp radius is converted to pixels for the device
        // density.
        backgroundDrawable.addState(new int[] {}, pressedDrawable);

        // Set button style
        button.setBackground(backgroundDrawable);
    }

    /**
     * Loads R.drawable.ic_lw_launcher through Picasso and passes the bitmap, with the fixed colour
     * parsed from #42a847, to BitmapTinter.createPalette. The result is the third input that
     * subscribeToAds waits for.
     */
    private Single<Palette> loadPreviewBitmap() {
        Picasso picasso = Picasso.get();
        final int color = Color.parseColor("#42a847");
        ImageLoaderFactory.ImageRequestBuilder imageRequestBuilder = ImageLoaderFactory.newBuilder();
        imageRequestBuilder.setPicasso(picasso);
        imageRequestBuilder.setResourceId(R.drawable.ic_lw_launcher);

        return Single.create(imageRequestBuilder.build())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(bitmap -> BitmapTinter.generatePalette(bitmap, color));
    }

}
