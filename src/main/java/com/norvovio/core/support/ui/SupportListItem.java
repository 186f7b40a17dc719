package com.norvovio.core.support.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;

/**
 * Root view of the support_list_item layout: one support contact row whose text and icon are
 * shown by the description TextView inside it.
 */
public class SupportListItem extends LinearLayout {

    private TextView description;

    public SupportListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        description = (TextView) findViewById(R.id.description);
    }

    public TextView getDescription() {
        if (description == null) {
            description = (TextView) findViewById(R.id.description);
        }
        return description;
    }
}
