package com.privolor.keyboard.theme.supercolor.ads;

/**
 * Whether the user has paid. Nothing in the app sets it, so it answers unpaid.
 */
public class PremiumState {

    private static final PremiumState INSTANCE = new PremiumState();

    public boolean isPremium;

    public static PremiumState getInstance() {
        return INSTANCE;
    }
}
