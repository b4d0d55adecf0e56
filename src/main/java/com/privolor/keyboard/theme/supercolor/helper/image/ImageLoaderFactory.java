/*
 * Builds Picasso image loads as RxJava SingleOnSubscribe sources that emit one Bitmap. The builder
 * takes a Picasso instance and either a URL or a drawable resource id, and build turns them into a
 * request. Subscribing off the main thread loads the image synchronously. On the main thread the
 * load goes through a Target callback instead.
 */
package com.privolor.keyboard.theme.supercolor.helper.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import androidx.annotation.DrawableRes;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.reactivex.SingleOnSubscribe;

public class ImageLoaderFactory {

    public static ImageRequestBuilder newBuilder() {
        return new ImageRequestBuilder();
    }

    public static class ImageRequestBuilder {

        /**
         * Must be set before build, which calls load on it.
         */
        private Picasso picasso;
        private String url;
        @DrawableRes
        private int resourceId;

        public ImageRequestBuilder setPicasso(Picasso picasso) {
            this.picasso = picasso;
            return this;
        }

        public ImageRequestBuilder setUrl(String url) {
            boolean resourceName = url != null && !url.contains("://") && url.matches("[\\w.]+:\\w+/\\w+");
            this.url = resourceName ? "android.resource://" + url.replace(':', '/') : url;
            return this;
        }

        public ImageRequestBuilder setResourceId(@DrawableRes int resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public SingleOnSubscribe<Bitmap> build() {
            final Picasso loader = picasso;
            // A set URL takes priority over the resource id. The request is created once here, so
            // every subscription reuses it.
            final RequestCreator request = url != null ? loader.load(url) : loader.load(resourceId);
            return emitter -> {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // RequestCreator.get loads synchronously and cannot run on the main thread,
                    // which is why the code splits here. An exception it throws leaves the
                    // subscribe lambda and reaches the emitter as an error.
                    emitter.onSuccess(request.get());
                    return;
                }
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        emitter.onSuccess(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // tryOnError does not raise an undeliverable error when the subscriber has
                        // already disposed.
                        emitter.tryOnError(e);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // Disposing the Single cancels the pending load for this target.
                emitter.setCancellable(() -> loader.cancelRequest(target));
                request.into(target);
            };
        }
    }
}
