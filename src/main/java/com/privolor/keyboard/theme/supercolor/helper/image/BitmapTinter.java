/*
 * Builds a color palette from a bitmap after washing a mutable copy of it with a light tint of the
 * given color, leaving the input bitmap unchanged.
 */
package com.privolor.keyboard.theme.supercolor.helper.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

public class BitmapTinter {

    private static final int TINT_ALPHA = 0x40;

    public static Palette generatePalette(Bitmap bitmap, @ColorInt int color) {
        Bitmap tinted = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // SRC_ATOP paints only where the copy already has pixels, so transparent areas stay clear.
        // Alpha 0x40 is 64 of 255, about a quarter strength, so the source colors still dominate
        // the palette.
        new Canvas(tinted).drawColor(ColorUtils.setAlphaComponent(color, TINT_ALPHA), PorterDuff.Mode.SRC_ATOP);
        return Palette.from(tinted).generate();
    }
}
