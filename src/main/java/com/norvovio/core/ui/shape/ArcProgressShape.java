/*
 * Draws progress as a ring segment that starts at the top and grows clockwise. The inner inset
 * sets the ring's thickness, and the outer inset sets its distance from the bounds.
 */
package com.norvovio.core.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.norvovio.core.util.CoreUtils;

public class ArcProgressShape extends ProgressShapeBase {

    private float progress;

    private float innerInset;
    private float outerInset;

    private Path path = new Path();
    private RectF bounds = new RectF();

    @Override public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setOuterInset(float inset) {
        outerInset = inset;
    }

    @Override
    public void applyPaint(Paint paint) {

    }

    @Override public void setInnerInset(float inset) {
        innerInset = inset;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {

        if (progress == 0) {
            return;
        }

        // The sweep is split into halves of at most 180 degrees. Path.arcTo treats sweeps mod 360,
        // so a single full-circle arc would vanish.
        float degrees = CoreUtils.clamp(0, 360, 360 * progress);
        float leftDegrees = Math.min(degrees, 180);
        float rightDegrees = Math.max(degrees - 180, 0);

        path.reset();

        bounds.set(outerInset, outerInset, getWidth() - outerInset, getHeight() - outerInset);
        path.arcTo(bounds, -90, leftDegrees);

        if (rightDegrees > 0) {
            path.arcTo(bounds, (-90) + leftDegrees, rightDegrees);
        }

        bounds.set(innerInset + outerInset, innerInset + outerInset, getWidth() - innerInset - outerInset,
                   getHeight() - innerInset - outerInset);

        // Take progress 0.75 as an example. The outer arcs run from -90 to 90 and from 90 to 180.
        // The inner arcs then retrace from 180 back to 90 and from 90 back to -90, closing the
        // ring.
        if (rightDegrees > 0) {
            path.arcTo(bounds, (-90) + degrees, -rightDegrees);
        }
        path.arcTo(bounds, 0 + ((-90) + leftDegrees), -leftDegrees);

        canvas.drawPath(path, paint);

        path.reset();
    }
}
