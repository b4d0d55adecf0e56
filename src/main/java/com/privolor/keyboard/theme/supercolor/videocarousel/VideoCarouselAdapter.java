/*
 * Binds CarouselItem entries into item views built from a caller-chosen layout. Each bind loads
 * the preview image with Picasso. If the item has a video URL, the bind also sets up a looping
 * Kohii playback in the video container, which hides the preview once its first frame renders.
 * Outcomes reach ResourceStateListener by adapter position, so one position can hear Loaded from
 * both the image and the video, or Error from the image followed by Loaded from the video.
 */
package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.core.Playback;
import kohii.v1.exoplayer.Kohii;
import kotlin.Unit;

/**
 * Carousel items: each shows its preview image and plays its video through Kohii over it. The
 * listener hears, per position, whether the item has something to show.
 */
public class VideoCarouselAdapter extends RecyclerView.Adapter<VideoCarouselAdapter.ViewHolder> {

    private final Context context;
    /**
     * Inflated for every item; it must contain the videocarousel_video, videocarousel_preview and
     * videocarousel_premium ids that ViewHolder looks up.
     */
    @LayoutRes
    private final int itemLayout;
    private final Kohii kohii;
    /**
     * True keeps the whole preview image in view; false crops it to fill the item.
     */
    private final boolean fitPreview;
    private final ResourceStateListener listener;
    /**
     * Replaced wholesale by setItems; it starts empty, so getItemCount is zero before the first
     * call.
     */
    private List<CarouselItem> items = new ArrayList<>();

    public VideoCarouselAdapter(Context context, @LayoutRes int itemLayout, Kohii kohii, boolean fitPreview,
                                ResourceStateListener listener) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.kohii = kohii;
        this.fitPreview = fitPreview;
        this.listener = listener;
    }

    public void setItems(List<CarouselItem> items) {
        this.items = items;
        // The whole list is rebound, since no difference between the old and new items is
        // computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        CarouselItem item = items.get(position);
        holder.premiumBadge.setVisibility(item.premium ? View.VISIBLE : View.GONE);
        // A recycled holder may still have its preview hidden by an earlier video render, so it is
        // made visible again on every bind.
        holder.preview.setVisibility(View.VISIBLE);
        holder.preview.setScaleType(fitPreview ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);

        // Items without a preview URL fall back to the bundled wallpaper_thumb drawable, which
        // still reports through the callback.
        RequestCreator request = StringUtils.isNullOrEmpty(item.previewUrl)
                ? Picasso.get().load(R.drawable.wallpaper_thumb)
                : Picasso.get().load(item.previewUrl);
        request.into(holder.preview, new Callback() {
            @Override
            public void onSuccess() {
                // The position reported is the one captured when this holder was bound.
                listener.onResourceStateChanged(position, ResourceLoadedState.Loaded);
            }

            @Override
            public void onError(Exception e) {
                listener.onResourceStateChanged(position, ResourceLoadedState.Error);
            }
        });

        // Without a video, the preview image stays as the item's only content.
        if (StringUtils.isNullOrEmpty(item.videoUrl)) {
            return;
        }
        kohii.setUp(item.videoUrl, options -> {
            // REPEAT_MODE_ONE replays the single video indefinitely.
            options.setRepeatMode(Player.REPEAT_MODE_ONE);
            return Unit.INSTANCE;
        }).bind(holder.videoContainer, playback -> {
            playback.addStateListener(new Playback.StateListener() {
                @Override
                public void onRendered(@NonNull Playback playback) {
                    // INVISIBLE rather than GONE keeps the preview's space in the layout while the
                    // video shows.
                    holder.preview.setVisibility(View.INVISIBLE);
                    listener.onResourceStateChanged(position, ResourceLoadedState.Loaded);
                }
            });
            return Unit.INSTANCE;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ViewGroup videoContainer;
        final ImageView preview;
        final View premiumBadge;

        ViewHolder(View itemView) {
            super(itemView);
            videoContainer = itemView.findViewById(R.id.videocarousel_video);
            preview = itemView.findViewById(R.id.videocarousel_preview);
            premiumBadge = itemView.findViewById(R.id.videocarousel_premium);
        }
    }

    public interface ResourceStateListener {
        void onResourceStateChanged(int position, ResourceLoadedState state);
    }

    public enum ResourceLoadedState {
        Loaded,
        Error
    }
}
