/*
 * Shows a count or short text in badgeLabel over a background that can be tinted. badgeLabel is
 * assigned by the BadgeView_ subclass after inflation, so setCount needs that binding to have run
 * first.
 */
package com.norvovio.core.menu.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends FrameLayout {

    TextView badgeLabel;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        badgeLabel.setText(Integer.toString(count));
    }

    public void setCount(String content) {
        badgeLabel.setText(content);
    }

    public void setTint(int color) {
        final Drawable d = getBackground();
        if (d != null) {
            // SRC_ATOP keeps the drawable's own alpha, so the color fills only its opaque shape; a
            // view with no background is left as it is.
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
