/*
 * Measures itself as the largest box of the configured aspect ratio that fits the offered width
 * and height, then measures its children at exactly that size. The ratio comes from layout
 * attributes and falls back to 4:3 when they are absent.
 */
package com.norvovio.core.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norvovio.core.R;

/**
 * Fits self in to available space at the aspect ratio given by its attributes (4:3 by default).
 */
public class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Width and height terms of the ratio. Both act as divisors in onMeasure, so neither may be
     * zero.
     */
    private int aspectWidth = 4;
    private int aspectHeight = 3;

    /**
     * Instances created in code keep the 4:3 default.
     */
    public AspectRatioFrameLayout(Context context) {
        super(context);
    }



    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public AspectRatioFrameLayout(Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout);
        aspectWidth =  a.getInt(R.styleable.AspectRatioFrameLayout_aspectRatioWidth, 4);
        aspectHeight =  a.getInt(R.styleable.AspectRatioFrameLayout_aspectRatioHeight, 3);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {

        // Only sizes are read; measure modes are ignored, except that an unspecified height does not limit.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The height the full width would need. For example, width 400 at 4:3 gives 300, and
        // integer division truncates any remainder.
        int testHeight = aspectHeight * width / aspectWidth;

        if (testHeight > height
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // The box is too tall for a bounded height, so the width shrinks instead: with width
            // 400 and height 250, the width becomes 4*250/3 = 333.
            width = aspectWidth * height / aspectHeight;

        } else {
            height = testHeight;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                                                    MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height,
                                                    MeasureSpec.EXACTLY));
    }
}
