package com.privolor.keyboard.theme.supercolor.ads;

/**
 * Request settings of one native ad placement (the screen the ad is for).
 */
public class AdConfig {

    final String placement;

    private AdConfig(String placement) {
        this.placement = placement;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String placement;

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public AdConfig build() {
            return new AdConfig(placement);
        }
    }
}
