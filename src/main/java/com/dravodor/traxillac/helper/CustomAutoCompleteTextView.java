/*
 * Makes the auto-complete field act as a drop-down picker. A focus gain or a click runs the same
 * showList() path, which filters by empty text and opens the drop-down.
 */
package com.dravodor.traxillac.helper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * A picker: shows its whole list, whatever is typed, on focus or click.
 */
public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showList();
        }
    }

    @Override
    public boolean performClick() {
        showList();
        return super.performClick();
    }

    private void showList() {
        // Before the view is attached it has no window token, and the drop-down popup cannot be
        // shown without one.
        if (getAdapter() != null && getWindowToken() != null) {
            // Filtering by empty text instead of the typed text keeps the list from being
            // narrowed.
            performFiltering("", 0);
            showDropDown();
        }
    }
}
