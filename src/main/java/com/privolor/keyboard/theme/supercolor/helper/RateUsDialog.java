/*
 * A rate-us dialog fragment that records itself as shown once visible, sends its rate button to
 * this app's Play Store page and loads its star image from a module drawable.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.ResourceUtils;

public class RateUsDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window is styled only when the fragment is showing as a dialog; used as a plain
        // embedded fragment, it has no dialog window.
        if (getShowsDialog()) {
            // Window features must be requested before content is set on the window, which is why
            // this runs in onCreateView and not later.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Transparent background
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_rate_us, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Written on every resume rather than on creation, so the flag is set only once the dialog
        // has actually become visible.
        ResourcePrefs.setRateUsShown(getContext(), true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.dialog_rate_us_button).setOnClickListener(view1 -> {
            // Passing null as the second argument builds the store link from the fixed package
            // name alone; an empty string is passed to openUri as the third argument.
            Uri url = AppUtils.playStoreUri(ThemeUtils.getAppPackageName(), null);
            AppUtils.openUri(getContext(), url, "");
        });

        view.findViewById(R.id.dialog_rate_us_close).setOnClickListener(view1 -> {
            if (getShowsDialog()) {
                dismiss();
            }
        });

        ImageView instructions = (ImageView) view.findViewById(R.id.dialog_rate_us_image);
        ResourceUtils.setDrawableFromModule(getContext(), instructions, "olw_stars_image");
    }
}
