/*
 * Specialises the live wallpaper download dialog for the call screen app. The factory stores a
 * cancelable flag, the promo video URL and a preview image URL in the arguments. The overridden
 * hooks supply the message text, that preview image and a store link for the promoted app.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.os.Bundle;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.wallpaper.DownloadLiveWallpaperDialog;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.PromotedApps;

/**
 * The call screen app's variant of the download dialog: its promo video over its image, and its
 * store page.
 */
public class DownloadLiveWallpaperCSADialog extends DownloadLiveWallpaperDialog {

    private static final String ARG_IMAGE_URL = "arg_image_url";

    public static DownloadLiveWallpaperCSADialog newInstance(String videoUrl, String imageUrl) {
        Bundle args = new Bundle();
        // ARG_CANCELABLE and ARG_VIDEO_URL are the parent's keys, which the parent reads back.
        // Only the image URL uses a key of this class.
        args.putBoolean(ARG_CANCELABLE, true);
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_IMAGE_URL, imageUrl);
        DownloadLiveWallpaperCSADialog dialog = new DownloadLiveWallpaperCSADialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected int getMessage() {
        return R.string.download_csa_message;
    }

    @Override
    protected String getPreviewImage() {
        return requireArguments().getString(ARG_IMAGE_URL);
    }

    @Override
    protected void openStore(Context context) {
        // The referrer is percent-encoded: %3D is = and %26 is &. Once decoded it reads
        // utm_source=<this app's package>&utm_medium=csa_dialog.
        AppUtils.openUri(context, AppUtils.playStoreUri(PromotedApps.CALL_SCREEN_APP,
                "referrer=utm_source%3D" + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dcsa_dialog"), "");
    }
}
