/*
 * Chooses one of three offer dialog layouts from a Firebase Remote Config string, giving a split
 * test between layouts. Each variant pairs a name with a layout resource. The three constants are
 * built once through the Builder. current() reads the "split_offer_dialog" key and maps it to one
 * of them.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public class OfferDialogVariant {

    public String name;
    public int layoutRes;

    // The variant is chosen by the remote config split; unknown values fall back to v1.
    public static OfferDialogVariant current() {
        // getString returns the currently activated value or a static default; nothing is fetched
        // here.
        String offerDialogVariantName = FirebaseRemoteConfig.getInstance().getString("split_offer_dialog");
        return fromName(offerDialogVariantName);
    }

    private static OfferDialogVariant fromName(String name) {
        // Matching is exact and case-sensitive, so "V2", an empty string or any unknown value
        // returns v1. Calling equals on the constant's name also tolerates a null argument.
        if(VARIANT_V1.name.equals(name)) {
            return VARIANT_V1;
        }
        if (VARIANT_V2.name.equals(name)) {
            return VARIANT_V2;
        }
        if (VARIANT_V3.name.equals(name)) {
            return VARIANT_V3;
        }
        return VARIANT_V1;
    }

    public static final OfferDialogVariant VARIANT_V1 = OfferDialogVariant.builder()
            .setName("v1")
            .setLayoutRes(R.layout.offer_dialog_fragment_layout_v1)
            .build();

    public static final OfferDialogVariant VARIANT_V2 = OfferDialogVariant.builder()
            .setName("v2")
            .setLayoutRes(R.layout.offer_dialog_fragment_layout_v2)
            .build();

    public static final OfferDialogVariant VARIANT_V3 = OfferDialogVariant.builder()
            .setName("v3")
            .setLayoutRes(R.layout.offer_dialog_fragment_layout_v3)
            .build();

    public static Builder builder() {
        return new Builder();
    }

    private OfferDialogVariant(Builder builder) {
        name = builder.name;
        layoutRes = builder.layoutRes;
    }

    /**
     * The private constructor means instances come only from builder(); a variant built without
     * setLayoutRes keeps layoutRes at 0.
     */
    public static final class Builder {
        private String name;
        private int layoutRes;

        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public OfferDialogVariant build() {
            return new OfferDialogVariant(this);
        }
    }

}
