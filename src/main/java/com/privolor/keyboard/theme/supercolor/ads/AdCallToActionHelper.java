/*
 * One static helper applied to ad views after they are built; it only changes the background and,
 * for text views, the text color.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

/**
 * Gives an ad's call-to-action button the app's ad button look.
 */
public class AdCallToActionHelper {

    public static void styleCallToAction(View callToAction) {
        // A null view is ignored, so callers can pass a lookup that found nothing.
        if (callToAction == null) return;
        callToAction.setBackgroundResource(R.drawable.ads_cta_background);
        if (callToAction instanceof TextView) {
            ((TextView) callToAction).setTextColor(ContextCompat.getColor(callToAction.getContext(), R.color.ads_cta_text));
        }
    }
}
