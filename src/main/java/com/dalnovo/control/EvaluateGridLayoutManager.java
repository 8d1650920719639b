package com.dalnovo.control;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid of the rating reasons; it never scrolls by itself, the page around it does.
 */
public class EvaluateGridLayoutManager extends GridLayoutManager {

    /**
     * Any orientation but HORIZONTAL is taken as VERTICAL (callers pass VERTICAL or 3).
     */
    public EvaluateGridLayoutManager(Context context, int spanCount, int orientation) {
        super(context, spanCount, orientation == HORIZONTAL ? HORIZONTAL : VERTICAL, false);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
