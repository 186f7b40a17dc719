package com.norvovio.core.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

/**
 * Shape whose filled area follows a progress fraction; subclasses do the drawing and may adjust
 * the Paint.
 */
public abstract class ProgressShapeBase extends Shape {

    /**
     * Set the progress
     * @param progress A value between 0 and 1
     */
    public abstract void setProgress(float progress);

    /**
     * Set the inner inset of the shape
     * @param inset An inset in pixels from the Shape's outer inset
     */
    public abstract void setInnerInset(float inset);

    /**
     * Draws nothing here; subclasses override this.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {

    }

    /**
     * Apply any progress-specific paint properties to the drawing Paint
     */
    public abstract void applyPaint(Paint paint);
}
