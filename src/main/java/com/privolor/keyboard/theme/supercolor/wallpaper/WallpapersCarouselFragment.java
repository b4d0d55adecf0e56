/*
 * Shows live wallpapers in a horizontal video carousel, with a download/apply button and a native
 * ad below it. Items come from a cached app list, optionally led by a paired wallpaper, and more
 * pages are fetched when the last item is selected. The adapter reports each position's resource
 * load state back through onResourceStateChanged. The button and the ad appear only once the
 * selected item has loaded without error. Each ad is zipped with a palette from the item's
 * thumbnail to tint its call-to-action. The event bus, refresh timer and page requests are active
 * only between onResume and onPause.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdSettings;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.helper.AppListRepository;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.image.BitmapTinter;
import com.privolor.keyboard.theme.supercolor.helper.image.ImageLoaderFactory;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.supercolor.videocarousel.CarouselItem;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselAdapter;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselViewModel;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PremiumWallpaperDialog;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.DimensionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import data.remote.api.apps.AppsApiClient;

import com.squareup.otto.Subscribe;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kohii.v1.exoplayer.Kohii;

public class WallpapersCarouselFragment extends Fragment implements VideoCarouselAdapter.ResourceStateListener {
	private static final String TAG_WP_DIALOG = "PremiumWallpaperDialog";

	private DiscreteScrollView carousel;
	private VideoCarouselAdapter adapter;
	private VideoCarouselViewModel viewModel;

	private FirebaseAnalytics analytics;

	private CountDownTimer timer;

	private TextView downloadButton;

	private CompositeDisposable disposables = new CompositeDisposable();
	private List<AppAttrib> apps = new ArrayList<>();

	private AppAttrib selectedApp;
	/**
	 * -1 means nothing is selected yet. The item-changed listener ignores a repeat of the current
	 * position.
	 */
	private int selectedPosition = -1;
	private boolean applyPending;
	/**
	 * loadingMore blocks a second page request while one is running. pageNumber is raised before a
	 * request and lowered on an empty page, an error or a disposal.
	 */
	private boolean loadingMore = false;
	private int pageNumber = 0;

	private ViewGroup nativeAdContainer;

	private androidx.palette.graphics.Palette palette;

	private Kohii kohii;

	/**
	 * A missing key means the adapter has not reported that position yet. The ad logic treats a
	 * missing key like Error, and the button logic does the same except at position 0.
	 */
	private HashMap<Integer, VideoCarouselAdapter.ResourceLoadedState> resourceStates;

	private PremiumWallpaperDialog premiumDialog;
	/**
	 * The current ad-plus-palette subscription is kept so that a new selection can dispose the
	 * previous one before starting another.
	 */
	Disposable adDisposable;

	/**
	 * The checks run in a fixed order: the premium gate first, then apply when the files are
	 * already on disk, otherwise open the download dialog.
	 */
	private final View.OnClickListener downloadClickListener = view -> {
		AppAttrib app = selectedApp;
		if (app == null) {
			return;
		}

		String shortName = app.shortname;
		// For shortname "ocean" this gives "com.privolor.livewallpaper.ocean".
		// updateDownloadButtonText builds the same name, so both must keep the same prefix.
		String pkgName = "com.privolor.livewallpaper." + shortName;

		FragmentManager manager = getChildFragmentManager();
		// The premium gate is a string resource, and it counts as enabled only when it equals
		// "true".
		boolean premiumIsEnabled = getString(R.string.premium_wallpapers_enabled).equals("true");
		if (selectedApp.isPremium != 0 && premiumIsEnabled) {
			if (premiumDialog == null) {
				premiumDialog = new PremiumWallpaperDialog();
			}

			// Any dialog fragment left under the same tag is removed first. isAdded stops the
			// cached instance from being shown twice.
			Fragment fragment = manager.findFragmentByTag(TAG_WP_DIALOG);
			if (fragment != null) {
				manager.beginTransaction().remove(fragment).commit();
			}

			if (!premiumDialog.isAdded()) {
				premiumDialog.show(manager, TAG_WP_DIALOG);
			}
			return;
		}

		if (AppDiskManager.appResourcesExist(getContext(), pkgName, shortName)) {
			Log.d("WallpapersCarousel", "onDownloadClick - appResourcesExist");

			Bundle bundle = new Bundle();
			bundle.putString("label", "apply_default_lw");
			analytics.logEvent("buttonClick", bundle);

			applyWallpaper(pkgName);
			return;
		}

		Log.d("WallpapersCarousel", "onDownloadClick - appResourcesExist false");
		Bundle bundle = new Bundle();
		bundle.putString("label", "download_gallery_lw");
		bundle.putString("App_Name", shortName);
		analytics.logEvent("buttonClick", bundle);

		// The download URL is the download base URL followed by the app's resource path.
		String resPath = StoragePaths.getDownloadBaseUrl(getContext()) + selectedApp.resource;
		DownloadThemeDialogWithAd.newInstance(pkgName, false, resPath).show(getFragmentManager(), "WallpapersCarousel");
	};

	/**
	 * Each app becomes one CarouselItem, and the adapter's items are replaced as a whole. A null
	 * or empty list leaves the adapter as it was.
	 */
	private void showApps(List<AppAttrib> apps) {
		if (apps != null && !apps.isEmpty()) {
			List<CarouselItem> items = new ArrayList<>(apps.size());
			for (AppAttrib app : apps) {
				CarouselItem item = CarouselItem.create(getContext(), app, app.isPremium);
				items.add(item);
			}
			adapter.setItems(items);
		}
	}

	/**
	 * Only one timer runs at a time, because the previous one is cancelled. When the refresh delay
	 * ends, the shared loader reloads only if displayCount, fixed when the timer started, reaches
	 * the minimum. For example, a minimum of 2 with a count of 1 means no reload.
	 */
	private void startAdTimer(final int displayCount) {

		long duration = AdSettings.getNativeRefreshDelay();

		if (timer != null) {
			timer.cancel();
		}

		timer = new CountDownTimer(duration, 100) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				if (displayCount >= AdSettings.getNativeRefreshMinDisplays()) {
					AdManager manager = AdManager.getInstance(getContext());
					manager.getNativeAdLoader().loadAd();
				}
			}
		}.start();
	}

	/**
	 * Returns true and clears the ad container only when the user is both ad-free and premium. An
	 * exception in that check counts as not premium, so the ad stays.
	 */
	private boolean hideNativeAdIfPremium() {
		boolean remove;

		try {
			remove = ResourcePrefs.isAdFree(getContext()) && viewModel.isPremiumActive();
		}
		catch (Exception e) {
			e.printStackTrace();
			remove = false;
		}

		if (remove) {
			if (nativeAdContainer != null) {
				nativeAdContainer.removeAllViews();
				// INVISIBLE rather than GONE keeps the container's space in the layout.
				nativeAdContainer.setVisibility(View.INVISIBLE);
			}
		}

		return remove;
	}

	/**
	 * An empty or null page rolls pageNumber back, so the same page is asked for next time.
	 * Otherwise the whole accumulated list is rebound and the carousel is returned to the selected
	 * position.
	 */
	private void appendApps(List<AppAttrib> apps) {
		if (apps == null || apps.size() == 0) {
			pageNumber--;
			return;
		}

		this.apps.addAll(apps);

		if (adapter != null) {
			showApps(this.apps);
			carousel.scrollToPosition(selectedPosition);
		}
	}

	private void applyWallpaper(String pkg) {
		Log.d("WallpapersCarousel", "applyWallpaper");

		// onResume reads this flag and records the wallpaper as applied when the user comes back.
		applyPending = true;

		// On API 28 and above, the window is allowed to draw into short-edge display cutouts
		// before the preview is shown.
		if (Build.VERSION.SDK_INT >= 28) {
			Window window = getActivity().getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.layoutInDisplayCutoutMode =
					WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(attributes);
		}

		OnApplyPackage event = OnApplyPackage.newBuilder()
				.packageName(pkg)
				.showPreviewScreen(true)
				.build();

		EventBus.getInstance().post(event);
	}

	/**
	 * The background colour is taken from the palette's vibrant swatch, then dark vibrant, then
	 * light vibrant, and falls back to a resource colour when the palette is null or has none of
	 * these.
	 */
	private void styleDownloadButton(View button) {
		if (button == null) {
			return;
		}

		final Context context = getContext();
		if (context == null) {
			return;
		}

		androidx.palette.graphics.Palette.Swatch swatch = null;

		if (palette != null) {
			swatch = palette.getVibrantSwatch();
			if (swatch == null) {
				swatch = palette.getDarkVibrantSwatch();
			}
			if (swatch == null) {
				swatch = palette.getLightVibrantSwatch();
			}
		}

		int color;
		if (swatch == null) {
			// no color could be taken from the palette, use a default color
			color = ContextCompat.getColor(context, R.color.detail_native_cta);
		}
		else {
			color = swatch.getRgb();
		}

		final int bgColor = color;
		final float cornerRadius = DimensionUtils.dpToPx(30, context);

		StateListDrawable background = new StateListDrawable();

		PaintDrawable normal = new PaintDrawable(bgColor);
		normal.setCornerRadius(cornerRadius);
		// The empty state set matches every state, so this single rounded drawable is used whether
		// or not the button is pressed.
		background.addState(new int[0], normal);

		button.setBackground(background);
	}

	private Observable<UnifiedAdResult> createAdSource() {
		Observable<UnifiedAdResult> ads = viewModel.getNativeAds(true);
		return ads;
	}

	/**
	 * The selected position's state is checked again on delivery, because the selection or its
	 * load state may have changed while the ad was loading. Ads that are not unified native ads
	 * are dropped.
	 */
	private void displayNative(AdResult ad) {
		Log.d("WallpapersCarousel", "displayNative");
		if (ad.isError()) {
			Log.d("WallpapersCarousel", "displayNative - error. Skipping.");
			return;
		}

		VideoCarouselAdapter.ResourceLoadedState resourceState = resourceStates.get(selectedPosition);
		if (resourceState == null
				|| resourceState == VideoCarouselAdapter.ResourceLoadedState.Error) {

			return;
		}

		final UnifiedAdResult unified;
		if (ad.isUnifiedNativeAd()) {
			unified = (UnifiedAdResult) ad;
			inflateNativeAd(unified.unifiedNativeAd);
		}

		else {
			return;
		}
	}

	/**
	 * Replaces whatever the container held with the new ad view. It then starts the refresh timer
	 * using the shared loader's current display count and tints the call-to-action with the
	 * palette stored during the zip.
	 */
	private void inflateNativeAd(UnifiedNativeAd ad) {
		NativeAdViewBuilder builder = new NativeAdViewBuilder(getContext());
		View adView = builder.createUnifiedNativeAdView(ad, R.layout.admob_native_carousel);
		nativeAdContainer.removeAllViews();
		nativeAdContainer.addView(adView);
		nativeAdContainer.setVisibility(View.VISIBLE);

		View cta = adView.findViewById(R.id.call_to_action);
		AdManager manager = AdManager.getInstance(getContext());

		startAdTimer(manager.getNativeAdLoader().getDisplayCount());

		styleDownloadButton(cta);
	}

	/**
	 * Uses the thumbnail URL when the selected app has a preview path, otherwise the bundled
	 * thumbnail drawable. The bitmap is loaded on the main thread, and a palette is generated with
	 * a fixed fallback colour.
	 */
	private Single<androidx.palette.graphics.Palette> createPaletteSource() {
		String thumbPath = null;
		if (getContext() != null && selectedApp != null) {
			thumbPath =  CarouselItem.forApp(getContext(), selectedApp).getPreviewUrl();
		}

		Picasso picasso = Picasso.get();
		ImageLoaderFactory.ImageRequestBuilder builder = ImageLoaderFactory.newBuilder();
		builder.setPicasso(picasso);

		if (StringUtils.isNotEmpty(thumbPath)) {
			builder.setUrl(getThumbnailUrl());
		} else {
			builder.setResourceId(R.drawable.wallpaper_thumb);
		}

		Single<Bitmap> image = Single.create(builder.build());

		final int color = Color.parseColor("#42a847");

		Single<androidx.palette.graphics.Palette> swatch = image.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.map(bitmap -> BitmapTinter.generatePalette(bitmap, color));

		return swatch;
	}

	/**
	 * The page number is captured before the request starts. The request runs on the io scheduler
	 * and its result is handled on the main thread. doFinally clears loadingMore for success,
	 * error and disposal alike.
	 */
	private void loadMore() {

		final String baseLink = ThemeUtils.getMarketLink();
		final int currentPage = pageNumber;

		this.disposables.add(AppsApiClient.getInstance().getAppsPage(baseLink, currentPage, "unity")
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doFinally(() -> {
					loadingMore = false;
				})
				// A page that fails or is dropped in onPause is asked for again next time.
				.doOnDispose(() -> pageNumber--)
				.subscribe(this::appendApps, e -> {
					e.printStackTrace();
					pageNumber--;
				}));
	}

	/**
	 * Falls back to the resource name string of the bundled thumbnail when the app has no preview
	 * path.
	 */
	private String getThumbnailUrl() {
		String thumbPath;
		AppAttrib app = selectedApp;
		if (app != null) {
			thumbPath =  CarouselItem.forApp(getContext(), app).getPreviewUrl();
		} else {
			thumbPath = null;
		}

		if (StringUtils.isNotEmpty(thumbPath)) {
			return thumbPath;
		} else {
			return getResources().getResourceName(R.drawable.wallpaper_thumb);
		}
	}

	/**
	 * Premium users get no ad. A selected item with no reported state or an Error state hides the
	 * container instead.
	 */
	private void loadAndDisplayAd() {
		if (hideNativeAdIfPremium()) {
			return;
		}
		final int position = selectedPosition;
		VideoCarouselAdapter.ResourceLoadedState resourceState = resourceStates.get(position);
		if (resourceState == null) {
			nativeAdContainer.setVisibility(View.INVISIBLE);
			return;
		}

		else if (resourceState == VideoCarouselAdapter.ResourceLoadedState.Error) {
			nativeAdContainer.setVisibility(View.INVISIBLE);
			return;
		}

		if (adDisposable != null && !adDisposable.isDisposed()) {
			adDisposable.dispose();
		}

		// zip pairs the first ad with the palette. Because the palette comes from a Single, at
		// most one pair is emitted. The subscription is disposed automatically at ON_STOP.
		adDisposable = Observable.zip(createAdSource(), createPaletteSource().toObservable(), (ad, tint) -> {
			palette = tint;
			return ad;
		}).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
				.subscribe(this::displayNative,
						e -> Log.e("WallpapersCarousel", "loadAndDisplayAd", e));
	}

	/**
	 * Does nothing when there is no context or no cached list. The cache is copied so that
	 * inserting the paired wallpaper or appending pages does not change it.
	 */
	private void loadInitialApps() {
		Context context = getContext();
		if (context == null) {
			return;
		}
		List<AppAttrib> appsCache = AppListRepository.getInstance().getApps(getContext());
		if (appsCache == null) {
			return;
		}

		apps = new ArrayList<>(appsCache);

		ConfigResponse config = ConfigResponse.load(context);
		if (!config.isEmpty() && config.hasPairedLW() ) {
			AppAttrib pairedLW = config.getPairedWallpaper();

			// The paired wallpaper is put at index 0 only when it has both a preview image and a
			// preview video. In that case position 0 is the paired item.
			if (!StringUtils.isNullOrEmpty(pairedLW.preview_img) && !StringUtils.isNullOrEmpty(pairedLW.preview_video)) {
				apps.add(0, pairedLW);
			}
		}

		showApps(apps);
	}

	/**
	 * The button is shown at position 0 or once the selected item has a non-error state. It reads
	 * "apply" only when the files are on disk and the wallpaper flag is unlocked; otherwise it
	 * reads "unlock". For example, a downloaded but locked wallpaper shows "unlock".
	 */
	private void updateDownloadButtonText() {
		AppAttrib app = selectedApp;
		if (app == null) {
			return;
		}

		Context context = getContext();
		if (context == null) {
			return;
		}

		VideoCarouselAdapter.ResourceLoadedState state = resourceStates.get(selectedPosition);
		if (selectedPosition == 0 || (state != null && state != VideoCarouselAdapter.ResourceLoadedState.Error)) {
			downloadButton.setVisibility(View.VISIBLE);
		} else {
			downloadButton.setVisibility(View.GONE);
		}

		int text;
		String shortname = app.shortname;
		boolean downloaded = AppDiskManager.appResourcesExist(
				context,
				"com.privolor.livewallpaper." + shortname,
				shortname
		);
		// This flag takes no app, so one unlock applies to every wallpaper.
		boolean premiumUnlocked = ResourcePrefs.isWallpaperUnlocked(context);

		boolean showApplyButton = downloaded && premiumUnlocked;

		if (showApplyButton) {
			text = R.string.apply;
		}
		else {
			text = R.string.unlock;
		}

		downloadButton.setText(text);
	}

	@Override
	public void onResourceStateChanged(int position, VideoCarouselAdapter.ResourceLoadedState state) {

		resourceStates.put(position, state);

		// States for items that are not selected are only recorded. The button and the ad are
		// refreshed only for the current item.
		if (selectedPosition == position) {
			updateDownloadButtonText();
			loadAndDisplayAd();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here, before the view exists, because adapter callbacks write to it.
		resourceStates = new HashMap<>();

		ViewModelProvider provider = new ViewModelProvider(requireActivity());
		// The view model is scoped to the activity, so other fragments of the same activity share
		// it.
		viewModel = provider.get(VideoCarouselViewModel.class);

		kohii = Kohii.get(this);
		analytics = FirebaseAnalytics.getInstance(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_videocarousel_themes, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Receives Otto events only while registered, that is, between onResume and onPause. The
	 * dismissed package's short name must match the selected app before anything is unlocked.
	 */
	@Subscribe
	public void onDownloadEvent(DialogDissmisedEvent event) {
		if (event == null) {
			return;
		}
		if (StringUtils.isNullOrEmpty(event.packageName)) {
			return;
		}

		if (selectedApp == null) {
			return;
		}

		String shortName = AppUtils.shortenPackageName(event.packageName);
		String preset = selectedApp.shortname;
		if (!shortName.equals(preset)) {
			return;
		}

		ResourcePrefs.setWallpaperUnlocked(getContext(), true);

		updateDownloadButtonText();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The bus, timer and page requests live only between onResume and onPause. Disposing here
		// drops any page request still in flight, and its page is asked for again.
		EventBus.unregister(this);

		if (timer != null) {
			timer.cancel();
		}

		if (disposables != null) {
			disposables .clear();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		EventBus.register(this);

		updateDownloadButtonText();

		hideNativeAdIfPremium();

		// The flag is consumed once, so a later resume does not record the wallpaper as applied
		// again.
		if (applyPending) {
			applyPending = false;
			ResourcePrefs.setLiveWallpaperApplied(getContext());
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		carousel = view.findViewById(R.id.carousel);
		// The fragment passes itself as the ResourceStateListener, so load states flow back into
		// resourceStates.
		adapter = new VideoCarouselAdapter(getContext(), R.layout.item_videocarousel_theme, kohii, false, this);
		carousel.setOrientation(DSVOrientation.HORIZONTAL);
		carousel.setOffscreenItems(1);
		carousel.setOverScrollEnabled(true);
		carousel.setItemTransformer(new ScaleTransformer.Builder()
				.setMaxScale(1.0f)
				.setMinScale(0.8f)
				.setPivotX(Pivot.X.CENTER)
				.setPivotY(Pivot.Y.CENTER)
				.build());
		carousel.setAdapter(adapter);
		carousel.addOnItemChangedListener((holder, position) -> {
			if (selectedPosition == position) {
				return;
			}

			selectedPosition = position;

			int size = apps.size();
			// Guards apps.get when the carousel position is beyond the loaded list.
			if (size <= position) {
				return;
			}

			selectedApp = apps.get(position);
			// Selecting the last item starts the next page. For example, with 10 apps, selecting
			// position 9 raises pageNumber from 0 to 1. loadingMore keeps repeated selections from
			// starting duplicate requests.
			if (position == size - 1 && !loadingMore) {
				//load next page
				pageNumber += 1;
				loadingMore = true;
				loadMore();
			}

			updateDownloadButtonText();

			loadAndDisplayAd();

			Bundle bdl = new Bundle();
			bdl.putString("lw", selectedApp.shortname);
			analytics.logEvent("Carousel_Item_Selected", bdl);

			// Both the position and the short name are saved with the prefix "lw_", for example
			// "lw_3".
			ResourcePrefs.setLastSelectedPosition(getContext(), "lw_" + position);
			ResourcePrefs.setLastSelectedWallpaper(getContext(), "lw_" + selectedApp.shortname);

			Singular.event("LW_Carousel_Slide");
		});

		nativeAdContainer = view.findViewById(R.id.wallpaper_native_ad_container);
		downloadButton = view.findViewById(R.id.wallpaper_download);
		downloadButton.setOnClickListener(downloadClickListener);

		// The apps are loaded after the adapter is attached, because showApps writes into the
		// adapter.
		loadInitialApps();

		kohii.register(this).addBucket(carousel);

		Bundle bdl = new Bundle();
		bdl.putString("Screen", "set_wallpaper_carousel");
		analytics.logEvent("Show_Screen", bdl);
	}
}
