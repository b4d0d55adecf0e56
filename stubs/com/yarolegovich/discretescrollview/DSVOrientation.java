// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview) DSVOrientation: the scroll axis of the carousel.
package com.yarolegovich.discretescrollview;

import androidx.recyclerview.widget.RecyclerView;

public enum DSVOrientation {
    HORIZONTAL(RecyclerView.HORIZONTAL);

    final int recyclerOrientation;

    DSVOrientation(int recyclerOrientation) {
        this.recyclerOrientation = recyclerOrientation;
    }
}
