/*
 * Converts dp to pixels with the context's display density; for example, 8 dp at density 2.0 gives
 * 16 px.
 */
package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
