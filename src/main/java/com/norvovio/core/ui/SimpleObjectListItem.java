/*
 * List row that shows an item as text: the text1 view is looked up once inflation finishes, and
 * setItem writes the item's toString() into it.
 */
package com.norvovio.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.ui.view2.ItemView;

public class SimpleObjectListItem<T> extends LinearLayout implements ItemView<T> {
    private TextView titleView;

    public SimpleObjectListItem(Context context) {
        super(context);
    }

    public SimpleObjectListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Set only when the row is inflated from XML, so setItem relies on inflation having
        // finished first.
        titleView = (TextView) findViewById(android.R.id.text1);
    }

    @Override
    public void setItem(T item) {
        titleView.setText(item.toString());
    }
}
