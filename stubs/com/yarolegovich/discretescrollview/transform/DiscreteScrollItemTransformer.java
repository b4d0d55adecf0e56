// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview.transform) DiscreteScrollItemTransformer.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
