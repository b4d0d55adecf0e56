/*
 * Lists the string resource ids of the splash-screen messages as ints, to be resolved through a
 * Context's getString.
 */
package com.privolor.keyboard.theme.utils;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public class SplashTexts {

    public static final int[] messages = {
            R.string.splash_text_hoisting_sails,
            R.string.splash_text_polishing_keys,
            R.string.splash_text_counting_doubloons,
            R.string.splash_text_reading_map,
            R.string.splash_text_loading_cannons,
            R.string.splash_text_waking_parrot
    };
}
