/*
 * The fragment shows one live wallpaper: its title, a video preview in a child player fragment, a
 * native ad slot and one action button. The button applies the wallpaper when its resources are
 * already on disk and otherwise opens a download dialog. The wallpaper comes from the arguments
 * set by newInstance and is read in onCreate, and every later method uses it without a null check.
 * The button label is refreshed on each resume and when a dialog-dismissed event for the same
 * wallpaper arrives on the event bus, which the fragment joins only while resumed.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.SharedPreferences;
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdCallToActionHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;

import com.squareup.otto.Subscribe;

import java.io.Serializable;

public class WallpaperDetailFragment extends Fragment {

    private ViewGroup adContainer;
    private AppAttrib appAttrib;
    private FirebaseAnalytics analytics;
    private TextView downloadButton;
    private WallpaperViewModel viewModel;
    /**
     * The package name is "com.privolor.livewallpaper." plus the shortname. If resources for it exist,
     * the click is logged as an apply and an OnApplyPackage event is posted for the hosting
     * activity to handle; otherwise it is logged as a download and the download dialog opens.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String packageName = "com.privolor.livewallpaper." + appAttrib.shortname;
            String shortname = appAttrib.shortname;
            if (AppDiskManager.appResourcesExist(getContext(), packageName, shortname)) {
                Log.d("WallpaperDetailFragment", "resources for " + shortname + " already exist. Skipping.");
                Bundle bundle = new Bundle();
                bundle.putString("label", "apply_gallery_lw");
                bundle.putString("App_Name", appAttrib.shortname);
                analytics.logEvent("buttonClick", bundle);
                EventBus.getInstance().post(new OnApplyPackage(packageName));
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("label", "download_gallery_lw");
                bundle.putString("App_Name", appAttrib.shortname);
                analytics.logEvent("buttonClick", bundle);
                DownloadThemeDialogWithAd.newInstance(packageName, false)
                        .show(getFragmentManager(), "WallpaperDetailFragment");
            }
        }
    };
    /**
     * Error results are ignored; every other result goes to displayNative.
     */
    private final Observer<AdResult> nativeAdObserver = result -> {
        viewModel.getNativeAdLiveData().removeObserver(this.nativeAdObserver);

        if (result.isError()) {
            return;
        }

        displayNative(result);
    };

    /**
     * App-install ads and other native ads use different call-to-action view ids; if the built
     * layout has neither, nothing is styled.
     */
    private void styleCallToAction(NativeAd ad, View view) {

        View callToActionView;
        if (ad instanceof NativeAppInstallAd) {
            callToActionView = view.findViewById(R.id.appinstall_call_to_action);
        } else {
            callToActionView = view.findViewById(R.id.contentad_call_to_action);
        }

        if (callToActionView != null) {
            AdCallToActionHelper.styleCallToAction(callToActionView);
        }
    }

    /**
     * Non-native results are told they were not displayed via onNotDisplayed, so the ad slot stays
     * hidden.
     */
    private void displayNative(AdResult result) {
        Log.d("WallpaperDetailFragment", "displayNative");

        if (result.isError()) {
            Log.d("WallpaperDetailFragment", "displayNative - error. Skipping.");
            return;
        }
        if (result.isNativeAd()) {
            NativeAd ad = ((NativeAdResult) result).nativeAd;
            showNativeAd(ad);
        } else {
            result.onNotDisplayed();
        }
    }

    /**
     * Both the content and app-install layouts go to the builder. The container is cleared first,
     * so a new result replaces the old ad instead of stacking, and then made visible after
     * starting hidden in onViewCreated.
     */
    private void showNativeAd(NativeAd ad) {
        NativeAdViewBuilder viewBuilder = new NativeAdViewBuilder(getContext());
        View responseView = viewBuilder.createNativeAdView(ad, R.layout.admob_layout_detail_fullscreen_content_v1, R.layout.admob_layout_detail_fullscreen_appinstall_v1);
        adContainer.removeAllViews();
        adContainer.addView(responseView);
        adContainer.setVisibility(View.VISIBLE);
        styleCallToAction(ad, responseView);
    }

    /**
     * Inserts "_large" before the last dot of the preview name, so "sea.jpg" becomes
     * "sea_large.jpg", which is then prefixed with the images base URL and "images/". The name is
     * assumed to contain a dot.
     */
    private String getLargePreviewUrl() {
        int pos = appAttrib.preview.lastIndexOf(".");
        String preview = appAttrib.preview.substring(0, pos)
                + "_large"
                + appAttrib.preview.substring(pos);
        return StoragePaths.getImagesBaseUrl(getContext()) + "images/" + preview;
    }

    /**
     * The video file name is appended to the videos base URL under "videos/".
     */
    private String getVideoUrl() {
        return StoragePaths.getVideosBaseUrl(getContext()) + "videos/" + appAttrib.preview_video;
    }

    /**
     * The wallpaper is stored as a Serializable under "arg_wallpaper", the key
     * getWallpaperArgument reads back.
     */
    public static WallpaperDetailFragment newInstance(AppAttrib appAttrib) {
        Bundle args = new Bundle();
        args.putSerializable("arg_wallpaper", appAttrib);
        WallpaperDetailFragment fragment = new WallpaperDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        analytics = FirebaseAnalytics.getInstance(getContext());
        appAttrib = getWallpaperArgument();
        // Fetched through the activity, so this is the same view model instance whose native ad
        // WallpaperActivity preloads.
        viewModel = ViewModelProviders.of(getActivity()).get(WallpaperViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wallpapers_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper_detail, container, false);
    }

    @Subscribe()
    public void onDownloadEvent(DialogDissmisedEvent event) {
        // Only an event with a non-empty package name whose short name matches this wallpaper
        // refreshes the button; events for other wallpapers are ignored.
        boolean eventExists = (event != null)
                && (!StringUtils.isNullOrEmpty(event.packageName))
                && AppUtils.shortenPackageName(event.packageName).equals(appAttrib.shortname);
        if (eventExists) {
            updateDownloadButton();
        }
    }

    private void showMoreLiveWallpapers() {
        EventBus.getInstance().post(new OpenMoreLiveWallpapersEvent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_more) {
            // "gallery_detail" is saved as the install location in default shared preferences
            // before the event is posted; WallpaperActivity handles the event.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sp.edit().putString("install_lw_location", "gallery_detail").apply();
            Bundle bundle = new Bundle();
            bundle.putString("action", "Show");
            bundle.putString("label", "gallery_detail");
            analytics.logEvent("install_wave_lw_dialog", bundle);
            showMoreLiveWallpapers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);
        // Refreshed on every resume because the wallpaper's files may have been downloaded while
        // the fragment was away.
        updateDownloadButton();
    }

    /**
     * Returns null when the arguments are missing or hold something other than an AppAttrib.
     */
    private AppAttrib getWallpaperArgument() {
        if (getArguments() == null) {
            return null;
        }
        Serializable obj = getArguments().getSerializable("arg_wallpaper");
        if (!(obj instanceof AppAttrib)) {
            return null;
        }
        return (AppAttrib) obj;
    }

    /**
     * Uses the same resource check as the click listener, so the label ("Apply" or download)
     * always matches what a click will do.
     */
    private void updateDownloadButton() {
        String packageName = "com.privolor.livewallpaper." + appAttrib.shortname;
        int resId = R.string.download_livewallpaper;
        if (AppDiskManager.appResourcesExist(getContext(), packageName, appAttrib.shortname)) {
            resId = R.string.apply;
        }

        downloadButton.setText(resId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTextView = view.findViewById(R.id.wallpaper_detail_title);
        titleTextView.setText(appAttrib.title);

        // Start analytics
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "gallery_detail");
        bundle.putString("App_Name", appAttrib.shortname);
        this.analytics.logEvent("Show_Screen", bundle);
        // End analytics

        adContainer = view.findViewById(R.id.wallpaper_detail_native_small);
        // Kept hidden until a native ad is actually shown.
        adContainer.setVisibility(View.GONE);
        downloadButton = view.findViewById(R.id.wallpaper_detail_download);
        downloadButton.setOnClickListener(downloadClickListener);

        // The player gets both the video URL and the large preview image URL.
        ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(getVideoUrl(), getLargePreviewUrl());

        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wallpaper_detail_video, exoPlayerFragment, "ExoPlayerFragment");
        transaction.commit();

        // The observer is bound to the fragment's own lifecycle, not the view's.
        viewModel.getNativeAdLiveData().observe(this, nativeAdObserver);
    }
}
