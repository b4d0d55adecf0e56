// Stand-in for EasingInterpolator (com.daasuu.ei): an Interpolator following the named Ease curve.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case QUAD_IN_OUT:
                return input < 0.5f ? 2f * input * input : -1f + (4f - 2f * input) * input;
            default:
                return input;
        }
    }
}
