/*
 * Row that wraps a UnifiedSearchListItem beside a DeleteLeaveBehindLayout and passes each bound
 * item on to it.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norvovio.core.ui.layout.DeleteLeaveBehindLayout;
import com.norvovio.core.ui.view2.ItemView;

public class UnifiedSearchActionListItem extends FrameLayout implements ItemView<Object> {

    DeleteLeaveBehindLayout leaveBehindLayout;

    UnifiedSearchListItem listItem;

    public UnifiedSearchActionListItem(Context context) {
        super(context);
    }

    public UnifiedSearchActionListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setItem(Object item) {
        // Needs listItem bound by UnifiedSearchActionListItem_ first; the item may be any type
        // UnifiedSearchListItem handles.
        listItem.setItem(item);
    }
}
