/*
 * Binds theme entries to cards. Regular entries load their cover image with Picasso, and a tap
 * opens the theme's Play Store page and logs a Firebase event. An entry flagged isAd shows the
 * single shared ad view instead. FragmentMoreThemes adds the ad entry to the themes list and then
 * calls setAdView, which reports the insert at position 1.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.utils.AppConstants;

import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    /**
     * Package-private and changed in place by FragmentMoreThemes, so every insert into this list
     * must be matched by an insert notification.
     */
    List<ThemeAttrib> themes;
    private Activity activity;
    /**
     * One view shared by every ad entry; a view can have only one parent at a time.
     */
    private View adView;
    private FirebaseAnalytics analytics;

    ThemeAdapter(List<ThemeAttrib> themes, Activity activity) {
        this.themes = themes;
        this.activity = activity;
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    private void bindClick(ImageView image, final ThemeAttrib themeAttrib) {
		String shortName = themeAttrib.shortname;
		// A short name without a dot gets the package prefix, for example "pirates" becomes
		// "com.privolor.keyboard.theme.pirates". A name containing a dot is used as a full package
		// name.
		if(!shortName.contains(".")){
			shortName = "com.privolor.keyboard.theme." + shortName;
		}

        final String finalShortName = shortName;
		image.setOnClickListener(view -> {
			// The referrer names this app's package as utm_source and more_themes as utm_medium,
			// already URL-encoded so the pieces stay inside one query parameter.
			String url = AppConstants.PLAY_STORE_PREFIX + finalShortName +
					"&referrer=utm_source%3D" + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dmore_themes";
            Main.openUrl(activity, url);
            Bundle bundle = new Bundle();
			bundle.putString("Preview_Click", "com.privolor.keyboard.theme." + themeAttrib.shortname);
			analytics.logEvent("You_Might_Like", bundle);
		});
    }

    public void setAdView(View adView) {
        this.adView = adView;
        // Announces only position 1, matching the fragment's add at index 1 that comes just before
        // this call.
        notifyItemInserted(1);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        final ThemeAttrib themeAttrib = themes.get(position);

        if(themeAttrib.isAd){
            if(adView != null) {
                // The ad view is detached from any previous card first, since adding a view that
                // already has a parent throws IllegalStateException.
                ViewParent parent = adView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(adView);
                }
                holder.adContainer.setVisibility(View.VISIBLE);
                holder.adContainer.removeAllViews();
                holder.adContainer.addView(adView);
            }
            // hides image view
            holder.image.setVisibility(View.GONE);

        } else {
            String coverImage = themeAttrib.coverImage;

            // Holders are recycled between ad and theme rows, so the visibility the ad branch
            // changed is reset here.
            holder.image.setVisibility(View.VISIBLE);
            holder.adIcon.setVisibility(View.VISIBLE);
            holder.adContainer.setVisibility(View.GONE);

            RequestCreator creator = Picasso.get().load(coverImage);
            creator.placeholder(R.drawable.image_loading_placeholder);
            creator.into(holder.image);

            bindClick(holder.image, themeAttrib);
        }
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one view type and one card layout, which holds both the cover image and
        // the ad container.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_resource, parent, false);
        return new ThemeViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return themes == null ? 0 : themes.size();
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        View adIcon;
        ViewGroup adContainer;

        ThemeViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imageViewCard);
            adIcon = itemView.findViewById(R.id.ad_icon_for_themes);
            adContainer = (ViewGroup) itemView.findViewById(R.id.native_ad_container);
        }
    }
}
