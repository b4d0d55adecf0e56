package com.privolor.keyboard.theme.supercolor.callscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.PromotedApps;

/**
 * Promotes the call screen app: plays its promo video over its image and opens its store page.
 */
public class DownloadLiveWallpaperCSADialog extends DialogFragment {

    private static final String ARG_VIDEO_URL = "arg_video_url";
    private static final String ARG_IMAGE_URL = "arg_image_url";

    public static DownloadLiveWallpaperCSADialog newInstance(String videoUrl, String imageUrl) {
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_IMAGE_URL, imageUrl);
        DownloadLiveWallpaperCSADialog dialog = new DownloadLiveWallpaperCSADialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_download_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.download_app_text)).setText(R.string.scr_download_csa_message);
        view.findViewById(R.id.download_app_button).setOnClickListener(v -> {
            AppUtils.openUri(requireContext(), AppUtils.playStoreUri(PromotedApps.CALL_SCREEN_APP,
                    "referrer=utm_source%3D" + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dcsa_dialog"), "");
            dismiss();
        });
        view.findViewById(R.id.download_app_close).setOnClickListener(v -> dismiss());

        if (savedInstanceState == null) {
            Bundle args = requireArguments();
            ExoPlayerFragment player = ExoPlayerFragment.newInstance(args.getString(ARG_VIDEO_URL), args.getString(ARG_IMAGE_URL));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.download_app_video, player, "ExoPlayerFragment")
                    .commit();
        }
    }
}
