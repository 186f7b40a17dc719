/*
 * Radio button that hides the standard check mark and instead draws a styled drawable centred in
 * its area. The drawable is shrunk to fit when larger than the view and left at natural size
 * otherwise.
 */
package com.norvovio.core.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.norvovio.core.R;

public class RadioImageButton extends RadioButton {

    private Drawable icon;

    public RadioImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.RadioImageButton, 0, 0);
        // Reads the drawable at index 1 of the RadioImageButton styleable; a missing one leaves
        // icon null and nothing extra is drawn.
        icon = arr.getDrawable(1);
        // A transparent button drawable removes the radio circle, so only the icon marks the
        // choice.
        setButtonDrawable(android.R.color.transparent);
        arr.recycle();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (icon != null) {
            // Passing the view's state lets a selector drawable show its checked or pressed
            // variant.
            icon.setState(getDrawableState());

            final int intrinsicHeight = icon.getIntrinsicHeight();
            final int intrinsicWidth = icon.getIntrinsicWidth();
            final int width = getWidth();
            final int height = getHeight();
            float scaleRatio;

            // can we fit into the bounds unscaled?
            if ((intrinsicWidth <= width) && (intrinsicHeight <= height)) {
                scaleRatio = 1;
            } else {
                final float ratioX = (float) width / intrinsicWidth;
                final float ratioY = (float) height / intrinsicHeight;
                // Taking the smaller ratio keeps the aspect ratio: a 100 by 50 icon in an 80 by 80
                // view scales by 0.8 to 80 by 40.
                scaleRatio = Math.min(ratioX, ratioY);
            }

            final float xOffsetToCenter = (width - (intrinsicWidth * scaleRatio)) * 0.5f;
            final float yOffsetToCenter = (height - (intrinsicHeight * scaleRatio)) * 0.5f;
            // In that case the offsets are 0 and 20, giving bounds 0, 20, 80, 60; adding 0.5
            // rounds each offset to the nearest pixel.
            final int left = (int) (xOffsetToCenter + 0.5f);
            final int top = (int) (yOffsetToCenter + 0.5f);
            final int right = (int) ((scaleRatio * intrinsicWidth) + left);
            final int bottom = (int) ((scaleRatio * intrinsicHeight) + top);
            icon.setBounds(left, top, right, bottom);

            icon.draw(canvas);
        }
    }

}
