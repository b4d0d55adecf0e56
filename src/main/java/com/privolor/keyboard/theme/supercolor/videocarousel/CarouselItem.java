package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.content.Context;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;

/**
 * One carousel entry: a preview video, the image shown until the video renders, and whether the
 * entry is premium. Keyboard themes carry full URLs; wallpaper file names are joined to the CDN.
 */
public class CarouselItem {

    final String videoUrl;
    final String previewUrl;
    final boolean premium;

    private CarouselItem(String videoUrl, String previewUrl, boolean premium) {
        this.videoUrl = videoUrl;
        this.previewUrl = previewUrl;
        this.premium = premium;
    }

    public static CarouselItem create(Context context, ThemeAttrib theme) {
        return new CarouselItem(theme.previewVideo, theme.previewImage, false);
    }

    public static CarouselItem create(Context context, AppAttrib app, int isPremium) {
        String videoUrl = StringUtils.isNullOrEmpty(app.preview_video) ? null
                : StoragePaths.getVideosBaseUrl(context) + "videos/" + app.preview_video;
        String previewUrl = StringUtils.isNullOrEmpty(app.preview_img) ? null
                : StoragePaths.getImagesBaseUrl(context) + "images/" + app.preview_img;
        return new CarouselItem(videoUrl, previewUrl, isPremium != 0);
    }

    public static CarouselItem forApp(Context context, AppAttrib app) {
        return create(context, app, app.isPremium);
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
