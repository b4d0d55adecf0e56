/*
 * Immutable value built through Builder; screen stays null when setScreen is never called, and
 * BannerAd reads it for its failure log.
 */
package com.privolor.keyboard.theme.supercolor.ads;

/**
 * Request settings of one banner: the screen it is shown on.
 */
public class AdRequestParams {

    final String screen;

    private AdRequestParams(String screen) {
        this.screen = screen;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String screen;

        public Builder setScreen(String screen) {
            this.screen = screen;
            return this;
        }

        public AdRequestParams build() {
            return new AdRequestParams(screen);
        }
    }
}
