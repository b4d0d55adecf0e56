/*
 * Turns a loaded native ad into a view that can be added to the screen. The layout is inflated
 * without a parent and placed inside the SDK ad view that matches the ad's kind. Each asset is
 * written into its view by id, and that view is registered with the ad view. setNativeAd is called
 * only after every asset view is registered, so they are in place when the ad is attached. The two
 * NativeAd overloads differ only in the layout and call-to-action id they pass to bind. Unified
 * ads take their own path with the same asset ids.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import java.util.List;

/**
 * Inflates an ad layout, fills its headline, body, icon, image and call-to-action views from the
 * ad, and wraps it in the SDK's ad view that registers the ad.
 */
public class NativeAdViewBuilder {

    private final Context context;

    public NativeAdViewBuilder(Context context) {
        this.context = context;
    }

    /**
     * One layout for both native ad kinds; its call to action is R.id.call_to_action.
     */
    public View createNativeAdView(NativeAd ad, @LayoutRes int layout) {
        return bind(ad, inflate(layout), R.id.call_to_action);
    }

    /**
     * Content ads take contentLayout (call to action R.id.contentad_call_to_action), app-install
     * ads take appInstallLayout (call to action R.id.appinstall_call_to_action).
     */
    public View createNativeAdView(NativeAd ad, @LayoutRes int contentLayout, @LayoutRes int appInstallLayout) {
        // Only NativeAppInstallAd gets the app-install layout and id. Every other ad falls through
        // to the content pair, and bind then casts it to NativeContentAd.
        if (ad instanceof NativeAppInstallAd) {
            return bind(ad, inflate(appInstallLayout), R.id.appinstall_call_to_action);
        }
        return bind(ad, inflate(contentLayout), R.id.contentad_call_to_action);
    }

    public View createUnifiedNativeAdView(UnifiedNativeAd ad, @LayoutRes int layout) {
        View content = inflate(layout);
        // A unified ad needs its own UnifiedNativeAdView. The inflated content is nested inside it
        // so the registered asset views belong to the ad view.
        UnifiedNativeAdView adView = new UnifiedNativeAdView(context);
        adView.addView(content);
        adView.setHeadlineView(setText(content, R.id.ad_headline, ad.getHeadline()));
        adView.setBodyView(setText(content, R.id.ad_body, ad.getBody()));
        adView.setCallToActionView(setText(content, R.id.call_to_action, ad.getCallToAction()));
        adView.setIconView(setImage(content, R.id.ad_icon, ad.getIcon()));
        // Only the first image is shown. first returns null for a null or empty list, and setImage
        // then hides the image view.
        adView.setImageView(setImage(content, R.id.ad_image, first(ad.getImages())));
        adView.setNativeAd(ad);
        return adView;
    }

    /**
     * bind picks the ad view class from the ad's type and registers the same five asset views in
     * both branches. Only the call-to-action id differs, and it comes from the caller.
     */
    private View bind(NativeAd ad, View content, int callToActionId) {
        if (ad instanceof NativeAppInstallAd) {
            NativeAppInstallAd installAd = (NativeAppInstallAd) ad;
            NativeAppInstallAdView adView = new NativeAppInstallAdView(context);
            adView.addView(content);
            adView.setHeadlineView(setText(content, R.id.ad_headline, installAd.getHeadline()));
            adView.setBodyView(setText(content, R.id.ad_body, installAd.getBody()));
            adView.setCallToActionView(setText(content, callToActionId, installAd.getCallToAction()));
            adView.setIconView(setImage(content, R.id.ad_icon, installAd.getIcon()));
            adView.setImageView(setImage(content, R.id.ad_image, first(installAd.getImages())));
            adView.setNativeAd(ad);
            return adView;
        }
        // Reached for every ad that is not an app-install ad, so this cast is what commits to the
        // content branch.
        NativeContentAd contentAd = (NativeContentAd) ad;
        NativeContentAdView adView = new NativeContentAdView(context);
        adView.addView(content);
        adView.setHeadlineView(setText(content, R.id.ad_headline, contentAd.getHeadline()));
        adView.setBodyView(setText(content, R.id.ad_body, contentAd.getBody()));
        adView.setCallToActionView(setText(content, callToActionId, contentAd.getCallToAction()));
        // Content ads carry a logo instead of an icon. The logo goes into the same R.id.ad_icon
        // view and is registered as the logo view.
        adView.setLogoView(setImage(content, R.id.ad_icon, contentAd.getLogo()));
        adView.setImageView(setImage(content, R.id.ad_image, first(contentAd.getImages())));
        adView.setNativeAd(ad);
        return adView;
    }

    private View inflate(@LayoutRes int layout) {
        // With a null root, the layout's root params are not applied, and the view is left free to
        // be added to the ad view afterwards.
        return LayoutInflater.from(context).inflate(layout, null, false);
    }

    /**
     * Views a layout does not have are skipped; an empty asset hides its view.
     */
    private TextView setText(View content, int id, CharSequence text) {
        TextView view = content.findViewById(id);
        if (view != null) {
            view.setText(text);
            // When the id is missing, null is returned and handed straight to the ad view's
            // setter.
            view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    private ImageView setImage(View content, int id, NativeAd.Image image) {
        ImageView view = content.findViewById(id);
        if (view != null) {
            // The drawable is taken directly from the image object, and nothing is downloaded
            // here.
            view.setImageDrawable(image == null ? null : image.getDrawable());
            view.setVisibility(image == null ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    private static NativeAd.Image first(List<NativeAd.Image> images) {
        // Returns null for both a null list and an empty one, so callers only have to check for
        // null.
        return images == null || images.isEmpty() ? null : images.get(0);
    }
}
