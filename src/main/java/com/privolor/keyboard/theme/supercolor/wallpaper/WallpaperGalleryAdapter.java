/*
 * Binds a list of wallpaper entries to a RecyclerView, loading each entry's portrait preview image
 * with Picasso. The click listener stored on the adapter is passed into each view holder when the
 * holder is created. Holders made before setOnItemClickListener is called therefore keep the
 * earlier value, which may be null. A click reports the clicked view and the holder's adapter
 * position.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.livewallpaper.data.AppAttrib;

import java.util.List;

public class WallpaperGalleryAdapter extends RecyclerView.Adapter<WallpaperGalleryAdapter.GalleryViewHolder> {
    private List<AppAttrib> apps;
    private OnItemClickListener clickListener;

    public WallpaperGalleryAdapter(List<AppAttrib> apps) {
        // The list reference is stored as given, so the caller's later changes show up here only
        // after the adapter is notified.
        this.apps = apps;
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        AppAttrib app = apps.get(position);
        Context context = holder.itemView.getContext();

        // The preview URL is the storage base URL plus "images/" plus preview_por. For a base
        // ending in "/" and preview_por "a.jpg", this yields base + "images/a.jpg".
        String imageUrl = StoragePaths.getBaseUrl(context) + "images/" + app.preview_por;

        Picasso.get().load(imageUrl).into(holder.preview);
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_gallery_item, parent, false);
        // The listener is captured now, not looked up at click time.
        return new GalleryViewHolder(view, clickListener);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView preview;
        private OnItemClickListener clickListener;

        public GalleryViewHolder(View itemView, OnItemClickListener clickListener) {
            super(itemView);

            preview = itemView.findViewById(R.id.preview);
            this.clickListener = clickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while no listener was captured. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while the layout is changing.
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
