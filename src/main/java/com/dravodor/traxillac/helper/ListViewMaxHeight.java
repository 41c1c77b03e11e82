/*
 * Caps a ListView's measured height so a long list scrolls inside a bottom sheet instead of
 * stretching it.
 */
package com.dravodor.traxillac.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView no taller than 200dp, for lists inside bottom sheets.
 */
public class ListViewMaxHeight extends ListView {
    private static final int MAX_HEIGHT_DP = 200;

    public ListViewMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts dp to pixels; at density 2.0 the cap is 400 px.
        int maxHeight = (int) (MAX_HEIGHT_DP * getResources().getDisplayMetrics().density);
        // AT_MOST lets a short list wrap its content and stops a long one at the cap. The parent's
        // own height spec is replaced.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
