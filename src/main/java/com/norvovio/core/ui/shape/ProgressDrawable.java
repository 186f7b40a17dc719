/*
 * Wraps an ArcProgressShape. Each setter forwards its value to the shape and calls invalidateSelf,
 * so the drawable redraws with the new progress or insets.
 */
package com.norvovio.core.ui.shape;

import android.graphics.drawable.ShapeDrawable;

public class ProgressDrawable extends ShapeDrawable {

    private ArcProgressShape shape;

    public ProgressDrawable() {
        super(new ArcProgressShape());
        shape = (ArcProgressShape) getShape();
    }

    public void setInnerInset(float inset) {
        shape.setInnerInset(inset);
        invalidateSelf();
    }

    public void setProgress(float progress) {
        shape.setProgress(progress);
        invalidateSelf();
    }

    public void setOuterInset(float inset) {
        shape.setOuterInset(inset);
        invalidateSelf();
    }
}
