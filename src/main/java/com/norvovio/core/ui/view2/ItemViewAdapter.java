/*
 * Binds each row by handing its item to the row view. The layout's root view must therefore
 * implement ItemView.
 */
package com.norvovio.core.ui.view2;

import android.content.Context;
import android.view.View;

public class ItemViewAdapter<T> extends BaseListAdapter<T> {

    public ItemViewAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    @Override
    protected void bindView(View reuseView, T item) {
        ((ItemView<T>) reuseView).setItem(item);
    }
}
