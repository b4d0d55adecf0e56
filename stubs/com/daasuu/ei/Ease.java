// Stand-in for EasingInterpolator (com.daasuu.ei) Ease: the easing curves the app names.
package com.daasuu.ei;

public enum Ease {
    QUAD_IN_OUT
}
