/*
 * Looks up a live wallpaper by the package name in its arguments, inflates the preview layout, and
 * wires up the close and apply buttons. Apply records that an apply has started, then hands the
 * activity and the wallpaper to WallpaperApplier. On first creation it adds a child
 * ExoPlayerFragment that plays the wallpaper's video from the remote videos folder, along with its
 * preview image URI.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperApplier;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.LiveWallpaper;

/**
 * Full-screen preview of a downloaded live wallpaper with an apply button. Applying starts the
 * system wallpaper screen from the host activity, which pops this preview once it is set.
 */
public class WallpaperPreviewFragment extends Fragment {

    private static final String ARG_PACKAGE_NAME = "arg_package_name";

    private LiveWallpaper wallpaper;

    /**
     * The package name goes into the arguments Bundle, so the fragment keeps it when the system
     * recreates it.
     */
    public static WallpaperPreviewFragment newInstance(String packageName) {
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE_NAME, packageName);
        WallpaperPreviewFragment fragment = new WallpaperPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the package must be in AppManager's list, because onViewCreated uses
        // wallpaper without a null check.
        wallpaper = AppManager.getInstance(requireContext()).getAppByPackageName(requireArguments().getString(ARG_PACKAGE_NAME));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.wallpaper_preview_close).setOnClickListener(v -> requireActivity().onBackPressed());
        view.findViewById(R.id.wallpaper_preview_apply).setOnClickListener(v -> {
            FragmentActivity activity = requireActivity();
            // The start is recorded before WallpaperApplier launches the system wallpaper screen.
            ResourcePrefs.markWallpaperApplyStarted(activity);
            WallpaperApplier.apply(activity, wallpaper);
        });

        // On recreation the child manager restores the existing player, so a new replace would
        // swap it for a fresh one; the video URL takes the form <base>videos/<shortName>.mp4.
        if (savedInstanceState == null) {
            ExoPlayerFragment player = ExoPlayerFragment.newInstance(
                    StoragePaths.getVideosBaseUrl(requireContext()) + "videos/" + wallpaper.shortName + ".mp4",
                    wallpaper.previewImageUri().toString());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.wallpaper_preview_video, player, "ExoPlayerFragment")
                    .commit();
        }
    }
}
