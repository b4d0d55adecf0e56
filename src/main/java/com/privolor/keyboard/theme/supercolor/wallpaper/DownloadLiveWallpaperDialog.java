/*
 * Builds a promotional dialog whose cancelability and video URL come from its arguments bundle, so
 * both survive recreation. The view hosts an ExoPlayerFragment for the video. Its button logs a
 * click_install_wave_LW analytics event, opens the live wallpaper store URL with a referrer, and
 * dismisses the dialog. getMessage, getPreviewImage and openStore are protected, so a subclass can
 * change the text, the placeholder image and the store action.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.utils.WaveApps;

/**
 * Offers the live wallpaper app: plays its promo video and opens its store page. The store
 * referrer names the screen saved under "install_lw_location" before the dialog was opened.
 */
public class DownloadLiveWallpaperDialog extends DialogFragment {

    protected static final String ARG_CANCELABLE = "arg_cancelable";
    protected static final String ARG_VIDEO_URL = "arg_video_url";

    public static DownloadLiveWallpaperDialog newInstance(boolean cancelable, String videoUrl) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putString(ARG_VIDEO_URL, videoUrl);
        DownloadLiveWallpaperDialog dialog = new DownloadLiveWallpaperDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // When false, back press and outside touches do not close the dialog; only the two buttons
        // do.
        setCancelable(requireArguments().getBoolean(ARG_CANCELABLE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_download_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.download_app_text)).setText(getMessage());
        view.findViewById(R.id.download_app_button).setOnClickListener(v -> {
            openStore(requireContext());
            dismiss();
        });
        view.findViewById(R.id.download_app_close).setOnClickListener(v -> dismiss());

        // After recreation the child fragment manager restores the player itself, so the player is
        // added only on first creation to avoid a second one.
        if (savedInstanceState == null) {
            ExoPlayerFragment player = ExoPlayerFragment.newInstance(requireArguments().getString(ARG_VIDEO_URL), getPreviewImage());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.download_app_video, player, "ExoPlayerFragment")
                    .commit();
        }
    }

    protected int getMessage() {
        return R.string.download_lw_message;
    }

    protected String getPreviewImage() {
        // getResourceName yields the "package:type/entry" form, which is passed to the player as
        // its preview image.
        return getResources().getResourceName(R.drawable.wallpaper_thumb);
    }

    protected void openStore(Context context) {
        // Reads the default preferences; with nothing saved, the location is empty and the
        // referrer's utm_medium is blank.
        String location = PreferenceManager.getDefaultSharedPreferences(context).getString("install_lw_location", "");
        Bundle bundle = new Bundle();
        bundle.putString("option", location);
        FirebaseAnalytics.getInstance(context).logEvent("click_install_wave_LW", bundle);
        // %3D and %26 are the encoded "=" and "&", so the referrer decodes to
        // utm_source=<package>&utm_medium=<location> while staying a single query parameter of the
        // store URL.
        Main.openUrl(context, WaveApps.LIVE_WALLPAPER_URL + "&referrer=utm_source%3D" + ThemeUtils.getAppPackageName()
                + "%26utm_medium%3D" + location);
    }
}
