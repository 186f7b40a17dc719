/*
 * TextView built only from code, with its text appearance set to the EmptyListTextSecondary style.
 */
package com.norvovio.core.ui;

import android.content.Context;
import android.widget.TextView;

import com.norvovio.core.R;

/**
 * A TextView styled as secondary empty-list text.
 */
public class NonOperationalTextView extends TextView {

    public NonOperationalTextView(Context context) {
        super(context);
        setTextAppearance(getContext(), R.style.EmptyListTextSecondary);
    }
}
